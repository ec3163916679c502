package com.pelvaro.sdk.mamservices.model;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgentFactory;

import java.net.URL;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Class model defining a network request to services.
 */
@Builder
@Setter
@Getter
public class NetworkServicesRequest {

    private static Logger logger = Logger.getLogger(NetworkServicesRequest.class.getSimpleName());

    /**
     * Request type, either GET or POST.
     */
    public enum RequestType {
        GET, POST
    }

    /*
     * Request URL; only reported by toString().
     */
    private URL url;

    /*
     * The URL the OkHttp request is sent to.
     */
    private URL completeUrl;

    /*
     * The app services URL.
     */
    private URL serviceUrl;

    /*
     * The store services URL.
     */
    private URL storeUrl;

    /*
     * Either GET or POST. GET is used when not set.
     */
    private RequestType requestType;

    /*
     * Optional data to go with the request. Only used for POST requests.
     */
    private RequestBody requestBody;

    /*
     * Optional value of the Content-type header.
     */
    private String contentType;

    /*
     * Optional value of the Accept header.
     */
    private String accept;

    /*
     * Device ID used by app services, sent as X-Citrix-Device-ID.
     */
    private String deviceId;

    /*
     * The Device token, sent as X-Citrix-Device-Token.
     */
    private String deviceToken;

    /*
     * The application ID, sent as X-Citrix-AppID.
     */
    private String appId;

    /*
     * The UserAgent String that is always sent to the services' backend. A default one is built when empty.
     */
    private String userAgent;

    /*
     * Secondary Token to be passed in the HTTP header as Authorization: CitrixAuth secondary-token
     */
    private String secondaryToken;

    /*
     * Sent as X-Citrix-Athena-Auth-Domain.
     */
    private String athenaAuthDomain;

    /*
     * Device ID used by share file REST services.
     */
    private String sharefileDeviceId;

    /*
     * Sent as the X-Header header.
     */
    private String xheader;

    /* 
     * AAAC String, sent as the Cookie header.
     */
    private String aaac;

    /**
     * Hand-written in place of the Lombok-generated factory so builder() stays a plain public
     * static method; the builder still fills every field through the package-private constructor.
     */
    public static NetworkServicesRequestBuilder builder() {
        return new NetworkServicesRequestBuilder();
    }

    /**
     * Creates a request with all fields set.
     */
    NetworkServicesRequest(URL url, URL completeUrl, URL serviceUrl, URL storeUrl, RequestType requestType, RequestBody requestBody,
                           String contentType, String accept, String deviceId, String deviceToken, String appId,
                           String userAgent, String secondaryToken, String athenaAuthDomain,
                           String sharefileDeviceId, String xheader, String aaac) {
        this.url = url;
        this.completeUrl = completeUrl;
        this.serviceUrl = serviceUrl;
        this.storeUrl = storeUrl;
        this.requestType = requestType;
        this.requestBody = requestBody;
        this.contentType = contentType;
        this.accept = accept;
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.appId = appId;
        this.userAgent = userAgent;
        this.secondaryToken = secondaryToken;
        this.athenaAuthDomain = athenaAuthDomain;
        this.sharefileDeviceId = sharefileDeviceId;
        this.xheader = xheader;
        this.aaac = aaac;

    }


    private boolean isNotEmpty(String param) {
        return (param != null) && param.length() > 0;
    }

    /**
     * Return the fully resolved OkHttp request needed to perform the action stored in this class.
     *
     * @return the OkHttp request.
     */
    public Request getOkHttpRequest() {
        Request.Builder builder = new Request.Builder();
        logger.enter("getOkHttpRequest", this);

        // completeUrl is the only required field; failing here keeps a request with no target from
        // reaching OkHttp, and the message carries toString() so the url, type, device and app ids
        // are logged.
        if (this.completeUrl == null) {
            String msg = "Invalid request, completeUrl is null";
            logger.error(msg);
            throw new MAMServicesException("Invalid Request, completeUrl is null: " + toString());
        }

        builder.url(this.completeUrl);

        // Every optional header is skipped when null or empty, so an unset field never sends a
        // header with a blank value.
        if (isNotEmpty(secondaryToken)) {
            // The secondary token is sent behind the "CitrixAuth " scheme, e.g. token abc becomes
            // "Authorization: CitrixAuth abc".
            builder.addHeader("Authorization", "CitrixAuth " + secondaryToken);
        }

        if (isNotEmpty(aaac)) {
            builder.addHeader("Cookie", aaac);
        }

        if (isNotEmpty(deviceId)) {
            builder.addHeader("X-Citrix-Device-ID", deviceId);
        }

        if (isNotEmpty(sharefileDeviceId)) {
            builder.addHeader("X-Citrix-ShareFile-Device-Id", sharefileDeviceId);
        }

        if (isNotEmpty(deviceToken)) {
            builder.addHeader("X-Citrix-Device-Token", deviceToken);
        }

        if (isNotEmpty(this.appId)) {
            builder.addHeader("X-Citrix-AppID", this.appId);
        }

        if (isNotEmpty(accept)) {
            builder.addHeader("Accept", accept);
        }

        if (isNotEmpty(contentType)) {
            builder.addHeader("Content-type", contentType);
        }

        if (isNotEmpty(athenaAuthDomain)) {
            builder.addHeader("X-Citrix-Athena-Auth-Domain", athenaAuthDomain);
        }

        if (isNotEmpty(xheader)) {
            builder.addHeader("X-Header", xheader);
        }

        // User-Agent is always sent; an empty value is replaced by the factory default and written
        // back to the field, so later calls reuse it.
        if (this.userAgent == null || this.userAgent.length() == 0) {
            this.userAgent = UserAgentFactory.buildUserAgent(true);
        }

        builder.addHeader("User-Agent", this.userAgent);

        // A missing type is stored as GET, so after this call getRequestType() never returns null.
        if (this.requestType == null) {
            this.requestType = RequestType.GET;
        }

        // Only POST attaches a body; a body set on a GET request is ignored.
        if (this.requestType == RequestType.POST) {

            // OkHttp's post() needs a non-null body, so an empty zero-length body with no media
            // type is used and kept on the field.
            if (this.requestBody == null) {
                this.requestBody = RequestBody.create(null, new byte[]{});
            }
            builder.post(this.requestBody);

        } else {
            builder.get();
        }

        Request request = builder.build();
        logger.exit("getOkHttpRequest", request);
        return request;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Only url is printed, not completeUrl, and token values are left out of the output; the
        // device token is only reported as present.
        String urlString = (this.url == null) ? "null" : this.url.toString();
        sb.append("Request: URL = ").append(urlString).append('\n');

        if (requestType != null)
            sb.append("   Request Type = ").append(requestType).append('\n');
        if (deviceToken != null)
            sb.append("   Device Hash = ").append("<hidden>").append('\n');
        if (deviceId != null)
            sb.append("   Device Id = ").append(deviceId).append('\n');
        if (appId != null)
            sb.append("   App Id = ").append(appId).append('\n');

        return sb.toString();
    }
}
