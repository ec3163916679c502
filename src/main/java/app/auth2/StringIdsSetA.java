/*
 * Three int identifiers held as compile-time constants, inlined where read.
 */
package app.auth2;

public final class StringIdsSetA {
    public static final int firstId = 2131951616;
    public static final int secondId = 2131951633;
    public static final int thirdId = 2131951644;
}
