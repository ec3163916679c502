package callback;

/**
 * Hands the access value chosen for a client-side setting (0 denied, 1 allowed) to its virtual
 * driver.
 */
public interface UpdateVDCallback {
    void updateAccess(int accessValue);
}
