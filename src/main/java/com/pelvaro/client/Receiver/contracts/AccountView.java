/*
 * Declares the callbacks for an account display: showing a list, toggling a loading state, and
 * showing one AccountDocument. Its ErrorListener is typed on DocumentWriter.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface AccountView extends ErrorListener<DocumentWriter> {
    void showAccountList();

    void onLoadingChanged(boolean loading);

    /**
     * Receives the single account to show, as an AccountDocument.
     */
    void showAccountDetails(AccountDocument account);
}
