/*
 * Declares a list view that can show a loading state and scroll to the top, with its ErrorListener
 * typed on ResourceListState.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ResourceListView2 extends ErrorListener<ResourceListState> {
    void showLoadingState();

    void scrollToTop();
}
