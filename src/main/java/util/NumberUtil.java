package util;

/** Reads numbers from template values. */
public final class NumberUtil {
    private NumberUtil() {
    }

    /** A plain decimal number, optionally signed, with an optional fraction and exponent. */
    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /** A whole number as a Long, anything else as a Double; throws NumberFormatException. */
    public static Number parseNumber(String text) {
        String trimmed = text.trim();
        if (trimmed.matches("[+-]?\\d+")) {
            try {
                return Long.parseLong(trimmed);
            } catch (NumberFormatException tooLong) {
                // falls through to a double
            }
        }
        return Double.parseDouble(trimmed);
    }
}
