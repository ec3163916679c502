/*
 * Two-valued preference; the constants differ in whether a password goes along.
 */
package com.pelvaro.auth;

public enum CitrixAGBasicPreference {
    PreferCitrixAGBasicNoPassword,
    PreferCitrixAGBasicWithPassword
}
