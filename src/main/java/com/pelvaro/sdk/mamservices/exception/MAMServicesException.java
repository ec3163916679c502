/*
 * Carries SDK failures as an unchecked exception tagged with an AsyncTaskStatus, so callers can
 * branch on getStatus() rather than on message text. Every constructor sets status: the generic
 * ones fall back to StatusErrorOther, and the status-only one uses the constant's name as the
 * message. One constructor alone records the three URLs and an auth challenge header and raises
 * the authChallenge flag, which the getters expose afterwards; in EnrollmentAsyncTask a non-null
 * header turns a failed step into TOKEN_REQUIRED. Being a RuntimeException, it can pass through
 * lambdas and methods that declare no throws clause.
 */
package com.pelvaro.sdk.mamservices.exception;

import java.net.URL;

/**
 * The SDK can throw a MAMServicesException in response to specific error conditions.
 */
public class MAMServicesException extends RuntimeException {
    /**
     * The three URLs and the header stay null unless the auth challenge constructor is used;
     * nothing here assigns them later.
     */
    private URL completeUrl;
    private URL serviceUrl;
    private URL storeUrl;
    private String authChallengeHeaderString;
    /**
     * True only when built by the five-argument constructor, even if the header passed there is
     * null; EnrollmentAsyncTask tests the header, not this flag, so the two can disagree.
     */
    private boolean authChallenge;

    /**
     * Constructor with initialization.
     *
     * @param status - The status/exception.
     */
    public MAMServicesException(AsyncTaskStatus status) {
        // The message is the constant's name, so StatusSocketTimeout yields the message
        // "StatusSocketTimeout"; a null status throws NullPointerException here before the field
        // is set.
        super(status.name());
        this.status = status;
    }

    /**
     * Constructor with initialization.
     *
     * @param status     - The status/exception.
     * @param completeUrl - complete URL.
     * @param storeUrl   - store URL.
     * @param serviceUrl - service URL.
     * @param authChallengeHeaderString Auth challenge header string
     */
    public MAMServicesException(AsyncTaskStatus status, URL completeUrl, URL storeUrl, URL serviceUrl,
                                String authChallengeHeaderString) {
        // The message is fixed whatever status is passed, so the status and URLs, not
        // getMessage(), tell challenges apart.
        super("Auth Challenge received");
        this.status = status;
        // Parameters arrive as store then service, the reverse of the field order; both are URL,
        // so swapping them at a call site still compiles.
        this.completeUrl = completeUrl;
        this.serviceUrl = serviceUrl;
        this.storeUrl = storeUrl;
        this.authChallengeHeaderString = authChallengeHeaderString;
        this.authChallenge = true;
    }

    /**
     * Constructor with initialization.
     *
     * @param exception - An Exception.
     */
    public MAMServicesException(Exception exception) {
        // Only the argument's message is kept, not the argument itself as cause, so getCause() is
        // null and a null argument throws NullPointerException. Java picks this overload over the
        // Throwable one for any Exception, such as an IOException, while an Error goes to the
        // Throwable constructor, which keeps the cause.
        super(exception.getMessage());
        this.status = AsyncTaskStatus.StatusErrorOther;
    }

    /**
     * Constructor with initialization.
     *
     * @param exception - A String containing informational error message.
     */
    public MAMServicesException(String exception) {
        // Used for plain error text; status is StatusErrorOther, as with every constructor that
        // takes no status argument.
        super(exception);
        this.status = AsyncTaskStatus.StatusErrorOther;
    }

    /**
     * Constructor with initialization.
     *
     * @param exception     - A String containing informational error message.
     * @param innerException - Exception.
     */
    public MAMServicesException(String exception, Exception innerException) {
        // Behaves the same as the Throwable overload below; Java selects this one when the cause
        // is statically typed as an Exception.
        super(exception, innerException);
        this.status = AsyncTaskStatus.StatusErrorOther;
    }

    /**
     * Constructor with initialization.
     *
     * @param exception     - A String containing informational error message.
     * @param innerException - Throwable.
     */
    public MAMServicesException(String exception, Throwable innerException) {
        super(exception, innerException);
        this.status = AsyncTaskStatus.StatusErrorOther;
    }

    /**
     * Constructor with initialization.
     *
     * @param innerException - Throwable.
     */
    public MAMServicesException(Throwable innerException) {
        // The message is always "Some unexpected error"; the cause's own message is reachable only
        // through getCause().
        super("Some unexpected error", innerException);
        this.status = AsyncTaskStatus.StatusErrorOther;
    }

    /**
     * Null unless the auth challenge constructor supplied it; a non-null value is what makes
     * EnrollmentAsyncTask mark a step TOKEN_REQUIRED.
     */
    public String getAuthChallengeHeaderString() {
        return authChallengeHeaderString;
    }

    /**
     * Null for every instance not built by the auth challenge constructor.
     */
    public URL getCompleteUrl() {
        return completeUrl;
    }

    /**
     * Holds the serviceUrl argument of the five-argument constructor, otherwise null.
     */
    public URL getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Declared after the getters but assigned in every constructor, so it is non-null except when
     * the five-argument constructor is given a null status.
     */
    private AsyncTaskStatus status;

    public AsyncTaskStatus getStatus() {
        return status;
    }

    /**
     * Holds the storeUrl argument, the third constructor parameter, otherwise null.
     */
    public URL getStoreUrl() {
        return storeUrl;
    }

    /**
     * Reports the flag from the five-argument constructor; any other constructor gives false
     * regardless of status, so new MAMServicesException(AsyncTaskStatus.StatusErrorUnauthorized)
     * returns false here.
     */
    public boolean isAuthChallengeException() {
        return authChallenge;
    }

    /**
     * An enumeration to specify an status message or exception.
     */
    public enum AsyncTaskStatus {
        /**
         * Constant names double as messages through the status-only constructor, so renaming one
         * changes the getMessage() text that callers see.
         */
        StatusSuccess,
        StatusUserPromptedAuthenticationSuccess,
        StatusKeyManagementException,
        StatusNoSuchAlgorithmException,
        StatusKeyStoreException,
        StatusMalformedUrlException,
        StatusIOException,
        StatusParserConfigurationException,
        StatusSAXException,
        StatusParsingConfigXMLFailed,
        StatusFactoryConfiurationError,
        StatusParsingAppEnumXMLFailed,
        StatusUnknownLocalIP,
        StatusSSLCertificateRejected,
        StatusSSLProtocolException,
        StatusSSLException,
        StatusInvalidAddress,
        StatusBadCredentials,
        StatusSocketTimeout,
        StatusResourceUnavailable,
        StatusApplicationRemoved,
        StatusActiveSessionLimitReached,
        /**
         * Fallback status set by the constructors that take only a message, an exception, or both.
         */
        StatusErrorOther,
        StatusInvalidICAFileReceived,
        StatusErrorUnauthorized,
        StatusErrorForbidden,
        StatusWorkstationConnectionRefused,
        StatusWorkstationInMaintenance,
        StatusOutOfMemory,
        StatusFileNotFound,
        StatusURISyntaxException,
        StatusTransformerException,
        StatusClientUninitializedException,
        StatusXPathException,
        StatusErrorUnexpectedContentTypeResponse,
        StatusErrorUnexpectedProtocolChoiceResponse,
        StatusErrorUnsupportedAuthProtocol,
        StatusErrorUnsupportedLaunchProtocol,
        StatusErrorUnexpectedChallenge,
        StatusErrorUnexpectedResourcesResponse,
        StatusErrorWorkflowApprovalPending,
        StatusErrorResourceNotSupportedOnPlatform,
        StatusErrorResourceNotAllowedExcludedDevice,
        StatusErrorResourceNotSupported,
        StatusErrorResourceInvalidConfiguration,
        StatusErrorResourceDisabled,
        StatusErrorResourceSubscriptionStatusInvalid,
        StatusErrorResourceSubscriptionStatusDenied,
        StatusErrorResourceSubscriptionStatusUnknown,
        StatusErrorResourceSubscriptionDisabled,
        StatusErrorResourcePolicyCheckFailed,
        StatusErrorUnexpectedIconResponse,
        StatusErrorUnexpectedICAFileResponse,
        StatusDeliveryServicesChallengeReceived,
        StatusDeliveryServicesErrorNotFound,
        StatusErrorUnexpectedSubscribeResponse,
        StatusErrorUnsupportedAction,
        StatusUnexpectedResponseToTokenRequest,
        StatusUnableToConnect,
        StatusErrorUnexpectedTokenResponse,
        StatusErrorUnexpectedTokenValidationServiceResponse,
        StatusErrorUnAuthorizedTokenResponse,
        StatusErrorUnexpectedEndpointServiceResponse,
        StatusErrorUnexpectedServiceRecordResponse,
        StatusErrorInvalidServiceRecord,
        StatusDesktopUnavailable,
        StatusNotLicensed,
        StatusSubscriptionFailed,
        StatusAGAuthenticationFailed,
        StatusAGAuthenticationCredentialsRequired,
        StatusAGClientCertAndDomainAuthConfigured,
        StatusProtocolException,
        StatusEpaEnabled,
        StatusConfigXmlPathNotDetermined,
        StatusUserCancelled,
        StatusAGUnexpectedResponse,
        StatusAGPreAuthEnabled,
        StatusAGNewPinRequired,
        StatusAGNextTokencodeRequired,
        StatusAGRSAPasscodeError,
        StatusAGLicenseExceeded,
        StatusAGSSLSessionError,
        StatusErrorUnexpectedAccountServiceResponse,
        StatusErrorAGAccountDiscoveryNotConfigured,
        StatusDataSSOInvalidSAMLResponse,
        StatusErrorAccountServiceNotDetected,
        StatusErrorInvalidAccountRecord,
        StatusErrorInvalidClaimsIdentity,
        StatusErrorInvalidDiscoveryDocument,
        StatusErrorDeviceRegistrationFailed,
        StatusErrorDeviceRegistrationBadRequest,
        StatusErrorDeviceRegistrationIDNotReceived,
        StatusErrorDeviceRegistrationDeviceNameNotReceived,
        StatusErrorDeviceRegistrationUnexpectedResponse,
        StatusErrorDeviceRegistrationTokenHashingFailed,
        StatusErrorDeviceRegistrationAddressNotFound,
        StatusErrorDeviceBadState,
        StatusErrorAppBadState,
        StatusErrorDeviceStateCheckFailed,
        StatusErrorDeviceCheckAddressNotFound,
        StatusErrorDeviceCheckUnexpectedResponse,
        StatusErrorDeviceManagementDBInvalidState,
        StatusErrorMAMInvalidApkFile,
        StatusDSAuthFailed,
        StatusErrorDeviceUpdateFailed,
        StatusErrorDeviceUpdateUnexpectedResponse,
        StatusErrorDeviceUpdateDeviceNotFound,
        StatusErrorDeviceUpdateBadRequest,
        StatusErrorDeviceDeRegisterFailed,
        StatusErrorDeviceDeRegisterUnexpectedResponse,
        StatusErrorDeviceDeRegisterDeviceNotFound,
        StatusErrorDeviceDeRegisterBadRequest,
        StatusErrorMaxDevicesRegistrationReached,
        StatusErrorDeviceStatusLocked,
        StatusErrorDeviceStatusWiped,
        StatusErrorSilentAuthFailed,
        StatusDeliveryServicesInvalidAudience,
        StatusErrorEncryption,
        StatusErrorInvalidAPKCertificates,
        StatusErrorInvalidAPK,
        StatusErrorInvalidAGCookie,
        StatusClientProtocolException,
        /**
         * runStep in EnrollmentAsyncTask throws with this status when a step action returns false,
         * which among the shown actions only saveState can do.
         */
        StatusDeliveryServicesUnexpectedResponse,
        StatusAppNotSubscribed,
        StatusProfileNotFound,
        StatusMDMEnrollmentRequired,
        SubscriptionsDisabledError,
        StatusErrorMDMServiceUnexpectedResponse,
        StatusOfflinePasswordNotCreated,
        StatusInstallAppFromPublicStore,
        StatusErrorReceiverNotInstalled,
        StatusErrorInstallNonMarketAppsDisabled,
        StatusMDMUninstallFailed,
        StatusMDMInstallFailed,
        StatusMDMNotConfiguredError,
        StatusMDMErrorNoDeviceRegistrationAtAppC,
        StatusGatewayNotConfigured,
        StatusSFUpdateCredentials,
        StatusSFFormsReceived,
        StatusOfflinePasswordExpired,
        StatusOfflinePasswordInvalid,
        StatusADPasswordOfflineValidationInvalid,
        StatusOfflinePasswordUpdateFailed,
        StatusOfflinePasswordDoesNotExist,
        StatusOfflinePasswordCreationRequired,
        StatusOfflinePasswordChangeRequired,
        StatusExistingOfflinePasswordPromptNeeded,
        StatusOfflinePasswordMaxRetriesReached,
        StatusAccountTemporarilyLocked,
        StatusNetworkNotAvailable,
        StatusErrorUserPromptForCertSelectionFailed,
        StatusErrorAlertingUserAboutCertCheckFailed,
        StatusErrorUntrustedCertAcceptNotAllowed,
        StatusSSLCertificateMismatchError,
        StatusUnknownHostException,
        StatusOfflinePasswordRequiredForMigration,
        StatusErrorUnsupportedServer,
        StatusADSNotReachable,
        StatusADSCertificateMismatch,
        StatusErrorUnsupportedServerForXmeSharedDevices,
        StatusCharlotteErrorBadCredentials,
        SSLUnsupportedProtocol,
        StatusMDMAuthGenericError,
        StatusUserMismatch,
        StatusAfwEnterpriseAppNotSupported,
        StatusErrorHttpBadRequest,
        StatusErrorHttpPaymentRequired,
        StatusErrorHttpForbidden,
        StatusErrorHttpNotFound,
        StatusErrorMethodNotAllowed,
        StatusErrorHttpRequestTimeout,
        StatusErrorInternalServerError,
        StatusErrorNotImplemented,
        StatusErrorBadGateway,
        StatusErrorServiceUnavailable,
        StatusErrorGatewayTimeout,
        StatusErrorOperationInProgress,
        /**
         * Appending constants after this one keeps every existing ordinal() unchanged, whereas
         * inserting in the middle shifts those that follow.
         */
        StatusNoResponse
    }
}
