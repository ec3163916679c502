package com.pelvaro.client.Receiver.util;

import java.util.regex.Pattern;

/**
 * Checks on the addresses and names that a user types: e-mail and UPN addresses, IP literals and
 * the characters a name field refuses.
 */
public final class AddressUtil {

    /** The characters the name fields refuse, as their elements list them. */
    private static final String SPECIAL_CHARACTERS = "!@#$%^&*(){}[]:;'><\"?/~`| ";

    private static final Pattern USER_AT_DOMAIN = Pattern.compile("^[^@\\s]+@[^@\\s]+$");

    private static final Pattern VALID_EMAIL = Pattern.compile(
            "^[A-Za-z0-9+._%'-]{1,256}@[A-Za-z0-9][A-Za-z0-9-]{0,64}(\\.[A-Za-z0-9][A-Za-z0-9-]{0,25})+$");

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern IPV6 = Pattern.compile("^\\[?[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}(%\\w+)?\\]?$");

    private AddressUtil() {
    }

    /** True for "user@domain": one '@' with text and no spaces on each side. */
    public static boolean isEmail(String address) {
        return address != null && USER_AT_DOMAIN.matcher(address.trim()).matches();
    }

    public static boolean isEmailAddress(String address) {
        return isEmail(address);
    }

    /** A user principal name has the form of an e-mail address: user@domain. */
    public static boolean isUpnAddress(String address) {
        return isEmail(address);
    }

    /** Stricter than isEmail: the domain has at least two labels. */
    public static boolean isValidEmail(String email) {
        return email != null && VALID_EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isIpAddress(String host) {
        return host != null && (IPV4.matcher(host).matches() || IPV6.matcher(host).matches());
    }

    public static boolean containsSpecialCharacters(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (SPECIAL_CHARACTERS.indexOf(value.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIllegalCharacters(String value) {
        return containsSpecialCharacters(value);
    }

    /** Appends a byte as upper-case hex; with zeroFill a value under 0x10 keeps its leading 0. */
    public static void appendHexByte(StringBuilder sb, byte value, boolean zeroFill) {
        int unsigned = value & 0xFF;
        if (zeroFill && unsigned < 0x10) {
            sb.append('0');
        }
        sb.append(Integer.toHexString(unsigned).toUpperCase());
    }
}
