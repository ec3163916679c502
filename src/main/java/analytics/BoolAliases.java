/*
 * Provides chained aliases of Boolean.TRUE and Boolean.FALSE. Each alias holds the same cached
 * Boolean instance as its source, so == comparisons between any of them hold.
 */
package analytics;

public final class BoolAliases {

    public static final Boolean TRUE_PRIMARY = Boolean.TRUE;
    public static final Boolean TRUE_SECONDARY = TRUE_PRIMARY;
    public static final Boolean TRUE_TERTIARY = TRUE_SECONDARY;
    public static final Boolean TRUE_QUATERNARY = TRUE_TERTIARY;
    public static final Boolean TRUE_QUINARY = TRUE_QUATERNARY;

    public static final Boolean FALSE_PRIMARY = Boolean.FALSE;
    public static final Boolean FALSE_SECONDARY = FALSE_PRIMARY;
    public static final Boolean FALSE_TERTIARY = FALSE_SECONDARY;
}
