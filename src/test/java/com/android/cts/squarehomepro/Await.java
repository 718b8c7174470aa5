package com.android.cts.squarehomepro;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: settles the main looper and the workers until a condition holds (a slow machine needs more rounds). */
final class Await {
    private Await() {
    }

    static void until(BooleanSupplier done) {
        Settle.run();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Settle.run();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Until the progress dialog of CommonUtils has closed. */
    static void progress() {
        until(() -> ReflectionHelpers.getStaticField(CommonUtils.class, "progressListener") == null);
    }
}
