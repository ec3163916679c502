package com.pelvaro.auth.impl;

import static android.text.TextUtils.isEmpty;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import app.auth2.GenericFormsConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Runs one gateway logon for a store and fills a SessionInfo. The setters from
 * AgeeLogon.ProxyConfigurator write into authData, so they only work once authenticate has created
 * it.
 */
public class LegacyAuthenticator implements AgeeLogon.ProxyConfigurator
{
    private AMUrl startUrl;
    private GatewayProxyMode proxyMode = GatewayProxyMode.ENTCVPN;
    protected GatewayInfo.AuthenticationType authType = GatewayInfo.AuthenticationType.NONE; //as reported by gateway
    protected GatewayInfo.AuthenticationType authTypeWithoutCert = GatewayInfo.AuthenticationType.NONE;
    protected AgeeLogon.PreLogonInfo preLogonInfo;
    private GenericFormsHandler formFlow;

    private String username = "";        //entered
    private HttpTransaction connection;
    protected String currentChallenge = "";
    private AMUrl gatewayUrl; // root URL of the gateway
    private SessionInfo authData;
    private int accessDeniedCount = 0;
    private InternalRequestParams context;
    private boolean interactionAllowed;
    protected boolean invalidCredentials;
    private ChimeraForm form;
    private boolean retryLogon;
    private LogonCallback requirementsFulfiller;
    private ResourceProvider resourceProvider;

    public LegacyAuthenticator(ResourceProvider resourceProvider) {
        Objects.requireNonNull(resourceProvider, "resourceProvider is null");
        this.resourceProvider = resourceProvider;
    }

    @Override
    public void setProxyMode(GatewayProxyMode value) {
        this.proxyMode = value;
    }

    @Override
    public void setVpnCapable(boolean isVpnCapable) {
        // authData is null until authenticate runs, so calling this earlier throws
        // NullPointerException.
        authData.vpnCapable = isVpnCapable;
    }

    @Override
    public void setConfigPath(String configLocation) {
        authData.vpnConfigFileLocation = configLocation;
    }

    /**
     * Repeats the whole logon while a TemporaryFailureException asks for a restart. Any other
     * AuthManException ends the gateway session and is rethrown with the gateway and current URL
     * attached. On success the returned SessionInfo holds the session id in label.
     */
    public SessionInfo authenticate(LogonCallback requirementsFulfiller, GatewayInfo gatewayInfo, InternalRequestParams context) throws AuthManException
    {
        this.requirementsFulfiller = requirementsFulfiller;
        this.context = context;
        this.formFlow = new GenericFormsHandler(requirementsFulfiller);
        this.startUrl = gatewayInfo.getLogonPointUrl();
        this.authType = gatewayInfo.getAuthenticationType();
        // The form and password-count checks go by the type without its cert part, so
        // CERT_AND_DOMAIN is treated like DOMAIN.
        this.authTypeWithoutCert = this.authType.withoutCert();

        AuthUtils.logFormattedNotice("AGLegacyAuthImpl.authenticate startUrl=%s authType=%s", startUrl, this.authType);
        interactionAllowed = context.getStoreParams().isInteractionAllowed();

        authData = new SessionInfo();
        authData.protocolType = AGAuthProtocolType.Legacy;
        authData.formsLogoffUrl = null;

        // build the gateway root url from the logon point url.
        gatewayUrl = AuthHttpUtils.buildHostRelativeUrl(startUrl, "/");

        // There is no limit on restarts, so a gateway that keeps failing temporarily keeps this
        // loop going.
        do {
            retryLogon = false;
            AuthUtils.logNotice("SAGLegacyAuthImpl.authenticate starting logon Sequence");
            try {
                attemptLogon();
            } catch(TemporaryFailureException ex) {
                // restart the whole logon sequence
                AuthUtils.logTrace("Restarting the whole gateway logon sequence");
                // The half-built session is ended before retrying, so the next attempt starts from
                // a clean gateway state.
                createGatewayLogon().destroySession(this.proxyMode, context.getCookieStore());
                retryLogon = true;
            } catch(AuthManException ex) {
                // Taken before destroySession, because that call builds a new AgeeLogon on the
                // same connection.
                String info = describeLogonContext();
                createGatewayLogon().destroySession(this.proxyMode, context.getCookieStore());
                ex.addInfo(info);
                throw ex;
            }
        } while (retryLogon);

        return this.authData;
    }

    /**
     * Each attempt uses a new HttpTransaction. Post-logon runs for every auth type, and the
     * gateway URL and proxy mode are written only after logon has succeeded.
     */
    private void attemptLogon() throws AuthManException
    {
        context.checkCancelled();

        notifyLogonStarting();

        // create a fresh connection...
        connection = new HttpTransaction(context);

        // The exact CERT check comes first. Combined cert types such as CERT_AND_DOMAIN still go
        // through the form-based path below.
        if (this.authType == GatewayInfo.AuthenticationType.CERT)
        {
            doCertOnlyLogon();
        }
        else if(this.authType == GatewayInfo.AuthenticationType.NONE)
        {
            doAnonymousLogon();
        }
        else
        {
            doPreLogon();
            context.checkCancelled();

            doLogon();
        }

        doPostLogon();

        this.authData.gateway = this.gatewayUrl;
        this.authData.proxyMode = this.proxyMode;
        AuthUtils.logFormattedWarning("m_authData=%s", this.authData);

        // Runs last, so stored credentials are only submitted once the whole logon, including
        // post-logon, has worked.
        formFlow.submitCredentials();
    }

    private void doPostLogon() throws AuthManException {
        AuthUtils.logNotice("AGLegacyAuthImpl.doPostLogon");

        AgeeLogon gwLogon = createGatewayLogon();
        gwLogon.doLegacyPostLogon(requirementsFulfiller, this, authData.label, formFlow.getUsername(), context.getStoreTokenCache());

        this.authData.extraInfo = gwLogon.getResponseBody();
    }

    /**
     * The auth-type check must run before the password-count check, because the gateway's own
     * declared type can replace authType and authTypeWithoutCert.
     */
    private void doPreLogon() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.doPreLogon");
        this.preLogonInfo = createGatewayLogon().doLegacyPreLogon();

        validateSelfDeclaredAuthType();
        validatePasswordCount();
    }

    private void doCertOnlyLogon() throws AuthManException {
        AuthUtils.logNotice("AGLegacyAuthImpl.doCertOnlyLogon");

        AgeeLogon.LogonResult result = createGatewayLogon().doCertOnlyLogon(context);
        if(isEmpty(result.sessionId)) {
            throw AuthManException.protocolError("Cert-only gateway logon failed");
        }

        this.authData.label = result.sessionId;
    }

    private boolean hasStoredUsername()
    {
        return !isEmpty(getDefaultUsername());
    }

    /**
     * Keeps prompting and posting until a redirect carries a session id. Challenges and rejected
     * credentials each leave label null, which sends the loop round again.
     */
    private void doLogon() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.doLogon");
        do {
            final CredentialMap credentials = getCredentials();
            // Cleared before posting. The response handling then sets it again from the gateway's
            // answer.
            this.invalidCredentials = false;
            postCredentials(credentials);
            processPostCredentialsResponse();
        } while (authData.label == null);
    }

    private void doAnonymousLogon() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.doAnonymousLogon");
        AgeeLogon.LogonResult authResult = createGatewayLogon().doAnonymousLogon(context);
        if(isEmpty(authResult.sessionId))
            throw AuthManException.protocolError("Anonymous gateway logon failed");

        this.authData.anonLogon = true;
        this.authData.label = authResult.sessionId;
    }

    /**
     * nscValue comes from pre-logon, so this is only valid after doPreLogon has run.
     */
    private String getDefaultUsername()
    {
        return this.preLogonInfo.nscValue;
    }

    private void postCredentials(CredentialMap credentials) throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.postCredentials");
        formFlow.onFormPosted(form, credentials);
        getCookieStore().addCookie("NSC_NAME", gatewayUrl.getHost());

        // With no pending challenge the credentials go to /cgi/login. An answer to a challenge
        // goes to /cgi/dlge.
        String actionSuffix = isEmpty(this.currentChallenge) ? "/cgi/login" : "/cgi/dlge";

        AMUrl actionUrl = AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, actionSuffix);

        // The same transaction is reused for every post, so it is reset first to drop the previous
        // request and response.
        connection.reset();
        connection.setRequest(new HttpPost(actionUrl.getUri()));
        connection.setRequestHeaders(buildHeaders());
        connection.setContentType("application/x-www-form-urlencoded");
        connection.setBody(credentials.toFormEntity());

        AuthUtils.logFormattedWarning("Posting credentials to %s", connection.getRequestUrl());

        connection.execute();
    }

    private AuthCookieStore getCookieStore()
    {
        return this.context.getCookieStore();
    }

    /**
     * Builds the form XML shown to the user. With no challenge, the fields depend on
     * authTypeWithoutCert, for example DOMAIN_AND_RSA gives username, password and passcode. With
     * a pending challenge, only a single response field is built.
     */
    protected String getFormXml() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.getFormXml");

        AuthUtils.logFormattedWarning("m_AuthType=%s", this.authType);
        AuthUtils.logFormattedWarning("m_currentChallenge=%s", this.currentChallenge);

        final String actionName;
        final StringBuilder formBuilder = new StringBuilder();

        if (isEmpty(this.currentChallenge))
        {
            actionName = "more-info";
            switch (this.authTypeWithoutCert)
            {
                case RSA:
                {
                    AuthUtils.logWarning("Generating a username/passcode form");
                    formBuilder.append(buildChallengeHeading());
                    formBuilder.append(createUsernameField());
                    formBuilder.append(buildPasscodeField());
                    formBuilder.append(buildInvalidCredentialsWarning());
                    formBuilder.append(createSubmitButton());
                    break;
                }

                case DOMAIN:
                {
                    AuthUtils.logWarning("Generating a username/password form");
                    formBuilder.append(buildChallengeHeading());
                    formBuilder.append(createUsernameField());
                    formBuilder.append(createPasswordField());
                    formBuilder.append(buildInvalidCredentialsWarning());
                    formBuilder.append(createSubmitButton());
                    break;
                }

                case DOMAIN_AND_RSA:
                {
                    AuthUtils.logWarning("Generating a username/password/passcode form");
                    formBuilder.append(buildChallengeHeading());
                    formBuilder.append(createUsernameField());
                    formBuilder.append(createPasswordField());
                    formBuilder.append(buildPasscodeField());
                    formBuilder.append(buildInvalidCredentialsWarning());
                    formBuilder.append(createSubmitButton());
                    break;
                }

                case SMS:
                {
                    AuthUtils.logWarning("Generating an SMS (username/password) form");
                    formBuilder.append(buildChallengeHeading());
                    formBuilder.append(createUsernameField());
                    formBuilder.append(createPasswordField());
                    formBuilder.append(buildInvalidCredentialsWarning());
                    formBuilder.append(createSubmitButton());
                    break;
                }

                // Only reached for types that have no form here, such as NONE or CERT. Those never
                // reach doLogon.
                default:
                    throw AuthManException.systemError("There is no canned XML for the given auth type");
            }
        }
        else
        {
            actionName = "update-credentials";
            AuthUtils.logWarning("Generating a challenge form");
            formBuilder.append(buildChallengeHeading());
            formBuilder.append(buildChallengeResponseField());
            formBuilder.append(createSubmitButton());
        }

        return AuthResponseXml.buildResponse(actionName, this.resourceProvider.getString(ResourceProvider.Id.IDS_CANCEL_BUTTON_LABEL), formBuilder.toString());
    }

    // This function will be called many times over the life course
    // of this object.
    private void processPostCredentialsResponse() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.processPostCredentialsResponse");

        final int statusCode = connection.getStatusCode();
        this.invalidCredentials = false;
        // the "currentChallenge" variable may be changed in the following if statement.
        // We need to reset it back to empty string if it is not failed check.
        this.currentChallenge = "";

        switch (statusCode)
        {
            case HttpStatus.SC_OK:
                {
                    // If it wasn't a 302 redirect, then it was probably a challenge
                    // (or an invalid rsa token).
                    // Let's see if we can find the challenge.
                    extractChallenge();
                }
                break;

            case HttpStatus.SC_MOVED_TEMPORARILY:
                {
                    final AgeeLogon.LogonResult result = AgeeLogon.extractAuthResult(connection);
                    this.authData.label = result.sessionId;
                    this.invalidCredentials = result.vpnError;

                    // A redirect without a session id means the logon failed. The cookies from the
                    // failure page are fetched before the loop prompts again.
                    if (isEmpty(this.authData.label))
                    {
                        fetchFailedLogonCookies();
                    }
                    break;
                }

            default:
                throwUnexpectedStatus(statusCode);
        }

        AuthUtils.logFormattedWarning("m_currentChallenge=%s", this.currentChallenge);
        AuthUtils.logFormattedWarning("m_invalidCredentialsSupplied=%s", this.invalidCredentials);
    }


    /**
     * The challenge is the HTML-decoded, trimmed text of the div with id "dialogueStr". An
     * extraction failure is only logged, so that a missing challenge ends in one consistent
     * protocol error below.
     */
    private void extractChallenge() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.extractChallenge");

        String challenge = null;

        try
        {
            final String text = connection.getBodyAsString();
            challenge = AuthUtils.decodeHtml(AuthUtils.substringBetween(text, "<div id=\"dialogueStr\">", "</div>"));
            // If the div is missing and substringBetween or decodeHtml returns null instead of
            // throwing, this line throws NullPointerException.
            challenge = challenge.trim();
        }
        catch (AuthManException ex)
        {
            AuthUtils.logFormattedWarning("Absorbing exception: %s", ex.getMessage());
        }

        if (isEmpty(challenge))
        {
            throw AuthManException.protocolError("The document returned by the server did not contain a challenge");
        }

        this.currentChallenge = challenge;
        AuthUtils.logFormattedWarning("m_currentChallenge=%s", challenge);
    }

    /**
     * Allowed counts are 0 with any type, 1 with DOMAIN, SMS or RSA, and 2 with DOMAIN,
     * DOMAIN_AND_RSA or SMS. Any other count, such as 3, is rejected.
     */
    private void validatePasswordCount() throws AuthManException
    {
        final int passwordCount = this.preLogonInfo.pwCount;
        boolean passwordCountOK = false;

        if (passwordCount == 1)
        {
            passwordCountOK = this.authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN
                    || this.authTypeWithoutCert == GatewayInfo.AuthenticationType.SMS
                    || this.authTypeWithoutCert == GatewayInfo.AuthenticationType.RSA;
        }
        else if (passwordCount == 2)
        {
            passwordCountOK = this.authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN
                    || this.authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN_AND_RSA
                    || this.authTypeWithoutCert == GatewayInfo.AuthenticationType.SMS;
        }
        else if (passwordCount == 0)
        {
            passwordCountOK = true;
        }

        if (!passwordCountOK)
        {
            throw AuthManException.protocolError("The password count reported by the gateway (%s) and the specified auth type (%s) are incompatible.",
                passwordCount, this.authType);
        }
    }

    /**
     * When pre-logon declares a supported type, it replaces the configured one. A missing or
     * unsupported declaration leaves the configured type in place.
     */
    private void validateSelfDeclaredAuthType() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.validateUpdateSelfDeclaredAuthType");

        final String selfDeclaredAuthType = this.preLogonInfo.authType;
        if (selfDeclaredAuthType == null)
        {
            return;
        }

        final GatewayInfo.AuthenticationType selfDeclaredAuthTypeValue;
        final GatewayInfo.AuthenticationType originalAuthType = this.authType;

        try
        {
            selfDeclaredAuthTypeValue = parseAuthType(selfDeclaredAuthType);
            this.authType = selfDeclaredAuthTypeValue;
            this.authTypeWithoutCert = this.authType.withoutCert();

            if (originalAuthType != this.authType)
            {
                AuthUtils.logFormattedInfo(
                    "The self declared auth type (%s) does not match the one originally given (%s). This is normal in the FTU flow.",
                    this.authType,
                    originalAuthType);
            }

            AuthUtils.logFormattedWarning("m_AuthType=%s", this.authType);
            AuthUtils.logFormattedWarning("m_authTypeWithoutCert=%s", this.authTypeWithoutCert);
        }
        catch (FormatException ignored)
        {
            AuthUtils.logFormattedError(
                "Unknown or unsupported self declared gateway auth type: '%s' Not altering the current auth type.",
                selfDeclaredAuthType);
        }
    }

    private static boolean hasPasswordRequirement(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement requirement : requirements)
        {
            if ("password".equals(requirement.credential.type))
            {
                return true;
            }
        }

        return false;
    }

    private CredentialMap getCredentials() throws AuthManException
    {
        AuthUtils.logTrace("AGLegacyAuthImpl.getCredentials");
        // form is kept in a field because postCredentials passes it to formFlow.onFormPosted.
        form = ChimeraForm.parse(getFormXml());
        this.formFlow.processForm(form);

        // The automatic access-denied answer is checked before the interaction check, so it works
        // even when prompting is not allowed.
        CredentialMap accessDeniedCredentials = handleAccessDeniedChallenge();
        if(accessDeniedCredentials != null) {
            AuthUtils.logTrace("AGLegacyAuthImpl.getCredentials complete (accessDeniedCredentials case)");
            return accessDeniedCredentials;
        }

        if (!interactionAllowed) {
            AuthUtils.logWarning("Cannot display form - interaction not allowed");
            throw AuthManException.interactionNotAllowed();
        }

        if (hasPasswordRequirement(form.getRequirements()))
            this.authData.passwordLogon = true;

        // A pending challenge is passed to the form config as the ntdAdmin flag.
        final boolean ntdAdmin = !isEmpty(this.currentChallenge);

        GenericFormsConfig authConfig = new GenericFormsConfig(
                form.getRequirements(),
                form.getForm().getTitle(),
                ntdAdmin);

        CredentialMap credentials = requirementsFulfiller.buildCredentialMap(authConfig);

        // remember the username from the form - if any...
        if(credentials.hasKey("login"))
            this.username = credentials.getSingleValue("login");

        // The submit button's value is not sent to the gateway.
        credentials.removeKey("submit");

        AuthUtils.logTrace("AGLegacyAuthImpl.getCredentials complete");
        return credentials;
    }

    /**
     * Answers an "Access denied" challenge (case-insensitive) with a fixed response, without
     * asking the user. On the fourth one in a row it throws instead of looping forever. Any other
     * challenge resets the count to zero.
     */
    private CredentialMap handleAccessDeniedChallenge() throws AuthManException {
        AuthUtils.logNotice("AGLegacyAuthImpl.handleAccessDeniedChallenge");

        if ("Access denied".equalsIgnoreCase(this.currentChallenge)) {
            AuthUtils.logWarning("Found - using dummy response");
            //just keep responding with "12345678" every time we see the "access denied" challenge
            //return an error if we see more than 3 successive "access-denied's" to avoid an infinite loop
            if(++this.accessDeniedCount > 3) {
                throw AuthManException.protocolError("The gateway returned an 'access denied' challenge %s times consecutively", this.accessDeniedCount);
            }

            CredentialMap accessDeniedCreds = new CredentialMap();
            accessDeniedCreds.putValue("response", "12345678");
            return accessDeniedCreds;
        }
        else {
            AuthUtils.logWarning("Not found - no action");
            //always reset the "access denied" count to 0 so as not to trigger the infinite loop check
            this.accessDeniedCount = 0;
        }

        return null;
    }

    /**
     * The pre-logon username wins over what the user typed in an earlier round.
     */
    private String getUsernameForForm() {
        return hasStoredUsername() ? getDefaultUsername() : this.username;
    }

    private String buildInvalidCredentialsWarning()
    {
        String text = "";

        if (this.invalidCredentials)
        {
            //get the correct error string based on the authTypeWithoutCert
            ResourceProvider.Id errorId;
            switch(this.authTypeWithoutCert) {

                case DOMAIN_AND_RSA:
                    errorId = ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING;
                    break;

                case RSA:
                    errorId = ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSCODE_WARNING;
                    break;

                case DOMAIN:
                case SMS:
                default:
                    errorId = ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
                    break;
            }

            text = AuthResponseXml.buildLabelRequirement("error", this.resourceProvider.getString(errorId));
        }

        return text;
    }

    private String buildChallengeHeading()
    {
        String result = "";

        if(!isEmpty(this.currentChallenge))
            result = AuthResponseXml.buildHeadingRequirement(this.resourceProvider.getString(ResourceProvider.Id.IDS_CHALLENGE_HEADING));

        return result;
    }

    private String buildChallengeResponseField() {
        return AuthResponseXml.buildTextCredentialRequirement("response", AuthUtils.escapeXml(this.currentChallenge));
    }

    private String buildPasscodeField() {
        return AuthResponseXml.buildPasscodeRequirement("passwd", this.resourceProvider.getString(ResourceProvider.Id.IDS_PASSCODE_LABEL));
    }

    private String createPasswordField()
    {
        // With DOMAIN_AND_RSA the password field is named passwd1, because passwd is used by the
        // passcode field.
        final boolean hasRSA = this.authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
        final String passwordKey = hasRSA ? "passwd1" : "passwd";

        // The label changes to the "password 1" label only for DOMAIN with two passwords.
        final boolean hasPasswdFields = this.authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN
            && this.preLogonInfo.pwCount == 2;
        final ResourceProvider.Id id = hasPasswdFields ? ResourceProvider.Id.IDS_PASSWORD1_LABEL : ResourceProvider.Id.IDS_PASSWORD_LABEL;

        return AuthResponseXml.buildPasswordRequirement(passwordKey, this.resourceProvider.getString(id));
    }

    private String createSubmitButton()
    {
        final ResourceProvider.Id id = isEmpty(this.currentChallenge) ? ResourceProvider.Id.IDS_LOGON_BUTTON_LABEL : ResourceProvider.Id.IDS_OK_BUTTON_LABEL;
        return AuthResponseXml.buildButtonRequirement("submit", this.resourceProvider.getString(id));
    }

    private String createUsernameField()
    {
        return AuthResponseXml.buildUsernameRequirement("login", this.resourceProvider.getString(ResourceProvider.Id.IDS_USERNAME_LABEL), getUsernameForForm(), false);
    }

    private void fetchFailedLogonCookies() throws AuthManException
    {
        AuthUtils.logNotice("AGLegacyAuthImpl.getRedirectPageCookiesForFailedLogon");
        createGatewayLogon().fetchFailedLogonCookies();
    }

    /**
     * Accepts only types that use a form, with or without cert. Any other parsed value, such as
     * NONE or CERT alone, causes a FormatException.
     */
    public static GatewayInfo.AuthenticationType parseAuthType(String authenticationTypeString) throws FormatException
    {
        GatewayInfo.AuthenticationType parsed = GatewayInfo.AuthenticationType.parse(authenticationTypeString);

        switch(parsed)
        {
        case RSA:
        case SMS:
        case DOMAIN:
        case DOMAIN_AND_RSA:
        case CERT_AND_DOMAIN:
        case CERT_AND_RSA:

            return parsed;

        default:

            //throw invalid data exception on unsupported authenticationType value
            throw AuthManException.formatError("Unsupported self declared authentication type: %s", parsed);
        }
    }

    private void addCustomHeaders(ArrayList<Header> headers) {

        Map<String, String> customCookies = this.context.getCookies();

        if(customCookies != null) {

            for(Map.Entry<String, String> cookie : customCookies.entrySet()) {
                // Each entry from context.getCookies() is sent as its own header, with the map key
                // as the header name, not as a Cookie header.
                headers.add(new BasicHeader(cookie.getKey(), cookie.getValue()));
            }
        }
    }

    // <summary>
    // Returns the proxy headers (if any) plus any custom headers for the given server URL.
    // </summary>
    private Header[] buildHeaders()
    {
        final ArrayList<Header> headers = Gateway.getProxyHeaders(this.gatewayUrl);

        addCustomHeaders(headers);

        return headers.toArray(new Header[headers.size()]);
    }

    private void notifyLogonStarting() {
        this.getCookieStore().addCookie("NSC_NAME", this.startUrl.getHost());
    }

    /**
     * A new AgeeLogon is built for each use. They all share the current connection, and each gets
     * freshly built headers.
     */
    private AgeeLogon createGatewayLogon() {
        return new AgeeLogon(this.connection, buildHeaders(), this.gatewayUrl, this.resourceProvider);
    }

    private void throwUnexpectedStatus(int statusCode) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", statusCode);
    }

    private String describeLogonContext()
    {
        final String connectionUrl = this.connection != null ? this.connection.getRequestUrl() : "<none>";
        return AuthUtils.format("During AGLegacyAuthImpl.authenticate to Gateway='%s'; current URL='%s'", startUrl, connectionUrl);
    }
}
