package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.NetworkExceptionCauseAnalyser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base class for all exceptions thrown by AuthMan.
 */
public class AuthManException extends Exception {
    private static final long serialVersionUID = 3391274129624705067L;

    /**
     * Returns an AccessDeniedException built from the given parameters, for use by AuthMan only.
     * @param message a detailed message of what was attempted
     * @return the AuthManException
     */
    public static AuthManException accessDenied(String message) {
        // Every factory method logs its message when it builds the exception, so a failure is
        // traced even if the caller later swallows the exception.
        AuthUtils.logFormattedInfo("AuthManException.accessDenied: %s", message);
        return new AccessDeniedException(message);
    }

    /**
     * Returns an PrimaryAuthException with an AuthServiceError built from the given parameters,
     * for use by AuthMan only.
     * @param format string and arguments to build the error message
     * @return the AuthManException
     */
    public static AuthManException authServiceError(String format, Object... args) {
        String s = AuthUtils.format(format, args);
        AuthUtils.logFormattedInfo("AuthManException.authServiceError: %s", s);
        return new PrimaryAuthException(s);
    }

    /**
     * Returns an BadArgumentException built from the given parameters.
     * Used if an argument is missing or invalid.
     * @param message a detailed message of what was wrong
     * @return the AuthManException
     */
    public static BadArgumentException badArgument(String message) {
        AuthUtils.logFormattedInfo("AuthManException.illegalArgument: %s", message);
        return new BadArgumentException(message);
    }

    /**
     * Returns an CancelledByUserException built from the given parameters, for use by AuthMan only.
     * @param message a string describing the operation that was cancelled.
     * @return the AuthManException
     */
    public static CancelledByUserException cancelledByUser(String message) {
        AuthUtils.logFormattedInfo("AuthManException.cancelledByUser: %s", message);
        return new CancelledByUserException(message);
    }

    /**
     * Returns a new FormatException built from the given parameters, for use by AuthMan only.
     * @param format string and arguments to build the error message
     * @return the new AuthManException object
     */
    public static FormatException formatError(String format, Object... args) {
        // The cast makes the call pick the (Exception, String, Object...) overload instead of
        // calling this method again.
        return formatError((Exception) null, format, args);
    }

    /**
     * Returns a new FormatException built from the given parameters, for use by AuthMan only.
     * @param inner the cause of the exception
     * @param message string and arguments to build the error message
     * @return the new AuthManException object
     */
    public static FormatException formatError(Exception inner, String message) {
        // The inner exception may be null, in which case no cause is set.
        AuthUtils.logFormattedInfo("AuthManException.formatError: %s", message);
        FormatException ex = new FormatException(message);
        ex.setInnerException(inner);
        return ex;
    }

    /**
     * Returns a new FormatException built from the given parameters, for use by AuthMan only.
     * @param inner the cause of the exception
     * @param format string and arguments to build the error message
     * @return the new AuthManException object
     */
    public static FormatException formatError(Exception inner, String format, Object... args) {
        return formatError(inner, AuthUtils.format(format, args));
    }

    /**
     * Returns an PrimaryAuthException with an ErrorInfo including a GatewayVPNErrorCookie,
     * built from the given parameters, for use by AuthMan only. Used if the http response contains
     * a NSC_VPNERR cookie after performing gateway logon.
     * @param cookieValue the nature of the error
     * @return the AuthManException
     */
    public static AuthManException gatewayErrorFromVpnCookie(String cookieValue) {
        // String.format is used here rather than AuthUtils.format, and the cookie value is decoded
        // to a code for the message only. The raw value is kept in the exception for callers.
        String msg = String.format(
            "The gateway response contained an NSC_VPNERR cookie with value '%s' (%s)",
            cookieValue, PrimaryAuthException.VpnErrorCookieCode.fromCookieString(cookieValue));
        AuthUtils.logFormattedInfo("AuthManException.gatewayErrorFromVpnCookie: %s", msg);
        return new PrimaryAuthException(msg, PrimaryAuthException.ErrorCode.GatewayVPNErrorCookieCode, cookieValue);
    }

    /**
     * Returns a NetworkException built from the given parameters, for use by AuthMan only.
     * Used if an HTTP proxy reported an error.
     * @param request the request that failed
     * @param status the status code returned by the proxy.
     * @return the AuthManException
     */
    public static AuthManException httpProxyError(HttpUriRequest request, int status) {
        String msg = AuthUtils.format("An HTTP proxy reported error %s while accessing '%s'",
                status, request.getURI());
        AuthUtils.logFormattedInfo("AuthManException.httpProxyError: %s", msg);
        // The "IOException: " prefix makes proxy failures look like the other I/O network errors
        // in logs.
        return new NetworkException("IOException: " + msg);
    }

    /**
     * Returns a new InteractionNotAllowedException object for use by AuthMan only.
     */
    public static AuthManException interactionNotAllowed() {
        String msg = "User interaction was required, but the request flags disallowed logon";
        AuthUtils.logFormattedInfo("AuthManException.interactionNotAllowed: %s", msg);
        return new InteractionNotAllowedException(msg);
    }

    /**
     * Returns an PrimaryAuthException with error information built from the given parameters, for
     * use by AuthMan only. Used if logon was required, but the request flags disallowed logon.
     * @return the AuthManException
     */
    public static AuthManException logonNotAllowed() {
        String msg = "A logon was required, but the request flags disallowed logon";
        AuthUtils.logFormattedInfo("AuthManException.logonNotAllowed: %s", msg);
        return new PrimaryAuthException(msg);
    }

    /**
     * Returns an ProtocolException built from the given parameters, for use by AuthMan only.
     * Used if the maximum number of authentication loops was exceeded.
     * @return the AuthManException
     */
    public static AuthManException maxAuthLoopAttemptsExceeded() {
        return protocolError("The maximum allowed attempts using the authentication loop has been exceeded");
    }

    /**
     * Returns a NetworkException with the specified message and detail.
     * Should be used only internally.
     * @param inner the GetEntity exception causing the failure
     * @param message a message to set as the Info detail for the error
     * @return a NetworkException caused by the given exception.
     */
    public static AuthManException networkEntityReadError(Exception inner, String message) {
        AuthUtils.logFormattedInfo("AuthManException.networkEntityReadError caught exception: %s", message);
        NetworkException net = new NetworkException("NetworkException: " + message);
        net.setInnerException(inner);
        return net;
    }

    /**
     * Analyses the given exception to try to determine the cause of the failure and
     * return a specific exception.
     * Should be used only internally.
     * @param inner an exception received from the TCP or HTTP layer
     * @param isProxyRequest set to true for requests through the HTTP proxy.
     * @param message a message to set as the Info detail for the error
     * @return an AuthManException that is more precise if possible.
     * @throws NullPointerException if inner is null.
     */
    public static AuthManException networkIOError(
            Exception inner, boolean isProxyRequest, String message) {
        // Throwing here makes a missing cause fail at once instead of inside the analyser.
        if (inner == null) {
            throw new NullPointerException("AuthManException.networkIOError given null exception.");
        }
        AuthManException rv;
        NetworkExceptionCauseAnalyser.CauseAnalysis analysis
                = NetworkExceptionCauseAnalyser.analyse(inner, isProxyRequest);
        String fullMsg = analysis.getMessage();
        // Each known cause becomes a specific subclass that keeps the original exception as its
        // cause, so callers can catch it by type.
        switch (analysis.getFailureCause()) {
            case NetworkFailure:
                rv = new NetworkException(fullMsg, inner);
                break;
            case ServerCertificateRejected:
                // Server cert was rejected
                ServerCertificateException e = new ServerCertificateException(
                        fullMsg, inner, analysis.getServerCertificateSslException());
                rv = e;
                break;
            case ClientCertificateExpired:
                // Client cert expired
                ClientCertificateException e2 = new ClientCertificateException(
                        fullMsg, inner, analysis.getSslException());
                rv = e2;
                break;
            case SSLFailure:
                SSLFailureException e3 = new SSLFailureException(
                        fullMsg, inner, analysis.getSslException());
                rv = e3;
                break;
            // A failure cause with no case above becomes a SystemException with no cause attached.
            // Add a case whenever the analyser gains a new failure cause.
            default:
                AuthUtils.logFormattedInfo("###### Unhandled NetworkFailureCause case! #####");
                SystemException se = new SystemException("Unhandled NetworkFailureCause case "
                        + analysis.getFailureCause().toString());
                rv = se;
                break;
        }
        // The caller's message is added as extra info instead of replacing the analyser's message,
        // so both show in getInfo.
        rv.addInfo(message);
        return rv;
    }

    /**
     * Returns an NetworkException for the given exception.
     * @param exception the exception that caused this failure
     * @param message a string describing the operation that failed
     * @return the AuthManException
     */
    public static NetworkException noConnectivity(Exception exception, String message) {
        AuthUtils.logFormattedInfo("AuthManException.noConnectivity: %s", message);
        NetworkException exOut = new NetworkException(message);
        exOut.setInnerException(exception);
        return exOut;
    }

    /**
     * Returns an NoKeyManagerException built from the given parameters, for use by AuthMan only.
     * Used when certificate auth to the gateway failed for lack of a KeyManager.
     * @return the AuthManException
     */
    public static AuthManException noKeyManagerForCertificateAuth() {
        String msg = "Certificate auth to gateway failed.";
        AuthUtils.logFormattedInfo("AuthManException.noKeyManagerForCertificateAuth: %s", msg);
        return new NoKeyManagerException(msg);
    }

    /**
     * Returns an PrimaryAuthException built from the given parameters, for use by AuthMan only.
     * Used if none of the authentication methods supplied by the Primary Authentication Service were
     * both supported and allowed.
     * @return the AuthManException
     */
    public static AuthManException noSuitableLogonProtocol() {
        String msg = "None of the logon protocols offered by the Authentication Service were both supported and allowed";
        AuthUtils.logFormattedInfo("AuthManException.noSuitableLogonProtocol: %s", msg);
        return new PrimaryAuthException(msg);
    }

    /**
     * Built and return an OperationAbortedException with the default detail string.
     */
    public static AuthManException operationAborted() {
        // Calls the String overload defined further down.
        return operationAborted("The operation was cancelled programatically");
    }

    /**
     * Returns an PrimaryAuthException with an OutOfLicenses ErrorInfo built for use by AuthMan only.
     * @return the AuthManException
     */
    public static AuthManException outOfLicenses() {
        String msg = "The server is out of licenses";
        AuthUtils.logFormattedInfo("AuthManException.primaryAuthError: %s", msg);
        return new PrimaryAuthException(msg, PrimaryAuthException.ErrorCode.GatewayOutOfLicenses);
    }

    /**
     * Returns an PrimaryAuthException built from the given parameters, for use by AuthMan only.
     * Used if errors were encountered during Primary Authentication.
     * @param errorCode the nature of the error
     * @return the AuthManException
     */
    public static AuthManException primaryAuthError(PrimaryAuthException.ErrorCode errorCode) {
        String msg = AuthUtils.format("Primary authentication error: %s", errorCode);
        AuthUtils.logFormattedInfo("AuthManException.primaryAuthError: %s", msg);
        return new PrimaryAuthException(msg, errorCode);
    }

    /**
     * Returns an ProtocolException built from the given parameters, for use by AuthMan only.
     * @param format string and arguments to build the message
     * @return the AuthManException
     */
    public static AuthManException protocolError(String format, Object... args) {
        return protocolError(AuthUtils.format(format, args));
    }

    /**
     * Returns an SessionExpiredException built from the given parameter, for use by AuthMan only.
     * Used when resources cannot be accessed because the user's session has expired.
     * @param message the nature of the error
     * @return the AuthManException
     */
    public static SessionExpiredException sessionExpired(String message) {
        // The log tag says cancelledByUser, although the exception built is a
        // SessionExpiredException.
        AuthUtils.logFormattedInfo("AuthManException.cancelledByUser: %s", message);
        return new SessionExpiredException(message);
    }

    /**
     * Returns an SystemException built from the given parameters, for use by AuthMan only.
     * @param message an informative string about the error
     * @return the AuthManException
     */
    public static SystemException systemError(String message) {
        // The null cause is ignored by setInnerException. With a single argument, this exact
        // overload is chosen over the varargs one.
        return systemError(null, message);
    }

    /**
     * Returns an TemporaryFailureException built from the given parameters, for use by AuthMan only.
     * @param message the nature of the error
     * @return the AuthManException
     */
    public static TemporaryFailureException temporaryFailure(String message) {
        AuthUtils.logFormattedInfo("AuthManException.temporaryFailure: %s", message);
        // The message is logged as given, without formatting.
        return 	new TemporaryFailureException(message);
    }

    protected AuthManException(String message) {
        super(message);
    }

    /**
     * Constructs an exception object with the given detail string and cause.
     * @param message an informative string about the error.
     * @param cause the exception that caused the error
     */
    protected AuthManException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Adds information to the exception. This can be useful when an exception
     * is caught and rethrown; the client logs the final exception, and by adding
     * extra information the client can differentiate codepaths for debugging purposes.
     * @param info a informative string about where in the code this exception was thrown.
     */
    public void addInfo(String info) {
        // Info lines are kept in the order they are added and are never removed; duplicates are
        // kept.
        m_additionalInfo.add(info);
    }

    /**
     * Constructs a string containing all the information attached to the exception so far.
     * Used for logging etc.
     * @return the complete information string
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getMessage());
        // With no extra info this is just the message. Otherwise each entry follows on its own
        // indented line, for example "msg\n    Extra info:\n        a".
        if (m_additionalInfo.size() > 0) {
            sb.append("\n    Extra info:");
            for (String info : m_additionalInfo) {
                sb.append("\n        ");
                sb.append(info);
            }
        }
        return sb.toString();
    }

    /**
     * Sets this exception's inner exception.
     * @param inner the new inner exception; ignored if null.
     */
    void setInnerException(Throwable inner) {
        // initCause can be called only once, and not at all after a cause was set through a
        // constructor; a second call throws IllegalStateException.
        if (inner != null) {
            initCause(inner);
        }
    }

    /**
     * Returns a string with all the info from the exception plus stack trace, suitable for
     * logging and debugging purposes.
     *
     * @return the string representation
     * @see StackTraceElement#toString
     */
    public String toVerboseString() {
        StringWriter out = new StringWriter();
        printStackTrace(new PrintWriter(out));
        String stack = out.toString();
        // Indent stack for nicer looking output (relies on one indentation layer used for formatting)
        stack = stack.replace("\n\t", "\n        ");
        return AuthUtils.format(
                "%s\n"
                        + "    Stack:\n"
                        + "        %s",
                getInfo(),
                stack);
    }

    /**
     * Creates an OperationAbortedException with a custom detail string.
     */
    public static AuthManException operationAborted(String message) {
        AuthUtils.logFormattedInfo("AuthManException.operationAborted");
        return new OperationAbortedException(message);
    }

    /**
     * Returns an SystemException built from the given parameters, for use by AuthMan only.
     * @param template string and arguments to build the error message
     * @return the AuthManException
     */
    public static SystemException systemError(String template, Object... args) {
        // The template is formatted first, then passed to the (Throwable, String) overload with no
        // cause.
        return systemError(null, AuthUtils.format(template, args));
    }

    /**
     * Adds information to the exception. This can be useful when an exception
     * is caught and rethrown; the client logs the final exception, and by adding
     * extra information the client can differentiate codepaths for debugging purposes.
     * @param template a template for an informative string about where in the code this
     *     exception was thrown.
     * @param args parameters for the info message
     */
    public void addInfo(String template, Object... args) {
        addInfo(AuthUtils.format(template, args));
    }

    /**
     * Returns an ProtocolException built from the given parameters, for use by AuthMan only.
     * @param message some info about the error
     * @return the AuthManException
     */
    public static AuthManException protocolError(String message) {
        AuthUtils.logFormattedInfo("AuthManException.protocolError: %s", message);
        return new ProtocolException(message);
    }

    /**
     * Returns an SystemException built from the given parameters, for use by AuthMan only.
     * @param ex the exception causing this exception, if any
     * @param message an informative string about the error
     * @return the AuthManException
     */
    public static SystemException systemError(Throwable ex, String message) {
        SystemException exOut = new SystemException(message);
        exOut.setInnerException(ex);
        // The full verbose string, with its stack trace, is logged each time a SystemException is
        // built.
        AuthUtils.logFormattedInfo("AuthManException.systemError: %s", exOut.toVerboseString());
        return exOut;
    }

    /**
     * Returns an NetworkException for a custom message.
     * @param message a string describing the operation that failed
     * @return the AuthManException
     */
    public static NetworkException noConnectivity(String message) {
        AuthUtils.logFormattedInfo("AuthManException.noConnectivity: %s", message);
        return new NetworkException(message);
    }

    /**
     * Not final, but it is assigned only here at construction.
     */
    private List<String> m_additionalInfo = new ArrayList<String>();
}
