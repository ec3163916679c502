/*
 * Receives the current set of tags whenever they change.
 */
package com.pelvaro.client.Receiver.contracts;

import java.util.Set;

public interface TagsListener {
    void onTagsChanged(Set<String> tags);
}
