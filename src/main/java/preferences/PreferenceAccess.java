package preferences;

import android.app.ActivityManager;
import android.content.Context;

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
    private int javaMemorySize;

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

    /** The preferences as the session stats read them: the Java heap the device gives the app, in MB. */
    public static PreferenceAccess getInstance(Context context) {
        PreferenceAccess access = new PreferenceAccess(null, null, null, null);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        access.javaMemorySize = am == null ? 0 : am.getMemoryClass();
        return access;
    }

    public int getJavaMemorySize() {
        return javaMemorySize;
    }
}
