/*
 * Declares a view that shows an ArrayList of tags, with its ErrorListener typed on TagsListener.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.ArrayList;

public interface TagsView extends ErrorListener<TagsListener> {
    void showTags(ArrayList<String> tags);
}
