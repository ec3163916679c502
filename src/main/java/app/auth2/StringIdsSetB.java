/*
 * Two int identifiers held as compile-time constants, inlined where read.
 */
package app.auth2;

public final class StringIdsSetB {
    public static final int firstId = 2132017172;
    public static final int secondId = 2132017629;
}
