/*
 * Declares the readable state of a paged resource list: counts, tags, flags, title, subtitle,
 * description and icon URL. It also declares mutators for the page index, the position, the
 * loading state, and adding or removing an IStoreRepository.StoreInput.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import java.util.List;

public interface ResourceListState {
    int getPageCount();

    /**
     * There are two tag getters, getTags and getAllTags, and both return List<String>.
     */
    List<String> getTags();

    boolean isEmpty();

    boolean isSelected();

    int getSortOrder();

    boolean isEnabled();

    void setPageIndex(int index);

    String getTitle();

    /**
     * Adds a store at an int position together with two strings.
     */
    void addStore(IStoreRepository.StoreInput store, int position, String first, String second);

    void removeStore(IStoreRepository.StoreInput store);

    void setLoading(boolean loading);

    String getIconUrl();

    void setPosition(int position);

    String getDescription();

    boolean hasMore();

    String getSubtitle();

    List<String> getAllTags();

    boolean isPinned();

    int getTotalCount();
}
