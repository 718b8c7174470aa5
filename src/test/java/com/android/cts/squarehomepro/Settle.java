package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: lets the main looper (its clock moved on) and the app's worker threads finish what they started. */
final class Settle {
    private Settle() {
    }

    static void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 5; i++) {
            main.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = main.isIdle() && !appThreadRunning() ? quiet + 1 : 0;
        }
        main.idle();
    }

    /** Settles until the condition holds (a slow machine needs more rounds). */
    static void until(BooleanSupplier done) {
        run();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) run();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Until the progress dialog of CommonUtils has closed. */
    static void progress() {
        until(() -> ReflectionHelpers.getStaticField(CommonUtils.class, "progressListener") == null);
    }

    /** Whether a thread other than this one is running the app's code (a TaskQueue worker, a page loader...). */
    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("app.") || c.startsWith("com.ss.") || c.startsWith("com.android.cts.")) return true;
            }
        }
        return false;
    }
}
