/*
 * Stand-in for the parts of the Android host that Robolectric leaves out: the window manager
 * reporting an activity's window visible, and the main looper running while replies arrive.
 */
package com.admixer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AndroidHost {

    /** Reports the activity's window visible, as the window manager does once it is drawn. */
    public static void showWindow(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving on as real time does, until the condition holds or
     * the given time has passed; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }
}
