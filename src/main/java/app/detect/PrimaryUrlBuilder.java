/*
 * Supplies the detector's default URL, which a UrlUtils login helper builds from the request's
 * URL.
 */
package app.detect;

import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.URL;

public class PrimaryUrlBuilder extends WebInterfaceDetector {
    @Override
    protected URL getDefaultUrl() {
        return UrlUtils.xenAppLoginUrl(getRequest().getUrl());
    }
}
