/*
 * Supplies the detector's default URL, which a different UrlUtils login helper builds from the
 * request's URL.
 */
package app.detect;

import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.URL;

public class SecondaryUrlBuilder extends WebInterfaceDetector {
    @Override
    protected URL getDefaultUrl() {
        return UrlUtils.desktopWebLoginUrl(getRequest().getUrl());
    }
}
