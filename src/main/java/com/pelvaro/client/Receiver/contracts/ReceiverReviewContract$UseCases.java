package com.pelvaro.client.Receiver.contracts;

/**
 * Use cases of the review contract.
 */
public enum ReceiverReviewContract$UseCases
    {
        LOG_DOWNLOADER,
    }
