package com.rsa.securidlib.android.time;

/**
 * The system clock that provides a time basis to the SecurID-lib.
 */
public class Clock {

    /**
     * Returns the current time milliseconds based on the system clock.
     * 
     * @return The current time, represented by the number of milliseconds since January 1, 1970.
     */
    public static long currentTimeMillis() {
        // Wall-clock time, so it moves if the user or network changes the device clock.
        return System.currentTimeMillis();
    }
}
