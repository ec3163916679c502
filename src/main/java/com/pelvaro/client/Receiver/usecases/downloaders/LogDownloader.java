/*
 * Turns the requested log file path into a Uri and returns it in a LogDownloadResponse. It extends
 * UseCase directly, so no network check runs. A null Uri from UriUtil is the only failure and
 * yields LOG_DOWNLOAD_FAILED with ERROR_LOG_DOWNLOAD_FAILED. Success carries the Uri with a null
 * error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.UriUtil;

import app.storeflow.LogDownloadResponse;
import app.storeflow.LogFileRequest;

public class LogDownloader extends UseCase<LogFileRequest, LogDownloadResponse> {

	private void reportDownloadFailure() {
		LogDownloadResponse r = new LogDownloadResponse(null, ResponseType.LOG_DOWNLOAD_FAILED, ErrorType.ERROR_LOG_DOWNLOAD_FAILED);
		getUseCaseCallback().onError(r);
	}
	
	private void deliverLogUri(Uri uri) {
		LogDownloadResponse r = new LogDownloadResponse(uri, ResponseType.LOG_DOWNLOAD_SUCCESS, null);
		getUseCaseCallback().onSuccess(r);
	}

	@Override
	protected void executeUseCase() {
		String logFilePath = getRequest().getLogFilePath() ;
		Uri uri = (new UriUtil().toUri(logFilePath));

		if (uri == null) {
			reportDownloadFailure();
			
		} else {
			deliverLogUri(uri);
			
		}
	}
		
}
