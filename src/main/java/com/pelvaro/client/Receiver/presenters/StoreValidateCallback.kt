/*
 * Logs whether the store validation request started by StoreListAndWelcomePresenter.validateStore
 * succeeded or failed, and ignores the response contents in both cases.
 */
package com.pelvaro.client.Receiver.presenters

import app.callback.UnhandledResponseCallback
import app.storeflow.Response
import com.pelvaro.client.Receiver.util.AppLog

internal class StoreValidateCallback() : UnhandledResponseCallback() {
    public override fun handleResponse(response: Response) {
        AppLog.info(StoreListAndWelcomePresenter.TAG, "Fetch from validate api successful")
    }

    public override fun reportError(error: Response) {
        AppLog.info(StoreListAndWelcomePresenter.TAG, "error in validate api")
    }
}
