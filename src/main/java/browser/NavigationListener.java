/*
 * Declares the callbacks a navigation host receives: close, left and right navigation, and the URL
 * of each page when it starts and finishes loading. A nested final class holds static notify
 * helpers that take a listener.
 */
package browser;

public interface NavigationListener {
    void onClose();
    void onLeftNav();
    void onRightNav();

    final class NavigationListenerDefaults {
        public static void notifyLeftNav(final NavigationListener listener) { }
        public static void notifyRightNav(final NavigationListener listener) { }
        public static void notifyPageStarted(final NavigationListener listener, final String url) {
        }
        public static void notifyPageFinished(final NavigationListener listener, final String url) {
        }
    }

    public void onPageStartUrl(String url);
    public void onPageFinishedUrl(String url);
}
