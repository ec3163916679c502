/*
 * Formats numbers as text for a locale. Each public method takes a NumberFormat from the locale
 * and may set its fraction digits and rounding. Every method except formatRounded then passes the
 * format through apply, which swaps in the user's separator characters. A null number gives null.
 */
package formatting;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import preferences.PreferenceAccess;

/**
 * Locale number formats for the template helpers; the user's separators (upsData), where given,
 * take the place of the locale's.
 */
public final class NumberFormatter {
    private NumberFormatter() {
    }

    /** Rounds half up to the given decimals, without grouping. */
    public static String formatRounded(double value, int decimals, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(0);
        // The minimum of 0 drops trailing zeros: 1.50 with 2 decimals gives "1.5", and 2.5 with 0
        // decimals rounds half up to "3".
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    public static String formatDecimal(Number number, int precision, Locale locale, PreferenceAccess upsData) {
        if (number == null) {
            return null;
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // Equal minimum and maximum pin the digit count: 1.5 at precision 2 gives "1.50", and
        // 0.125 rounds half up to "0.13".
        format.setMinimumFractionDigits(precision);
        format.setMaximumFractionDigits(precision);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return apply(format, upsData).format(number);
    }

    public static String formatInteger(Number number, Locale locale, PreferenceAccess upsData) {
        if (number == null) {
            return null;
        }
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        // Without this, DecimalFormat's default half-even rounding would print 2.5 as "2" instead
        // of "3".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return apply(format, upsData).format(number);
    }

    /** A fraction as a percentage: 0.25 is "25%". */
    public static String formatPercentage(Number number, Locale locale, PreferenceAccess upsData) {
        if (number == null) {
            return null;
        }
        // The percent instance keeps its default rounding; apply changes only its separators.
        return apply(NumberFormat.getPercentInstance(locale), upsData).format(number);
    }

    private static NumberFormat apply(NumberFormat format, PreferenceAccess upsData) {
        // With no preferences, or a format that isn't a DecimalFormat, the locale's symbols stay
        // as they are.
        if (upsData == null || !(format instanceof DecimalFormat)) {
            return format;
        }
        DecimalFormat decimalFormat = (DecimalFormat) format;
        // getDecimalFormatSymbols returns a copy, so the changes take effect only once it is set
        // back below.
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        // Only a separator's first character is used, and a null or empty one keeps the locale's.
        // For example, "," as decimal and "." as thousands turns 1234.5 at precision 2 into
        // "1.234,50".
        if (upsData.getDecimalSeparator() != null && !upsData.getDecimalSeparator().isEmpty()) {
            symbols.setDecimalSeparator(upsData.getDecimalSeparator().charAt(0));
        }
        if (upsData.getThousandSeparator() != null && !upsData.getThousandSeparator().isEmpty()) {
            symbols.setGroupingSeparator(upsData.getThousandSeparator().charAt(0));
        }
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat;
    }
}
