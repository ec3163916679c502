/*
 * Turns ErrorType values into user-facing error messages and shows them in a dialog built on
 * BaseDialog, using the context and resources fields that BaseDialog supplies. Callers normally
 * use showError, whose switch picks a string resource for each type and passes it to
 * showErrorResource. That method formats the resource with err.getErrorCode() and hands the text
 * to showMessage, which sets the message, adds an OK button and calls show(true). Some types skip
 * that route: smart card types show a plain string, cancellation types show nothing, and any type
 * with no case goes to showUnknownError. The titled methods set the message, title and buttons
 * themselves before calling show.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ReceiverHelper;

/**
 *  Error dialog.
 */
public class ErrorDialog extends BaseDialog
{
    
    /**
     *  Error dialog ctor.
     * 
     *  @param  ctxt                    current context.
     *  @param  layout_inflater         layout inflater used to expand xml resources.
     */
    public ErrorDialog(Context ctxt, LayoutInflater layout_inflater)
    {
        super(ctxt, layout_inflater);
        // The constructor sets the ERROR string as the default title; only the three titled
        // methods replace it through setTitle, so every other path shows under this title.
        setTitle(R.string.ERROR);
    }
    
    /**
     *  Shows an unknown error code.
     * 
     *  @param  err                     error code.
     */
    private void showUnknownError(ErrorType err)
    {
        // Only this path logs anything, and it logs the whole ErrorType, not just its code, so a
        // type that reaches the default branch can be identified in the log.
        AppLog.info("ErrDialog", "Showing Error:"+err);
        // ERROR_BASE_DEFAULT is used as a format string, and the error code fills its placeholder;
        // this path reads resources through context.getResources() rather than the resources field
        // used elsewhere. String.format throws if the placeholder's conversion does not fit the
        // type that getErrorCode returns.
        setMessage(String.format(context.getResources().getString(R.string.ERROR_BASE_DEFAULT), err.getErrorCode()));
        setPositiveButton(resources.getString(android.R.string.ok));
        show(true);
    }

    /** 
     * Shows and error with the associated message.
     * 
     *  @param  msg     message.
     */
    protected void showMessage(String msg) {
        // Shared end point for showErrorResource and the smart card cases: it sets the message,
        // then adds the OK button, and only then shows, so the dialog is complete before it
        // appears. The title is left as it was.
        setMessage(msg);
        setPositiveButton(resources.getString(android.R.string.ok));
        show(true);        
    }
    
    /**
     * Shows an error message.
     *  
     * @param title         dialog title
     * @param msg           message.
     */
    public void showTitledMessage(String title, String msg)
    {
        setMessage(msg);
        // Replaces the default ERROR title set in the constructor; message and title are both set
        // before show, so their order between themselves does not matter.
        setTitle(title);
        setPositiveButton(resources.getString(android.R.string.ok));
        show(true);
    }
    
    /**
     *  Shows the error identified by the associated error code.
     * 
     *  @param err      error code
    */
    public void showError(ErrorType err)
    {
        // Every call ends in at most one dialog: each case ends with break, so no case falls into
        // the next one's dialog. Switching on a null err throws NullPointerException before any
        // case runs.
        switch(err)
        {
            // Both store-detection failures share one message; the numeric code formatted into it
            // is the only thing that tells the user which one happened.
            case ERROR_STORE_DETECTION_FAILED:
            case ERROR_STORE_DETECTION_FAILED_WITH_NONE:
                showErrorResource(R.string.ERROR_STORE_DETECTION_FAILED, err);
                break;
                
            // Internal failures during demo registration, plus an invalid store response, all
            // collapse into the generic unexpected-error text, again told apart only by the code.
            case ERROR_DEMO_REGISTER_RESPONSE_COPY_EXCEPTION:
            case ERROR_DEMO_REGISTER_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_DEMO_REGISTER_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_DEMO_REGISTER_APPLICATION_ERROR_OCCURRED:
            case ERROR_DEMO_REGISTER_EXCEPTION_THROWN:
            case ERROR_MSTORE_INVALID_RESPONSE:
                showErrorResource(R.string.ERROR_UNEXPECTED, err);
                break;
                
            // Cases where the server replied but the reply was not usable get the
            // server-unexpected text rather than the generic one above.
            case ERROR_DEMO_REGISTER_INVALID_REGISTRATION_RESPONSE:
            case ERROR_DEMO_REGISTER_RESPONSE_UNEXPECTED:
            case ERROR_MSTORE_INVALID_RESPONSE_RESULT:
            case ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE:
                showErrorResource(R.string.ERROR_SERVER_UNEXPECTED, err);
                break;
                
            // Each missing registration field, and the registration timeout and invalid request
            // below, has its own resource, so the user is told which input or step failed.
            case ERROR_DEMO_REGISTER_FIRST_NAME_NULL:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_FIRST_NAME_NULL, err);
                break;
                
            case ERROR_DEMO_REGISTER_LAST_NAME_NULL:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_LAST_NAME_NULL, err);
                break;

            case ERROR_DEMO_REGISTER_ID_GENERATION_EXCEPTION:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_ID_GENERATION_EXCEPTION, err);
                break;

            case ERROR_DEMO_REGISTER_EMAIL_NULL:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_EMAIL_NULL, err);
                break;

            case ERROR_DEMO_REGISTER_TIMEOUT_OCCURRED:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_TIMEOUT_OCCURRED, err);
                break;

            case ERROR_DEMO_REGISTER_INVALID_REQUEST:
                showErrorResource(R.string.ERROR_DEMO_REGISTER_INVALID_REQUEST, err);
                break;
                
            case ERROR_MSTORE_STORE_ALREADY_IN_USE:
                showErrorResource(R.string.ERROR_MSTORE_STORE_ALREADY_IN_USE, err);
                break;
              
            case ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE:
                showErrorResource(R.string.ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE, err);
                break;
                
            // A failed DNS lookup is reported with the cannot-detect-account-address text, not a
            // network-level message.
            case ERROR_DETECTION_DNS_LOOKUP_FAILED:
                showErrorResource(R.string.ERROR_DETECTION_CANNOT_DETECT_ACCOUNT_ADDRESS, err);
                break;
                
            case ERROR_DETECTION_MALFORMED_URL:
                showErrorResource(R.string.ERROR_DETECTION_MALFORMED_URL, err);
                break;
            // Server detection and missing network each get their own detection resource;
            // ERROR_NO_NETWORK uses the detection-specific no-network string.
            case ERROR_DETECTION_CANNOT_DETECT_SERVER:
                showErrorResource(R.string.ERROR_DETECTION_CANNOT_DETECT_SERVER, err);
                break;
            case ERROR_NO_NETWORK:
                showErrorResource(R.string.ERROR_DETECTION_NO_NETWORK, err);
                break;


            // User cancellations and the CFACTORY timeout show no dialog and log nothing; by
            // contrast, ERROR_DEMO_REGISTER_TIMEOUT_OCCURRED above does show one.
            case ERROR_MSTORE_STORE_SELECTION_USER_CANCELLED:
            case ERROR_AUTHMAN_CANCELLED_BY_USER:
            case ERROR_CFACTORY_USER_CANCELLED:
            case ERROR_CFACTORY_TIMEOUT_ERROR:
                break;
                
            // A store configuration with no store id gets its own message.
            case ERROR_STORE_CONFIG_NO_STORE_ID:
                showErrorResource(R.string.ERROR_STORE_CONFIG_NO_STORE_ID, err);
                break;
                
            case ERROR_LOG_DOWNLOAD_FAILED:
                showErrorResource(R.string.ERROR_LOG_DOWNLOAD_FAILED, err);
                break;

            // From here on, the document failures are grouped by kind of failure, not by document:
            // accounts, discovery, endpoint, SF resource and PNA resource each map to one shared
            // text per kind, with the code telling them apart.
            case ERROR_ACCOUNTS_DOCUMENT_INVALID_REQUEST:
            case ERROR_DISCOVERY_DOCUMENT_INVALID_REQUEST:
            case ERROR_ENDPOINT_DOCUMENT_INVALID_REQUEST:
            case ERROR_SF_RESOURCE_DOCUMENT_INVALID_REQUEST:
            case ERROR_PNA_RESOURCE_DOCUMENT_INVALID_REQUEST:
                showErrorResource(R.string.ERROR_DOCUMENT_INVALID_REQUEST, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_STORE_NULL:
            case ERROR_DISCOVERY_DOCUMENT_STORE_NULL:
            case ERROR_ENDPOINT_DOCUMENT_STORE_NULL:
            case ERROR_SF_RESOURCE_DOCUMENT_STORE_NULL:
            case ERROR_PNA_RESOURCE_DOCUMENT_STORE_NULL:
            // The PNA resource-unavailable response is grouped with the store-null document errors
            // and shares their message.
            case ERROR_PNA_RESPONSE_RESOURCE_UNAVAILABLE:
                showErrorResource(R.string.ERROR_DOCUMENT_STORE_NULL, err);
                break;

            case ERROR_DISCOVERY_DOCUMENT_NO_STORE_URL:
            case ERROR_ENDPOINT_DOCUMENT_NO_STORE_URL:
            case ERROR_SF_RESOURCE_DOCUMENT_NO_STORE_URL:
            case ERROR_PNA_RESOURCE_DOCUMENT_NO_STORE_URL:
                showErrorResource(R.string.ERROR_DOCUMENT_NO_STORE_URL, err);
                break;

            case ERROR_DISCOVERY_DOCUMENT_URI_NULL:
            case ERROR_ENDPOINT_DOCUMENT_URI_NULL:
            case ERROR_SF_RESOURCE_DOCUMENT_URI_NULL:
            case ERROR_PNA_RESOURCE_DOCUMENT_URI_NULL:
                showErrorResource(R.string.ERROR_DOCUMENT_URI_NULL, err);
                break;

            // The download groups follow the same pattern for SF image, SF ICA and PNA ICA
            // requests, each failure kind sharing one download resource.
            case ERROR_SF_IMAGE_INVALID_REQUEST:
            case ERROR_SF_ICA_INVALID_REQUEST:
            case ERROR_PNA_ICA_INVALID_REQUEST:
                showErrorResource(R.string.ERROR_DOWNLOAD_INVALID_REQUEST, err);
                break;

            case ERROR_SF_IMAGE_STORE_NULL:
            case ERROR_SF_ICA_STORE_NULL:
            case ERROR_PNA_ICA_STORE_NULL:
                showErrorResource(R.string.ERROR_DOWNLOAD_STORE_NULL, err);
                break;

            case ERROR_SF_IMAGE_NO_STORE_URL:
            case ERROR_SF_ICA_NO_STORE_URL:
            case ERROR_PNA_ICA_NO_STORE_URL:
                showErrorResource(R.string.ERROR_DOWNLOAD_NO_STORE_URL, err);
                break;

            case ERROR_SF_IMAGE_RESOURCES_NULL_OR_EMPTY:
            case ERROR_SF_ICA_RESOURCE_NULL:
            case ERROR_PNA_ICA_RESOURCE_NULL:
                showErrorResource(R.string.ERROR_DOWNLOAD_RESOURCES_NULL_OR_EMPTY, err);
                break;

            case ERROR_SF_IMAGE_AM_PARAMS_NULL:
            case ERROR_SF_ICA_AM_PARAMS_NULL:
            case ERROR_PNA_ICA_AM_PARAMS_NULL:
                showErrorResource(R.string.ERROR_DOWNLOAD_AM_PARAMS_NULL, err);
                break;

            // A null file URI uses the FTA_File_URI_NULL resource, the only file-transfer message
            // in this switch.
            case ERROR_FILE_URI_NULL:
                showErrorResource(R.string.FTA_File_URI_NULL, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_DISCOVERY_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_SF_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_PNA_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
                showErrorResource(R.string.ERROR_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, err);
                break;

            case ERROR_SF_IMAGE_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_PNA_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION:
                showErrorResource(R.string.ERROR_DOWNLOAD_CREATE_REQUEST_AUTHMAN_EXCEPTION, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_DISCOVERY_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_SF_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_PNA_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
                showErrorResource(R.string.ERROR_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION, err);
                break;

            case ERROR_SF_IMAGE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case ERROR_PNA_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
                showErrorResource(R.string.ERROR_DOWNLOAD_EXECUTE_REQUEST_AUTHMAN_EXCEPTION, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED:
            case ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED:
            case ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED:
            case ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED:
                showErrorResource(R.string.ERROR_DOCUMENT_RESPONSE_UNEXPECTED, err);
                break;

            case ERROR_SF_IMAGE_RESPONSE_UNEXPECTED:
            case ERROR_SF_ICA_RESPONSE_UNEXPECTED:
            case ERROR_PNA_ICA_RESPONSE_UNEXPECTED:
                showErrorResource(R.string.ERROR_DOWNLOAD_RESPONSE_COPY_EXCEPTION, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_RESPONSE_COPY_EXCEPTION:
            case ERROR_DISCOVERY_DOCUMENT_RESPONSE_COPY_EXCEPTION:
            case ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION:
            case ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION:
            case ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION:
                showErrorResource(R.string.ERROR_DOCUMENT_RESPONSE_COPY_EXCEPTION, err);
                break;

            case ERROR_SF_IMAGE_RESPONSE_COPY_EXCEPTION:
            case ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION:
            case ERROR_PNA_ICA_RESPONSE_COPY_EXCEPTION:
                showErrorResource(R.string.ERROR_DOWNLOAD_SERVICE_RETURN_NULL_WITHOUT_ERROR, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
            case ERROR_DISCOVERY_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
            case ERROR_ENDPOINT_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
            case ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
                showErrorResource(R.string.ERROR_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
            case ERROR_DISCOVERY_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
            case ERROR_ENDPOINT_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
            case ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
            case ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
            case ERROR_SF_TOKEN_VALIDATE_XML_PARSER_INSTANTIATION_EXCEPTION:
                showErrorResource(R.string.ERROR_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, err);
                break;

            case ERROR_ACCOUNTS_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
            case ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
            case ERROR_ENDPOINT_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
            case ERROR_PNA_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
                showErrorResource(R.string.ERROR_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR, err);
                break;

            case ERROR_SF_IMAGE_SERVICE_RETURN_NULL_WITHOUT_ERROR:
            case ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR:
            case ERROR_PNA_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR:
                showErrorResource(R.string.ERROR_DOWNLOAD_RESPONSE_UNEXPECTED, err);
                break;

            // An empty reply from the preferred-store dialog is shown as there being no advertised
            // accounts.
            case ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY:
                showErrorResource(R.string.ERROR_NO_ADVERTIZED_ACCOUNTS, err);
                break;

            // The three store-selection and preferred-store type problems each map to their own
            // resource of the same name.
            case ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE:
                showErrorResource(R.string.ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE, err);
                break;

            case ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN:
                showErrorResource(R.string.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, err);
                break;

            case ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT:
                showErrorResource(R.string.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, err);
                break;

            // Each session-launch failure from the SF ICA path has its own message, including the
            // retry variants, so the user sees the specific launch failure.
            case ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_NO_MORE_ACTIVE_SESSION_ERROR, err);
                break;
            case ERROR_SF_ICA_NO_LICENSE_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_NO_LICENSE_ERROR, err);
                break;
            case ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_NO_DESKTOP_AVAILABLE_ERROR, err);
                break;
            case ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR:
                showErrorResource(R.string.ERROR_SESSION_CANNOT_CONNECT_TO_WORKSTATION_ERROR, err);
                break;
            case ERROR_SF_ICA_MAINTENANCE_ERROR:
                showErrorResource(R.string.ERROR_SESSION_MAINTENANCE_ERROR, err);
                break;
            case ERROR_SF_ICA_RESOURCE_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_RESOURCE_ERROR, err);
                break;
            case ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_GENERAL_APP_LAUNCH_ERROR, err);
                break;
            case ERROR_SF_ICA_RETRY_UNKNOWN_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_RETRY_UNKNOWN_ERROR, err);
                break;
            case ERROR_SF_ICA_RETRY_REBOOTING_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_RETRY_REBOOTING_ERROR, err);
                break;
            case ERROR_SF_ICA_RETRY_RESUMING_ERROR:
                showErrorResource(R.string.ERROR_SESSION_LAUNCH_RETRY_RESUMING_ERROR, err);
                break;

            // An invalid launch-session result has its own resource, apart from the ICA launch
            // errors above.
            case ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT:
                showErrorResource(R.string.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, err);
                break;
            
            case ERROR_AUTHMAN_NETWORK_EXCEPTION:
                showErrorResource(R.string.ERROR_DETECTION_MALFORMED_URL, err);
                break;
                
            // Access denied and protocol errors from AUTHMAN each get a dedicated resource.
            case ERROR_AUTHMAN_ACCESS_DENIED:
                showErrorResource(R.string.ERROR_AUTHMAN_ACCESS_DENIED, err);
                break;
                
            case ERROR_AUTHMAN_PROTOCOL_EXCEPTION:
                showErrorResource(R.string.ERROR_AUTHMAN_PROTOCOL_EXCEPTION, err);
                break;
                
            // Smart card cases call showMessage directly, so their text is a plain resource string
            // with no error code formatted in.
            case SMARTCARD_COULD_NOT_BE_DETECTED:
                showMessage(resources.getString(R.string.smart_card_not_detected));
                break;
                
            case SMARTCARD_DISABLED:
                showMessage(resources.getString(R.string.smart_card_disabled));
                break;
                
            case SMARTCARD_DISABLE_FROM_EDIT_STORE:
                // The disabled message and the edit-store hint are joined with one space into a
                // single message.
                showMessage(resources.getString(R.string.smart_card_disabled) + " " + resources.getString(R.string.smart_card_disable_from_edit_store));
                break;
                
            case ERROR_SMARTCARD_EJECTED:
                showMessage( resources.getString(R.string.smart_card_ejected));
                break;
                
            case ERROR_AUTHMAN_SESSION_EXPIRED:
                // Session cookies are cleared before the dialog is built, so the clearing does not
                // depend on what the user does with the dialog.
                ReceiverHelper.PlatformHelper.clearSessionCookies();
                showErrorResource(R.string.ERROR_AUTHMAN_SESSION_EXPIRED, err);
                break;

            // Failed auto-configuration has its own resource.
            case ERROR_AUTO_CONFIGURATION_FAILED:
                showErrorResource(R.string.ERROR_AUTO_CONFIGURATION_FAILED, err);
                break;
                
            // Every SaaS app launch failure, whether request setup, execution or response
            // handling, shows the same cannot-be-launched message; only the formatted code tells
            // them apart.
            case GET_SAAS_APP_STORE_NULL:
            case GET_SAAS_APP_STORE_NO_STORE_URL:
            case GET_SAAS_APP_STORE_INVALID_REQUEST:
            case GET_SAAS_APP_PARAMS_NULL:
            case GET_SAAS_APP_ACCESS_TOKEN_URI_NULL:
            case GET_SAAS_APP_CREATE_REQUEST_AUTHMAN_EXCEPTION:
            case GET_SAAS_APP_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
            case GET_SAAS_APP_RESPONSE_UNEXPECTED:
            case GET_SAAS_APP_RESPONSE_COPY_EXCEPTION:
            case GET_SAAS_APP_REQUEST_TYPE_INCORRECT:
            case GET_SAAS_APP_RESPONSE_TYPE_INCORRECT:
                showErrorResource(R.string.ERROR_SAAS_APP_CANNOT_BE_LAUNCHED, err);
                break;
                
            // PNA auth response errors and gateway detection exceptions each have their own
            // resource.
            case ERROR_LOADER_PNA_AUTH_RESPONSE_ERROR:
                showErrorResource(R.string.ERROR_LOADER_PNA_AUTH_RESPONSE_ERROR, err);
                break;
                
            case ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION:
                showErrorResource(R.string.ERROR_GATEWAY_DETECTION_EXCEPTION, err);
                break;
             
            // A missing service record file is shown with the cannot-read text for that file.
            case SERVICE_RECORD_FILE_NOT_FOUND :
                  showErrorResource(R.string.Service_Record_File_Cannot_Read, err);
                  break;
                  
            case ERROR_POLICY_SIGNING_VALIDATION_FAILED:
                // Policy signing failure replaces the title and shows fixed policy-expiry text
                // through showTitledMessageWithOk, with no error code in it; the strings come from
                // getContext() rather than the resources field.
                showTitledMessageWithOk(getContext().getString(R.string.policy_expiry_title), getContext().getString(R.string.policy_expiry_msg));
                break;
                
            default:
                // Any ErrorType without its own case lands here and gets the generic text with its
                // code, so new types still produce a dialog.
                showUnknownError(err);
                break;
        }
    }
    
    /**
     * Shows a titled message without a positive button.
     *
     * @param title         dialog title
     * @param msg           message.
     */
    public void showTitledMessageWithoutOk(
            String title,
            String msg)
    {
        // No positive button is set here, unlike the other show paths; title and message are set
        // before show.
        setTitle(title);
        setMessage(msg);
        show(true);
    }
    /**
     * Shows an error message using the specified resource.
     * 
     * @param id
     *            string resource identifier.
     * @param err
     *            error code.
     */
    protected void showErrorResource(int id, ErrorType err) {
        // The resource text is the format and the error code is its only argument. For example, a
        // format "Cannot connect (%s)" with a code of 1203 becomes "Cannot connect (1203)". A
        // resource without a placeholder just drops the code, since String.format ignores extra
        // arguments.
        showMessage(String.format(resources.getString(id), err.getErrorCode()));
    }

    /**
     * Shows a titled message with an OK button.
     * @param title         dialog title
     * @param msg           message.
     */
    public void showTitledMessageWithOk(
            String title,
            String msg) 
    {
        setTitle(title);
        setMessage(msg);
        // This passes the android.R.string.ok id straight to setPositiveButton, while the other
        // paths first resolve it to text with resources.getString.
        setPositiveButton(android.R.string.ok);
        show(true);
    }
}
