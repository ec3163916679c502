/*
 * Callback that receives a name and value when an entry is added or removed.
 */
package app.callback2;

public interface StringPairListener {
    void onEntryAdded(String name, String value);
    void onEntryRemoved(String name, String value);
}
