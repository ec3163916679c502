package com.pelvaro.client.Receiver.contracts;

/**
 * Boolean default value as an enum constant.
 */
public enum PreferencesContract$DefaultBoolean
    {
        /**
         * Default boolean true
         */
        True,
        /**
         * Default Boolean False
         */
        False
    }
