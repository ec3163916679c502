/*
 * Downloads a log file for a URL handed in through StringNotifier and reports the result to a
 * UrlErrorListener. notifyUrl turns the view's loading state on, takes the LOG_DOWNLOADER use case
 * from the injected map, builds a request from the URL and runs it on the UseCaseHandler. Both
 * callbacks turn loading off, then pass on either the log URI or null together with an error.
 */
package com.pelvaro.client.Receiver.presenters;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.LogDownloadResponse;
import app.storeflow.LogFileRequest;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.FeedbackContract;
import com.pelvaro.client.Receiver.contracts.StringNotifier;
import com.pelvaro.client.Receiver.contracts.UrlErrorListener;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Map;

public class LogDownloadPresenter implements StringNotifier {

    private final UrlErrorListener view;
    private final UseCaseHandler useCaseExecutor;
    private final Map<FeedbackContract.UseCases, UseCase> useCases;

    public LogDownloadPresenter(UseCaseHandler useCaseExecutor, UrlErrorListener view, Map<FeedbackContract.UseCases, UseCase> useCases){
        this.useCaseExecutor = useCaseExecutor;
        this.useCases = useCases;
        this.view = view;
    }

    private void showProgress()
    {
        this.view.onLoadingChanged(true);
    }

    private void hideProgress()
    {
        this.view.onLoadingChanged(false);
    }

    @Override
    public void notifyUrl(String url) {
        // Any missing dependency makes the call a silent no-op, with no progress shown and no
        // callback to the view.
        if(useCases == null || useCaseExecutor == null || view == null )
            return;

        showProgress();
        // The map is expected to hold an entry under LOG_DOWNLOADER.
        final UseCase logDownloader = useCases.get(FeedbackContract.UseCases.LOG_DOWNLOADER);
        LogFileRequest logFileRequest = ReceiverModule.createStringProvider(url);
        logDownloader.clearCancel();

        useCaseExecutor.execute(logDownloader, logFileRequest, new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(LogDownloadResponse response) {
                hideProgress();

                if (response.getResponseType() == ResponseType.LOG_DOWNLOAD_SUCCESS){
                    view.onDeepLink(response.getLogUri());
                    return;
                }

                // Any response type other than LOG_DOWNLOAD_SUCCESS counts as a failure: the deep
                // link is cleared and ERROR_LOG_DOWNLOAD_FAILED is shown.
                view.onDeepLink(null);
                view.onError(ErrorType.ERROR_LOG_DOWNLOAD_FAILED);
            }

            @Override
            public void reportError(LogDownloadResponse response) {
                hideProgress();
                ErrorType errorType = response.getError();
                // A null error type skips onError, but onDeepLink(null) is still called, so the
                // view hears back on every error.
                if(errorType != null) {
                    view.onError(errorType);
                }
                view.onDeepLink(null);
            }
        }));
    }
}
