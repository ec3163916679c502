/*
 * Three int identifiers held as compile-time constants, inlined where read.
 */
package app.auth2;

public final class ResourceIdsSetA {
    public static final int firstId = 2131099682;
    public static final int secondId = 2131099685;
    public static final int thirdId = 2131099961;
}
