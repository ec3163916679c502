package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the ReceiverReview screens, presenters and use cases.
 */
public interface ReceiverReviewContract {
    /**
     * Use cases of the review contract.
     */
    enum UseCases
        {
            LOG_DOWNLOADER,
        }
}
