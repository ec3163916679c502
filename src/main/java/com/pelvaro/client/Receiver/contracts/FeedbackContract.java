package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the Feedback screens, presenters and use cases.
 */
public interface FeedbackContract {
    /**
     * Use cases of the feedback contract.
     */
    enum UseCases
        {
            /**
             * Download Receiver logs
             */
            LOG_DOWNLOADER,
        }
}
