/*
 * Single-bit mouse status flags that are combined with bitwise OR into one status value; the
 * 5-button flags reuse the values of the 3-button flags B1DOWN through B2UP, so a value is read by
 * which set applies.
 */
package com.pelvaro.client.module.wd;

/*
 * WDTS Server driver mouse message constants.
 */
public interface MouseConstants {
    /*
     * 3-Button Mouse status flags
     */
    final public static int MOU_STATUS_MOVED = 0x0001;

    /**
     * Double click takes 0x0080, above every button bit.
     */
    final public static int MOU_STATUS_DBCLK = 0x0080;

    final public static int MOU_STATUS_B1DOWN = 0x0002;

    final public static int MOU_STATUS_B1UP = 0x0004;

    final public static int MOU_STATUS_B2DOWN = 0x0008;

    final public static int MOU_STATUS_B2UP = 0x0010;

    final public static int MOU_STATUS_B3DOWN = 0x0020;

    final public static int MOU_STATUS_B3UP = 0x0040;

    /**
     * Shares 0x0020 with MOU_STATUS_B3DOWN, so the two cannot be told apart by value alone.
     */
    final public static int MOU_STATUS_WHEEL = 0x0020; /*
                                                        * wheel mouse status bit
                                                        */

    /*
     * 5-Button Mouse status flags
     */
    final public static int MOU_STATUS_BX4DOWN = 0x0002;

    final public static int MOU_STATUS_BX4UP = 0x0004;

    final public static int MOU_STATUS_BY5DOWN = 0x0008;

    final public static int MOU_STATUS_BY5UP = 0x0010;

}
