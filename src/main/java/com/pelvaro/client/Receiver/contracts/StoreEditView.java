/*
 * Extends ErrorListener over ResourceListState with calls to show loading and scroll to top.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface StoreEditView extends ErrorListener<ResourceListState> {
    void showLoadingState();

    void scrollToTop();
}
