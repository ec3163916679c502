package com.pelvaro.client.Receiver.contracts;

/**
 * Use cases of the welcome contract.
 */
public enum WelcomeContract$UseCases {
        /**
         * Launch application demo.
         */
        LAUNCH_DEMO,
        /**
         * Launch session.
         */
        LAUNCH_SESSION,
    }
