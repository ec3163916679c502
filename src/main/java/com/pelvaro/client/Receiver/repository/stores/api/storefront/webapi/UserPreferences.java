package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.google.gson.annotations.SerializedName;

/**
 * The user's preferences that the store's web UI hands over (setUserPreferences), as JSON.
 */
public class UserPreferences {

    @SerializedName("dataFormats")
    private DataFormats dataFormats;

    public DataFormats getDataFormats() {
        return dataFormats;
    }

    /** How the user's dates, times and numbers are written. */
    public static class DataFormats {
        @SerializedName("dateFormat")
        private String dateFormat;
        @SerializedName("timeFormat")
        private String timeFormat;
        @SerializedName("decimalSeparator")
        private String decimalSeparator;
        @SerializedName("thousandSeparator")
        private String thousandSeparator;

        public String getDateFormat() {
            return dateFormat;
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public String getDecimalSeparator() {
            return decimalSeparator;
        }

        public String getThousandSeparator() {
            return thousandSeparator;
        }
    }
}
