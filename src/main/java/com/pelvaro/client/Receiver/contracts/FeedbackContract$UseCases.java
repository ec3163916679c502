package com.pelvaro.client.Receiver.contracts;

/**
 * Use cases of the feedback contract.
 */
public enum FeedbackContract$UseCases
    {
        /**
         * Download Receiver logs
         */
        LOG_DOWNLOADER,
    }
