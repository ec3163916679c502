package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the Welcome screens, presenters and use cases.
 */
public interface WelcomeContract {
    /**
     * Use cases of the welcome contract.
     */
    enum UseCases {
            /**
             * Launch application demo.
             */
            LAUNCH_DEMO,
            /**
             * Launch session.
             */
            LAUNCH_SESSION,
        }
}
