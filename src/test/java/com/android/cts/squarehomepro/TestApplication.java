package com.android.cts.squarehomepro;

import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the program's Application as each test's process (robolectric.properties names it).
 * Robolectric makes it and calls onCreate before the test sets up the device (installs apps, stores
 * files), so the program's own onCreate runs when the test starts the process: start(), which the
 * start helpers of Home call. Robolectric keeps static fields from test to test; a process starts
 * without them: the model (it would hold an earlier test's Application), the folder cache, an open
 * popup or tile menu.
 */
public class TestApplication extends Application {
    private boolean made, started;

    @Override
    public void onCreate() {
        forgetStatics();
        if (made) {
            super.onCreate();
            started = true;
        }
        made = true;
    }

    /** Drops what an earlier test's process left in static fields. */
    static void forgetStatics() {
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Folder.class, "cache").clear();
        ReflectionHelpers.setStaticField(ListPopup.class, "overlayView", null);
        ReflectionHelpers.setStaticField(MenuLayout.class, "instance", null);
    }

    /** Starts the process, or starts it again: the Application makes the model from the apps and files there are now. */
    static void start() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the process unless the test has started it. */
    static void startOnce() {
        if (!((TestApplication) RuntimeEnvironment.getApplication()).started) start();
    }
}
