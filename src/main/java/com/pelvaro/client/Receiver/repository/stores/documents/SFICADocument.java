/*
 * Holds one response as a status fixed at construction, a result type and an error type parsed
 * from strings, and the ICA text. All three parsers lowercase their input and map anything they
 * don't recognize to a fallback. An unrecognized error name becomes ERROR_SF_ICA_UNKNOWN_ERROR, an
 * unrecognized result becomes ERROR, and an unrecognized status becomes FAILURE.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.config.ErrorType;

public class SFICADocument {

    private final StatusType statusType;
    private ResultType resultType;
    private ErrorType error;
    /**
     * Plain text from setIca, null until set; the constructor leaves result type and error null as
     * well.
     */
    private String ica;

    public SFICADocument(StatusType statusType) {
        this.statusType = statusType;
    }

    public ErrorType getError() {
        return error;
    }

    public String getIca() {
        return ica;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public StatusType getStatusType() {
        return statusType;
    }
    /**
     * Lowercases before matching, so "NotLicensed" and "notlicensed" both give
     * ERROR_SF_ICA_NO_LICENSE_ERROR; a null argument throws NullPointerException at toLowerCase.
     */
    public void setError(String error) {
        switch (error.toLowerCase()) {
            case "workstationinmaintenance":
                this.error = ErrorType.ERROR_SF_ICA_MAINTENANCE_ERROR;
                break;
            case "unavailabledesktop":
                this.error = ErrorType.ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR;
                break;
            case "resuming":
                this.error = ErrorType.ERROR_SF_ICA_RETRY_RESUMING_ERROR;
                break;
            case "generalapplauncherror":
                this.error = ErrorType.ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR;
                break;
            // The literal "unknown" maps to the retry error type, not to the default branch's
            // ERROR_SF_ICA_UNKNOWN_ERROR.
            case "unknown":
                this.error = ErrorType.ERROR_SF_ICA_RETRY_UNKNOWN_ERROR;
                break;
            case "resourceunavailable":
                this.error = ErrorType.ERROR_SF_ICA_RESOURCE_UNAVAILABLE_ERROR;
                break;
            case "rebooting":
                this.error = ErrorType.ERROR_SF_ICA_RETRY_REBOOTING_ERROR;
                break;
            case "nomoreactivesessions":
                this.error = ErrorType.ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR;
                break;
            case "appremoved":
                this.error = ErrorType.ERROR_SF_ICA_RESOURCE_REMOVED_ERROR;
                break;
            case "resourceerror":
                this.error = ErrorType.ERROR_SF_ICA_RESOURCE_ERROR;
                break;
            case "notlicensed":
                this.error = ErrorType.ERROR_SF_ICA_NO_LICENSE_ERROR;
                break;
            case "couldnotconnecttoworkstation":
                this.error = ErrorType.ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR;
                break;
            // Any name not listed above ends here.
            default:
                this.error = ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR;
                break;
        }
    }

    public void setIca(String ica) {
        this.ica = ica;
    }

    public void setResultType(String resultType) {
        this.resultType = ResultType.parse(resultType);
    }

    @Override
    public String toString() {
        return "SFICADocument{" +
                "\nmStatusType=" + statusType +
                ", mResultType=" + resultType +
                ", mError=" + error +
                ", mICA='" + ica + "\n\n" +
                '}' + "\n";
    }

    /**
     * Supplied to the constructor. parse maps text case-insensitively and turns anything
     * unrecognized into FAILURE: "Retry" gives RETRY, while "ok" gives FAILURE.
     */
    public enum StatusType {
        SUCCESS,
        RETRY,
        FAILURE
        ;

        public static StatusType parse(String type) {
            switch (type.toLowerCase()) {
                case "success":
                    return StatusType.SUCCESS;
                case "failure":
                    return StatusType.FAILURE;
                case "retry":
                    return StatusType.RETRY;
                default:
                    return StatusType.FAILURE;
            }
        }
    }

    /**
     * Parsed by setResultType; unrecognized text becomes ERROR, so "ICA" gives ICA while "launch"
     * gives ERROR.
     */
    public enum ResultType {
        ICA,
        RETRY,
        ERROR
        ;

        public static ResultType parse(String type) {
            switch (type.toLowerCase()) {
                case "ica":
                    return ResultType.ICA;
                case "error":
                    return ResultType.ERROR;
                case "retry":
                    return ResultType.RETRY;
                default:
                    return ResultType.ERROR;
            }
        }
    }
}
