/*
 * Fetches a URL string for a storefront resource by posting the resource's plugin id to its
 * session URL through the auth manager, then returns that string as the details of a store
 * response. addResource checks the request and resource type and then calls fetchSaasAppUrl.
 * fetchSaasAppUrl stores the response body in the saasAppUrl field and reports success with a
 * return code, and addResource reads the field only when that code is 0. Failures are recorded
 * through setResult or handleException, and a response object is still returned for them.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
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
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import app.featureflag.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class SaasAppUrlService extends ApiService implements IApiService.ResourceApi {

    /**
     * Shared between fetchSaasAppUrl, which writes it, and addResource, which reads it; a failed
     * fetch leaves the previous value in place, but addResource skips reading it then.
     */
    private String saasAppUrl = null;




    /**
     * Returns 0 on success and -1 on any failure, after recording the error. Steps run in order:
     * login params, session URI, UTF-8 body, headers, then the request and the read.
     */
    private int fetchSaasAppUrl(SfResource resource, String storeId) {
        AuthManService authManService = ServiceLocator.getAuthRepository();

        // Declared before the request so every error path can pass it to handleException; it is
        // still null for failures that happen before the request is sent.
        InputStream inStream = null;

        AMParams.AMLoginOptions params;
        try {
            params = createParams(storeId);
        } catch (AMException e) {
            handleException(e, e.getType(), inStream);
            return -1;
        }
        // A null from createParams is a separate failure from a thrown AMException and gets its
        // own error type.
        if (params == null) {
            setResult(false, ErrorType.GET_SAAS_APP_PARAMS_NULL);
            return -1;
        }

        // A session URL that cannot be converted yields null, which is checked next.
        URI uri = UrlUtils.toUri(resource.getSessionUrl().toExternalForm());

       if (uri == null) {
            setResult(false, ErrorType.GET_SAAS_APP_ACCESS_TOKEN_URI_NULL);
            return -1;
        }

        HttpPostRequest request = new HttpPostRequest(uri);
        StringEntity entity;
        // The request body is just the plugin id sent as text.
        String strbody = resource.getPluginId();
        try {
            entity = new StringBodyEntity(strbody, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, inStream);
            return -1;
        }
        entity.setContentEncoding(HTTP.UTF_8);
        request.setEntity(entity);
        HttpUtil.setCommonPostHeaders(request);
        // Capability headers depend on the flags for this storeId, so they must match the store
        // being queried.
        addFeatureHeaders(storeId, request);
        HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ALL);

        try {
            inStream = authManService.fetchStreamFromResponse(params, request);
            //Read the url from the stream and construct SaaS App Url
            ByteArrayOutputStream urlvalue = new ByteArrayOutputStream();
            int b;
            // Copies one byte per call until read returns -1; a 40-byte body takes 40 writes and
            // then stops.
            while ((b = inStream.read()) != -1) {
                urlvalue.write(b);
            }
            // The no-charset String constructor decodes with the platform default charset.
            String saasAppUrlResult = new String(urlvalue.toByteArray());
            // Closing is reached only after a full read; on an exception the stream goes to
            // handleException instead.
            inStream.close();
            AppLog.info("SFGetSaasAppUrlService", "SaaS App Url received");
            saasAppUrl = saasAppUrlResult;

        } catch (AMException e) {
            handleException(e, e.getType(), inStream);
            return -1;
        } catch (IOException e) {
            handleException(e, ErrorType.GET_SAAS_APP_ACCESS_TOKEN_URI_NULL, inStream);
            return -1;
        }
        return 0;
    }

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        setRequest(request);

        // A non-null error means the request failed validation, so the service stops before
        // touching the resource.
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
        // Only SfResource has the session URL and plugin id that the fetch needs.
        if (!(resource instanceof SfResource)) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
            return createResourceResponse(request);
        }

        int res = fetchSaasAppUrl((SfResource) resource, request.getStore().getStoreId());

        // The failure has already been recorded inside fetchSaasAppUrl, so only the response is
        // built here.
        if (res != 0) {
            return createResourceResponse(request);
        }
        ErrorResponseWithDetails satServerAppUrlDetails = createResourceResponse(request);
            satServerAppUrlDetails.setDetails(saasAppUrl);
        setResult(true, null);
        return satServerAppUrlDetails;
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        // Maps generic service errors to this service's codes; any type other than the two store
        // cases becomes an invalid-request error.
        switch (type) {
            case STORE_NULL:
                return ErrorType.GET_SAAS_APP_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.GET_SAAS_APP_STORE_NO_STORE_URL;
            default:
                return ErrorType.GET_SAAS_APP_STORE_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean success) {
        return success ? ResponseType.SF_GET_SAAS_APP_URL_SUCCESS : ResponseType.SF_GET_SAAS_APP_URL_FAILED;
    }



    public void addFeatureHeaders(String storeID, HttpPostRequest request) {
        // Each flag is checked for this store and passed in a fixed order as the three capability
        // arguments.
        HttpUtil.setCwaCapabilities(request,
                FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7766_swa_policies, storeID),
                FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7537_vpn_ga, storeID),
                FeatureFlags.getInstance().isEnabled(R.string.rfandroid_8456_file_upload, storeID));
    }

}
