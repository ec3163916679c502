/*
 * Two int identifiers held as compile-time constants, inlined where read.
 */
package app.auth2;

public final class ResourceIdsSetB {
    public static final int firstId = 2131165310;
    public static final int secondId = 2131165311;
}
