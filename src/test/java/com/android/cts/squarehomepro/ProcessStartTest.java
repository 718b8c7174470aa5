package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.LauncherApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Process start: the Application creates the app model, which loads the launcher activities. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
    @Test
    public void applicationLoadsAppListAndFollowsPackageChanges() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        String notes = DrawerApps.add("org.example.notes", "Notes", 1);
        // The process starts (Application.onCreate) with the app installed; the model loads on its worker thread.
        TestApplication.start();
        AppSettings2 model = ReflectionHelpers.getStaticField(AppSettings2.class, "instance");
        assertNotNull(model);
        Settle.until(() -> model.getItem(notes) != null);
        assertTrue(model.isLoaded());
        assertEquals("org.example.notes", model.getItem(notes).getAppInfo().getComponentName().getPackageName());

        // An app installed later reaches the model through the LauncherApps callback.
        String mail = DrawerApps.add("org.example.mail", "Mail", 2);
        assertNull(model.getItem(mail));
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded("org.example.mail");
        Settle.until(() -> model.getItem(mail) != null);
    }
}
