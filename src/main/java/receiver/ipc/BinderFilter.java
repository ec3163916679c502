package receiver.ipc;

import android.os.IInterface;

/**
 * Filter applied to remote interfaces
 * @param <T> Type of remote interface
 */
public interface BinderFilter<T extends IInterface> {
    <T> boolean accept(final T listener, final Object cookie);
}
