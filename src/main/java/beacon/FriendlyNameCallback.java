/*
 * Callback carrying a success flag and, on success, the device's display name.
 */
package beacon;

public interface FriendlyNameCallback {
    public void onFriendlyName(boolean success, String friendlyName);
}
