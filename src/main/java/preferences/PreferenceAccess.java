package preferences;

/**
 * The user's data formats from the user preference service (the "upsData" of a template context):
 * the date and time patterns and the number separators that the stored preferences hold. A null
 * value keeps the locale's own format.
 */
public class PreferenceAccess {
    private final String datePattern;
    private final String timePattern;
    private final String decimalSeparator;
    private final String thousandSeparator;

    public PreferenceAccess(String datePattern, String timePattern, String decimalSeparator, String thousandSeparator) {
        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.decimalSeparator = decimalSeparator;
        this.thousandSeparator = thousandSeparator;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public String getThousandSeparator() {
        return thousandSeparator;
    }
}
