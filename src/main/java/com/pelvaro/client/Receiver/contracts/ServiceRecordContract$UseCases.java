package com.pelvaro.client.Receiver.contracts;

/**
 * Use cases of the service record contract.
 */
public enum ServiceRecordContract$UseCases
    {
        /**
         * Parse service record and populate back-end db structures.
         */
        PARSE_SERVICE_RECORD_POPULATE_DB
    }
