/*
 * Maps ICA download error codes from ErrorType to analytics launch results, each a fixed code
 * string and message. It adds three fixed results for the start, success and unmapped-error cases.
 * All results are built once in the companion's init block and then only read. Callers report a
 * failure by passing the integer error code to getErrorInfo, which looks it up in the map and
 * falls back to the unmapped-error result, so it never returns null.
 */
package analytics

import com.pelvaro.client.Receiver.config.ErrorType

/**
 * Has no instance state; all use goes through the companion object.
 */
class IcaDownloadErrors {
    companion object {
        /**
         * Keyed by ErrorType.getErrorCode() values, so lookups take the raw integer rather than
         * the ErrorType itself. The map is read-only and holds 30 entries, coded ERR_00001 to
         * ERR_00030, as long as no two ErrorType values share an error code.
         */
        private val errorInfoByType: Map<Int, LaunchResultInfo>;
        private val startInfo: LaunchResultInfo;
        private val successInfo: LaunchResultInfo;
        private val unknownErrorInfo: LaunchResultInfo;

        /**
         * Runs once, when the companion is first touched, so every getter sees fully built values.
         */
        init {
            // If two ErrorType constants return the same integer, mapOf keeps only the later pair,
            // and the earlier code string can no longer be returned.
            errorInfoByType = mapOf(
                ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00001", "Send ICA request type incorrect."),
                ErrorType.ERROR_SF_ICA_INVALID_REQUEST.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00002", "Default ICA Invalid Request."),
                ErrorType.ERROR_SF_ICA_STORE_NULL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00003", "Send ICA request store is null."),
                ErrorType.ERROR_SF_ICA_NO_STORE_URL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00004", "Send ICA request store url is null."),
                ErrorType.ERROR_SF_ICA_RESOURCE_NULL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00005", "Send ICA request with null resource parameter provide."),
                ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00006", "Send ICA request with resource parameter provided not a valid resource type."),
                ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00007", "Send ICA request with resource parameter provided with null ICA launch url."),
                ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00008", "Send ICA request with null auth manager parameters."),
                ErrorType.ERROR_SF_ICA_XML_BODY_NULL.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00009", "Send ICA request with null xml body."),
                ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00010", "Fail to create http entity from xml body."),
                ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00011", "Create send ICA request with authman exception."),
                ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00012", "Execute send ICA request with authman exception."),
                ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00013", "Check authman response with unexpected exception."),
                ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00014", "Copy inputStream from authman with exception."),
                ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00015", "Parse ICA document with exception."),
                ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00016", "Get ICA document as null without raise any exception."),
                ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00017", "Get ICA document without error but didn't get a success response."),
                ErrorType.ERROR_SF_ICA_RESOURCE_UNAVAILABLE_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00018", "resourceunavailable error in ICA file."),
                ErrorType.ERROR_SF_ICA_RESOURCE_REMOVED_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00019", "The resource to launch either does not exist, not enabled or not visible to user."),
                ErrorType.ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00020", "nomoreactivesessions error in ICA file."),
                ErrorType.ERROR_SF_ICA_NO_LICENSE_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00021", "The server does not have the required license to perform the requested activity."),
                ErrorType.ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00022", "No workstations are available for this request."),
                ErrorType.ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00023", "Server has refused connection to workstation."),
                ErrorType.ERROR_SF_ICA_MAINTENANCE_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00024", "The requested workstation is under maintenance and is unavailable for use."),
                ErrorType.ERROR_SF_ICA_RESOURCE_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00025", "resourceerror error in ICA file."),
                ErrorType.ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00026", "generalapplauncherror error in ICA file."),
                ErrorType.ERROR_SF_ICA_RETRY_UNKNOWN_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00027", "unknown error in ICA file."),
                ErrorType.ERROR_SF_ICA_RETRY_REBOOTING_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00028", "rebooting error in ICA file."),
                ErrorType.ERROR_SF_ICA_RETRY_RESUMING_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00029", "resuming error in ICA file."),
                ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR.getErrorCode() to LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00030", "error in ICA file, but not defined."),
            )

            // The start and success results are not in the map, so getErrorInfo can never return
            // them; callers get them through getStartInfo and getSuccessInfo.
            startInfo = LaunchResultInfo("CWA-ICADOWNLOAD_START", "ICA file downloaded start")
            successInfo = LaunchResultInfo("CWA-ICADOWNLOAD_SUCCESS", "ICA file downloaded successfully.")
            // ERR_00031 continues the numbering after the last mapped code and is used for any
            // integer that has no entry in errorInfoByType.
            unknownErrorInfo = LaunchResultInfo("CWA-ICADOWNLOAD_ERR_00031", "ICA file downloaded error, but error code not define.")
        }

        /**
         * Each call returns the same instance built in init, not a new copy.
         */
        public fun getStartInfo(): LaunchResultInfo {
            return startInfo
        }

        public fun getSuccessInfo(): LaunchResultInfo {
            return successInfo
        }

        public fun getUndefinedError(): LaunchResultInfo {
            return unknownErrorInfo
        }

        /**
         * Hands out the map itself, typed as a read-only Map.
         */
        public fun getErrorMap(): Map<Int, LaunchResultInfo> {
            return errorInfoByType
        }

        /**
         * Looks the integer up in the error map and returns the unmapped-error result when it is
         * absent. For example, the code of ERROR_SF_ICA_NO_LICENSE_ERROR yields
         * CWA-ICADOWNLOAD_ERR_00021, while any integer not in the map yields
         * CWA-ICADOWNLOAD_ERR_00031.
         */
        public fun getErrorInfo(infoErrorCode: Int): LaunchResultInfo {
            return getErrorMap().getOrDefault(infoErrorCode, getUndefinedError())
        }
    }
}
