package receiver.ipc;

import android.os.IInterface;

/**
 * Callback used to notify a registered remote interface
 * @param <T> Type of remote interface
 */
public interface BinderCallback<T extends IInterface> {
    <T> void notifyListener(final T listener);

    /**
     * Notify listener with an extra parameter
     * @param listener Listener to be notified
     * @param cookie Extra parameter
     */
    <T> void notifyListenerWith(final T listener, final Object cookie);
}
