/*
 * Subscribes or unsubscribes a store resource. addResource validates the request and checks that
 * the resource is an SfResource. fetchSubscriptionUpdate then POSTs an XML subscription body to
 * the resource's subscription URL through the auth service. The request's auto-select flag picks
 * the action: true subscribes and false unsubscribes, and after success the same flag becomes the
 * resource's pinned state. The reply is not read, so success only means the call did not throw.
 * Failures are recorded with setResult or handleException and signalled by -1.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import app.storeflow.ResolvedStoreRequest;
import app.storeflow.ErrorResponseWithDetails;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class SubscriptionUpdateService extends ApiService implements IApiService.ResourceApi {

    /**
     * Returns 0 on success and -1 on failure with the error already recorded; no stream is ever
     * held, so handleException always gets null.
     */
    private int fetchSubscriptionUpdate(SfResource resource, boolean shouldAdd, String storeId) {
        AuthManService authManService = ServiceLocator.getAuthRepository();
        AMParams.AMLoginOptions params;
        try {
            params = createParams(storeId);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }
        // Params can be null without an exception, and that case has its own error code.
        if (params == null) {
            setResult(false, ErrorType.ERROR_SF_SUBSCRIPTION_PARAMS_NULL);
            return -1;
        }

        // Uses the resource's subscription URL, and a null conversion ends the call with the
        // launch-URI error.
        URI uri = UrlUtils.toUri(resource.getSubscriptionUrl().toExternalForm());
        if ( uri == null) {
            setResult(false, ErrorType.ERROR_SF_SUBSCRIPTION_LAUNCH_URI_NULL);
            return -1;
        }

        HttpPostRequest request = new HttpPostRequest(uri);
        StringEntity entity;
        try {
            String body;
            // Both bodies use "merge" and the device id and differ only in the action, so
            // shouldAdd false builds an "unsubscribe" body.
            if (shouldAdd) {
                body = XmlBodyBuilder.buildSubscriptionBody("subscribe", "merge", DeviceInfo.getDeviceId());
            } else {
                body = XmlBodyBuilder.buildSubscriptionBody("unsubscribe", "merge", DeviceInfo.getDeviceId());
            }
            entity = new StringBodyEntity(body, HTTP.UTF_8);
        } catch (TransformerException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        } catch (ParserConfigurationException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return -1;
        }
        entity.setContentEncoding(HTTP.UTF_8);
        // Marks the body as a subscription update document, set after the UTF-8 content encoding.
        entity.setContentType("application/vnd.citrix.subscriptionupdate+xml");

        request.setEntity(entity);
        HttpUtil.setCommonPostHeaders(request);
        // The Accept header names the subscription result or conflict content type this call
        // expects.
        HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE);

        try {
            // The return value is ignored, so only an AMException counts as a failure.
            authManService.fetchSecondaryStreamResponse(params, request);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }
        return 0;
    }

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        setRequest(request);
        ErrorType error = validateRequest(request);

        if (error != null) {
            setResult(false, error);
            return createResourceResponse(request);
        }

        Resource resource = request.getResource();
        if (resource == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return createResourceResponse(request);
        }
        if (!(resource instanceof SfResource)) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
            return createResourceResponse(request);
        }

        // The auto-select flag is passed as shouldAdd, so it picks between subscribe and
        // unsubscribe.
        int res = fetchSubscriptionUpdate((SfResource) resource, request.isAutoSelect(), request.getStore().getStoreId());
        if (res != 0) {
            return createResourceResponse(request);
        }
        // The pinned state changes only after the server call succeeds, so a failed unsubscribe
        // leaves the resource pinned.
        setResult(true, null);
        resource.setPinned(request.isAutoSelect());
        return createResourceResponse(request);
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        switch (type) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean success) {
        return success ? ResponseType.SF_SUBSCRIPTION_SUCCESSFULL : ResponseType.SF_SUBSCRIPTION_FAILED;
    }
}
