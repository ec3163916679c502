/*
 * Carries out one store's logon for the authentication library. Credentials come from a soft-token
 * helper when it already has them, and otherwise from a native dialog. Web-based logons run in a
 * WebView through a per-call certificate trust hook. Every non-success UI outcome becomes an
 * AuthManException: user cancels and timeouts use cancelledByUser, and everything else uses
 * systemError. The soft-token helper and dialog manager live as long as the object: the helper is
 * initialized on each buildCredentialMap call, and onComplete disposes the dialog manager and
 * clears the helper's PIN.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthDialogManager;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.auth.ui.DialogManagerImpl;
import com.pelvaro.auth.ui.WebViewManagerImpl;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.softtoken.AMSoftTokenHelper;
import com.pelvaro.client.Receiver.repository.storage.AMLSSOTokenService;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.AppLog;

import app.auth2.GenericFormsConfig;
import analytics.AnalyticsTracker;

import java.security.cert.X509Certificate;

class AuthCallbacks implements LogonCallback {

    /**
     * Reused for every dialog shown by buildCredentialMap and disposed only in onComplete.
     */
    private final AuthDialogManager dialogManager;
    private final AuthWebViewManager webViewManager;
    private final Context context;
    /**
     * Supplies the store id used in every log line, in the store lookup and in the submitted
     * credentials.
     */
    private final AMParams.AMLoginParams params;
    /**
     * Keeps token state between buildCredentialMap calls; only onComplete clears its PIN.
     */
    private final AMSoftTokenHelper softTokenHelper;
    private final AMParams.AMTrustManagerParams trustParams;

    /**
     * The returned callback trusts a certificate only when the primary error is SSL_UNTRUSTED and
     * trustParams.verifyCertificate returns without throwing. Any other primary error, for example
     * an expired certificate, returns false without consulting trustParams. Any exception,
     * including a URL that AMUrl cannot parse, also returns false.
     */
    private static AuthWebViewManager.SslTrustCallback createSslErrorHandler(final AMParams.AMTrustManagerParams trustParams) {
        return new AuthWebViewManager.SslTrustCallback() {
            @Override
            public boolean shouldTrustCertificate(WebView webView, android.net.http.SslError error, X509Certificate cert) {
                // we only care about handling untrusted certs
                if (error.getPrimaryError() != SslError.SSL_UNTRUSTED)
                    return false;

                try {
                    // Ask AMTrustManagerParams implementer if they want to trust the cert..
                    String host = new AMUrl(error.getUrl()).getHost();
                    // Rejection is signalled only by an exception; the method's result is not
                    // used.
                    trustParams.verifyCertificate(host, error.getCertificate());

                /*
                 * if an exception was not thrown, then we trust the certificate.
                 */
                    return true;

                } catch (Exception e) {
                    // The exception is logged and absorbed, so the WebView only sees a refusal.
                    AppLog.warn("AMlogin", "WebWiew onReceivedSslError callback did not trust the certificate due to exception: " + e);
                }

                return false;
            }
        };
    }

    /**
     * Context comes from the application object rather than the caller. The helper and both UI
     * managers are built here, so each AuthCallbacks owns its own instances.
     */
    AuthCallbacks(AMParams.AMLoginParams params, AMParams.AMTrustManagerParams trustParams) {
        this.params = params;
        this.context = CitrixApplication.getApplication().getContext();
        this.softTokenHelper = new AMSoftTokenHelper(this.context);
        this.dialogManager = new DialogManagerImpl(context);
        this.webViewManager = new WebViewManagerImpl(context);
        this.trustParams = trustParams;
    }

    @Override
    public void onCancel() {
        // Only logs; no state is changed on cancel.
        AppLog.info("AMlogin", "Auth Erase Password:" + this.params.getStoreId());
    }

    @Override
    public String promptCredential(String formData, String cookieName, String successMarker) throws com.pelvaro.auth.exceptions.AuthManException {
        // Logs only whether cookieName is non-null, never its value.
        AppLog.info("AMlogin", "fulfillWebViewRequirement for store id " + this.params.getStoreId()
				+ " URL is '" + formData + "' using POST data: " + (cookieName != null));
        ReceiverHelper.PlatformHelper.clearSessionCookies();
        // A new trust callback is built on each call, bound to this object's trustParams.
        final AuthWebViewManager.SslTrustCallback sslHandler = createSslErrorHandler(this.trustParams);

        final AuthWebViewManager.WebViewResult webViewResult =
                webViewManager.showPage(sslHandler,
						new AMUrl(formData),
						cookieName,
						successMarker);

        // Converts a missing result or type into a systemError before the switch can dereference
        // it.
        if (webViewResult == null || webViewResult.responseType == null)
            throw AuthManException.systemError("The AuthWebViewManager returned null or null type");

        AppLog.info("AMlogin", "AuthWebViewManager.authenticate response is : " +
                webViewResult.responseType.name());

        // SUCCESS is the only outcome that returns; its value becomes the returned string.
        // CANCELLED and TIMEOUT_OCCURRED are reported as user cancellation, and
        // APPLICATION_ERROR_OCCURRED keeps the underlying exception as the cause.
        switch (webViewResult.responseType) {
            case SUCCESS:
                return webViewResult.value;
            case CANCELLED:
                throw AuthManException
                    .cancelledByUser("The AuthWebViewManager indicated the user canelled the web view.");
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser(
                    "The AuthWebViewManager indicated the maximum web view display time was exceeded.");
            case SSL_TRUST_FAILURE:
                throw AuthManException.systemError(
                    "The AuthWebViewManager indicated the web view failed a request due to an SSL trust problem.");
            case CLIENT_CERTIFICATE_REQUESTED:
                throw AuthManException.systemError(
                    "The AuthWebViewManager indicated that a client certificate was required and that is not supported with a web view.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(webViewResult.exception,
                    "The AuthWebViewManager indicated that soem internal error occurred.");
            case HTTP_REQUEST_FAILURE:
                throw AuthManException.systemError(
                    "The AuthWebViewManager indicated that an error HTTP status code was received.");
            case JAVA_SCRIPT_CLOSED_WINDOW:
                throw AuthManException.systemError(
                    "The AuthWebViewManager indicated that the web view JS asked to close the window.");
            // Covers enum constants not listed above, reporting the constant's name.
            default:
                throw AuthManException.systemError(
                    "The AuthWebViewManager returned an unknown / unhandled enum: %s",
                    webViewResult.responseType.name());
        }
    }


    @Override
    public void onError(AuthManException ex) {
        AppLog.errorWithThrowable("AMlogin", "Auth Failed:" + this.params.getStoreId() + " with error: ", ex);
    }

    @Override
    public void onComplete() {
        AppLog.info("AMlogin", "Auth Finished:" + this.params.getStoreId());
        // The dialog manager is released here, after the whole logon, rather than after each
        // dialog, because buildCredentialMap may show several dialogs.
        dialogManager.dispose();
        softTokenHelper.clearPin();
    }

    /**
     * Returns normally only for USER_SUBMIT with a non-null CredentialMap, and throws for every
     * other result. Because of this, buildCredentialMap can read getCredential right after calling
     * it.
     */
    private static void checkDialogResult(AuthDialogManager.DialogResult dialogResult)
            throws AuthManException {
        if (dialogResult == null || dialogResult.getResponseType() == null)
            throw AuthManException.systemError("AuthDialogManager showDialog returned null or a null type");

        AppLog.info("AMlogin", "showDialog response is : " + dialogResult.getResponseType().name());

        switch (dialogResult.getResponseType()) {
            case USER_SUBMIT:
                if (dialogResult.getCredential() == null)
                    throw AuthManException.systemError(
                            "The AuthDialogManager returned USER_SUBMIT but a null CredentialMap");

                return;

            case USER_CANCEL:
                throw AuthManException.cancelledByUser(
                        "The AuthDialogManager gatherer indicated explicit user cancellation");
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser(
                        "The AuthDialogManager indicated the maximum credential show time was exceeded .");
            case COULD_NOT_CREATE_ACTIVITY:
                throw AuthManException.systemError(
                        "The AuthDialogManager indicated the activity could not be launched. Are the AM Activities in AndroidManifest.xml ?");
            case DIALOG_CALLBACK_EXCEPTION:
                throw AuthManException.systemError(dialogResult.getException(),
                        "The AuthDialogManager indicated an internal error from the runtime UI logic.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(dialogResult.getException(),
                        "The AuthDialogManager indicated an internal error.");
            case DIALOG_CREATION_FAILED:
                throw AuthManException.systemError(dialogResult.getException(),
                        "The AuthDialogManager could not build the UI from the given requirements.");
            default:
                throw AuthManException.systemError(
                        "The AuthDialogManager returned an unknown / unhandled enum: %s",
                        dialogResult.getResponseType().name());
        }
    }

    /**
     * Initializes the soft-token helper with the config and returns its next CredentialMap without
     * any UI if it has one. Otherwise it loops: pick requirements, prefill the username, show the
     * dialog, validate the result, hand the map to the helper, and repeat while the helper reports
     * a generation error.
     */
    @Override
    public CredentialMap buildCredentialMap(GenericFormsConfig config) throws AuthManException {

        AppLog.info("AMlogin",
                "fulfillAuthRequirements Requirements:"
                + this.params.getStoreId() + ":" + this.params.isAllowUi());

        try {

            softTokenHelper.initialize(config);
            CredentialMap credentialMap = softTokenHelper.getNextTokenForms();
            if (credentialMap != null) {
                return credentialMap;
            }

            // get user credentials possibly iterating until there is no error
            for (;;) {
                GenericFormsRequirement[] requirements;
                String dialogTitle;
                // When RSA is required, the helper's requirements replace the config's, and the
                // analytics event is recorded on every pass.
                if (softTokenHelper.isRsaRequired()) {
                    AnalyticsTracker.getInstance().trackEvent(
                            "RSA_Feature",
                            "RSA_Token_Generation",
                            "RSA_Pin_Request"
                    );
                    requirements = softTokenHelper.getRequirements();
                } else {
                    requirements = config.getRequirements();
                }

                // Prefill the username field with the store's session label.
                IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
                IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(params.getStoreId());
                if (null != storeRecord) {
                    Store store = storeRecord.getStore();
                    if (null != store) {
                        final int requirementsSize = requirements.length;
                        GenericFormsRequirement requirement;
                        // Scans in order and stops at the first "username" text input once a
                        // non-empty session label is written into it. With an empty or null label,
                        // every requirement is scanned and none is changed. Username requirements
                        // whose input is not a GenericFormsTextInput are skipped.
                        for (int idx = 0; idx < requirementsSize; idx++) {
                            requirement = requirements[idx];
                            // Update username field.
                            if (requirement.credential.type.equalsIgnoreCase("username") &&
                                    requirement.input instanceof GenericFormsTextInput) {
                                final String sessionLabel = store.getSessionLabel();
                                if (null != sessionLabel && !sessionLabel.isEmpty()) {
                                    ((GenericFormsTextInput) requirement.input).initialValue = sessionLabel;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The title always comes from the config, even when the helper's RSA requirements
                // are shown.
                dialogTitle = config.getTitle();

                AuthDialogManager.DialogRequest dialogRequest =
                        new AuthDialogManager.DialogRequest(requirements, dialogTitle);

                // If the idling resource is busy on entry, it is decremented while the dialog
                // waits for input and incremented afterwards. This lets a test waiting for idle
                // drive the dialog, and leaves the count where it started.
                boolean idlingResourceInitiallyOn = EspressoHelper.getIdlingResource().isIdleNow();
                if (!idlingResourceInitiallyOn) EspressoHelper.decrementIdling();
                AuthDialogManager.DialogResult dialogResult = dialogManager.showDialog(dialogRequest);
                if (!idlingResourceInitiallyOn) EspressoHelper.incrementIdling();
                checkDialogResult(dialogResult);
                credentialMap = dialogResult.getCredential();

                // The helper receives the user's map, and its hasGenerationError result decides
                // whether the dialog is shown again.
                softTokenHelper.fillForms(credentialMap);

                if (!softTokenHelper.hasGenerationError()) {
                    break;
                }
                // Retry
            }

            return credentialMap;
        } catch (AuthManException e2) {
            throw e2;
        } catch (Exception e) {
            throw AuthManException.systemError(e, "fulfillAuthRequirements failed");
        }
    }


    @Override
    public void setCredential(String username, String domain) {
        AppLog.info("AMlogin", "Auth Succeeded:" + this.params.getStoreId());
        // Submits the store id, a null second argument and the username. The domain parameter is
        // not passed on.
        ServiceLocator.getAuthService().submitCredentials(
                this.params.getStoreId(),
                null,
                username);
        // A token job is scheduled for the same store after the credentials have been submitted.
        AMLSSOTokenService.Scheduler.scheduleJob(this.params.getStoreId());
    }

    @Override
    public void onRetry() {
        // Only logs the start of another attempt.
        AppLog.info("AMlogin", "Auth Starting:" + this.params.getStoreId());
    }
}
