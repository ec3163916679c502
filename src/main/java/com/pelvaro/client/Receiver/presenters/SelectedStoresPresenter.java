/*
 * Shows tags on the view it is given: each time the tag set changes, the set is copied into a list
 * and handed to the view.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.TagsListener;
import com.pelvaro.client.Receiver.contracts.TagsView;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.ArrayList;
import java.util.Set;

public class SelectedStoresPresenter implements TagsListener {
    private final TagsView target;
    public SelectedStoresPresenter(UseCaseHandler useCases, TagsView target) {
        this.target = target;
    }

    @Override
    public void onTagsChanged(Set<String> tags) {
        // The set is copied into a new list, so the view gets the set's own iteration order.
        this.target.showTags(new ArrayList(tags));
    }
}
