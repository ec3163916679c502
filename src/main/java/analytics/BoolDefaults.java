/*
 * Holds a shared Boolean.FALSE constant that EventHubUploader uses as its starting upload status.
 */
package analytics;

public final class BoolDefaults {
    public static final Boolean FALSE_FLAG = Boolean.FALSE;
}
