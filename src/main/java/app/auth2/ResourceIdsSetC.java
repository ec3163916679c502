/*
 * One int identifier held as a compile-time constant, inlined where read.
 */
package app.auth2;

public final class ResourceIdsSetC {
    public static final int resourceId = 2131231068;
}
