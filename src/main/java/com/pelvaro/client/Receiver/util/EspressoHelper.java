/*
 * Holds one counting idling resource that code increments and decrements around background work
 * and that tests register with Espresso. It also detects test runtimes: Robolectric by the build
 * fingerprint, and Espresso by whether its class can be loaded.
 */
package com.pelvaro.client.Receiver.util;

import android.os.Build;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicBoolean;

public class EspressoHelper {
    private static final CountingIdlingResource idlingResource = new CountingIdlingResource("EXAMPLECO");

    private static AtomicBoolean espressoAvailable;

    public static void decrementIdling() {
        idlingResource.decrement();
    }

    public static IdlingResource getIdlingResource() {
        return idlingResource;
    }

    public static void incrementIdling() {
        idlingResource.increment();
    }

    public static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * @return
     * Is espresso available in the classpath.
     */
    public synchronized static boolean isEspressoAvailable() {
        // The reflection probe runs only once. synchronized keeps concurrent first calls from
        // racing, and any load or initialization failure counts as unavailable.
        if (espressoAvailable == null) {

            boolean isAvailable;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                isAvailable = true;

            } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError ignored) {
                isAvailable = false;
            }

            espressoAvailable = new AtomicBoolean(isAvailable);
        }

        return espressoAvailable.get();
    }

}
