package com.pelvaro.client.Receiver.contracts;

/**
 * Launch source preference. Each fallback variant tries its first source, then the second.
 */
public enum PreferencesContract$LaunchPreferenceSetting{

        /**
         * Use the server launch preference.
         */
        LP_SERVER_PREFERENCE,

        /**
         * Use Lease Files, falling back to ICA files.
         */
        LP_LEASE_FALLBACK_TO_ICA,

        /**
         * Use Lease Files only.
         */
        LP_LEASE_ONLY,

        /**
         * Use ICA files, falling back to Lease Files.
         */
        LP_ICA_FALLBACK_TO_LEASE,

        /**
         * Use ICA files only.
         */
        LP_ICA_ONLY,

    }
