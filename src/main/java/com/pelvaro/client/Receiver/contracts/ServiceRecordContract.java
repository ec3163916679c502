package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the ServiceRecord screens, presenters and use cases.
 */
public interface ServiceRecordContract {
    /**
     * Use cases of the service record contract.
     */
    enum UseCases
        {
            /**
             * Parse service record and populate back-end db structures.
             */
            PARSE_SERVICE_RECORD_POPULATE_DB
        }
}
