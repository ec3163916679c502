/*
 * Handles an address entered as text by running the log-download use case and passing the
 * resulting URI to a UriListener. The use case is taken from the map supplied at construction,
 * under LOG_DOWNLOADER. The request is built from the address by
 * ReceiverModule.createStringProvider.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.contracts.TextListener;
import com.pelvaro.client.Receiver.contracts.UriListener;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.LogDownloadResponse;
import app.storeflow.LogFileRequest;

import java.util.Map;

public class ReceiverReviewPresenter implements TextListener {

    private final UseCaseHandler useCaseRunner;

    private final Map<ReceiverReviewContract.UseCases, UseCase> useCaseMap;

    private final UriListener logCallback;

    /**
     * ctor class. saves parameters.
     * @param useCaseRunner runner to execute use cases.
     * @param logCallback call back with result.
     * @param useCaseMap use case list.
     */
    public ReceiverReviewPresenter(UseCaseHandler useCaseRunner, final UriListener logCallback, Map<ReceiverReviewContract.UseCases, UseCase> useCaseMap) {
        this.useCaseRunner = useCaseRunner;
        this.useCaseMap = useCaseMap;
        this.logCallback = logCallback;
    }

    @Override
    public void onTextEntered(String address) {

        // If any collaborator was not supplied, the entry is ignored and the listener is never
        // called, not even with null.
        if (useCaseMap == null || useCaseRunner == null || logCallback == null)
        {
            return;
        }

        UseCase useCase = useCaseMap.get(ReceiverReviewContract.UseCases.LOG_DOWNLOADER);

        LogFileRequest request=ReceiverModule.createStringProvider(address);

        // Resets the cancel state before each run, because every entry reuses the same use case
        // instance from the map.
        useCase.clearCancel();

        useCaseRunner.execute(useCase,request,new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(LogDownloadResponse result) {

                // Only LOG_DOWNLOAD_SUCCESS yields a URI. Any other response type and the error
                // callback both deliver null, so the listener cannot tell a failed download from
                // an error.
                if (result.getResponseType() == ResponseType.LOG_DOWNLOAD_SUCCESS)
                {
                    logCallback.onUriSelected(result.getLogUri());
                }
                else
                {
                    logCallback.onUriSelected(null);
                }
            }

            @Override
            public void reportError(LogDownloadResponse responseWithError) {
                logCallback.onUriSelected(null);
            }
        }));
    }
}
