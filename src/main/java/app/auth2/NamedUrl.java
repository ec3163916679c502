/*
 * Pairs a name with a URL and an extra object, all fixed at construction. The name and URL are
 * read back through getters.
 */
package app.auth2;

import java.net.URL;

public class NamedUrl {
    private final Object extra;
    private final String name;
    private final URL url;

    public NamedUrl(String name, boolean success, URL url, Object extra, CancelToken cancelToken) {
        this.name = name;
        this.url = url;
        this.extra = extra;
    }

    public String getName() {
        return this.name;
    }

    public URL getUrl() {
        return this.url;
    }
}
