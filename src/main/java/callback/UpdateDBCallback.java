package callback;

/**
 * Stores the access value chosen for a client-side setting with the store's saved settings.
 */
public interface UpdateDBCallback {
    void updateDB(int accessValue);
}
