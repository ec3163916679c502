/*
 * Named Boolean.TRUE and FALSE constants; the copies share ENABLED's instance, so == comparisons
 * match.
 */
package analytics;

public final class BoolPresets {
    public static final Boolean ENABLED = Boolean.TRUE;
    public static final Boolean DISABLED = Boolean.FALSE;

    public static final Boolean ENABLED_COPY = ENABLED;
    public static final Boolean ENABLED_COPY_2 = ENABLED_COPY;
}
