/*
 * Registers a demo user. It validates the session request, then builds a registration URL from the
 * URL-encoded first name and email plus a hash of the email. It posts that URL through the auth
 * repository and returns a response built from the recorded result. The first name comes from the
 * request's address and the email from its user input, and the response carries the request's
 * label. Every outcome goes through setResult, which picks DEMO_REGISTRATION_SUCCESSFULL or
 * DEMO_REGISTRATION_FAILED and stores the error type.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import app.cookie.HttpPostRequest;
import app.storeflow.ErrorResponseSimple;
import app.storeflow.SessionRequest;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HashUtil;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

public class DemoRegisterService implements IApiService.DemoApi {

  /**
   * Overwritten by setResult on every path of executeRequest before createResponse reads them.
   */
  private ErrorType errorType;
  private ResponseType responseType;

  private void handleException(Exception exception, ErrorType type, InputStream stream) {
    AppLog.errorWithThrowable("RegisterDemo", "Exception caught :", exception);
    this.setResult(false, type);

    if (stream != null) {
      AuthManUtils.closeQuietly(stream);
    }
  }

  private ErrorType validateRequest(SessionRequest request) {
    // An empty or null address and an empty or null user input both yield
    // ERROR_DEMO_REGISTER_FIRST_NAME_NULL; only a null request gives
    // ERROR_DEMO_REGISTER_INVALID_REQUEST.
    if (request != null) {
      if (request.getAddress() == null || request.getAddress().isEmpty()) {
        return ErrorType.ERROR_DEMO_REGISTER_FIRST_NAME_NULL;
      } else if (request.getUserInput() == null || request.getUserInput().isEmpty()) {
        return ErrorType.ERROR_DEMO_REGISTER_FIRST_NAME_NULL;
      } else {
        return null;
      }
    } else {
      return ErrorType.ERROR_DEMO_REGISTER_INVALID_REQUEST;
    }
  }

  private String buildRegistrationUrl(SessionRequest request, String id)
      throws UnsupportedEncodingException {
    String firstName = URLEncoder.encode(request.getAddress(), "UTF-8");
    String email = URLEncoder.encode(request.getUserInput(), "UTF-8");
    String registrationUrl = "https://registration.example/RegisterUser?fname="
        + firstName + "&email=" + email + "&confirmemail=" + email + "&id=" + id;
    return registrationUrl;
  }

  private ErrorResponseSimple createResponse(SessionRequest request) {
    ErrorResponseSimple response = new ErrorResponseSimple(this.responseType, this.errorType,
        request.getLabel());
    return response;
  }

  /**
   * Returns 0 on success and -1 on an auth failure, after recording that failure's error type. The
   * params use the request's id as the store id.
   */
  private int sendRegistration(SessionRequest request, String registrationUrl) {
    AuthManService authService = ServiceLocator.getAuthRepository();
    AMParams.AMLoginOptions amParams = new AMParams.AMLoginOptions();
    amParams.setStoreId(request.getRequestId());

    HttpPostRequest postRequest = new HttpPostRequest(registrationUrl);
    HttpUtil.setCommonPostHeaders(postRequest);
    HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_DEMO_REGISTRATION_CONTENT_TYPE);

    InputStream cookieStream = null;
    try {
      cookieStream = authService.fetchCookieStream(amParams, postRequest);
    } catch (AMException e) {
      AppLog.error("RegisterDemo", AppLog.getStackTrace(e));
      this.setResult(false, e.getType());
      return -1;
    }

    // The response body is only closed, never read; reaching this point counts as success.
    AuthManUtils.closeQuietly(cookieStream);

    return 0;
  }

  private void setResult(boolean status, ErrorType errorType) {
    if (status) {
      this.responseType = ResponseType.DEMO_REGISTRATION_SUCCESSFULL;
    } else {
      this.responseType = ResponseType.DEMO_REGISTRATION_FAILED;
    }

    this.errorType = errorType;
  }

  @Override
  public ErrorResponseSimple executeRequest(SessionRequest request) {
    ErrorType requestError = validateRequest(request);
    if (requestError == null) {
      String registrationUrl;
      try {
        // The id is derived from the email by HashUtil. A hashing or encoding failure records
        // ERROR_DEMO_REGISTER_ID_GENERATION_EXCEPTION.
        String id = HashUtil.hashString(request.getUserInput());
        registrationUrl = buildRegistrationUrl(request, id);
      } catch (NoSuchAlgorithmException | UnsupportedEncodingException exception) {
        AppLog.error("RegisterDemo", AppLog.getStackTrace(exception));
        handleException(exception, ErrorType.ERROR_DEMO_REGISTER_ID_GENERATION_EXCEPTION, null);
        return createResponse(request);
      }

      int status = sendRegistration(request, registrationUrl);
      // A non-zero status means sendRegistration has already recorded the failure.
      if (status != 0) {
        return createResponse(request);
      } else {
        this.setResult(true, null);
        return createResponse(request);
      }
    } else {
      // Validation errors are recorded and returned without any network call.
      this.setResult(false, requestError);
      return createResponse(request);
    }
  }

}
