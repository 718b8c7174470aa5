package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;

import com.ss.launcher.utils.ComponentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Process start: the Application creates the app model, which loads the launcher activities. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
    /** Adds a launcher activity to LauncherApps as an installed app has one; returns its model key. */
    private static String addLauncherActivity(Context context, String pkg) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.enabled = true;
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.applicationInfo = app;
        info.enabled = true;
        info.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(info);
        LauncherActivityInfo lai = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(info,
                        new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), lai);
        return ComponentUtils.flattenKey(new ComponentName(pkg, info.name), Process.myUserHandle());
    }

    /** The model loads on its worker thread: lets it run until the item is in (a bounded number of rounds). */
    private static void awaitItem(AppSettings2 model, String key) {
        for (int i = 0; i < 50 && model.getItem(key) == null; i++) Settle.run();
    }

    @Test
    public void applicationLoadsAppListAndFollowsPackageChanges() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        String notes = addLauncherActivity(app, "org.example.notes");
        // The model is a per-process singleton: start the process's part again with none made yet.
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        app.onCreate();
        AppSettings2 model = ReflectionHelpers.getStaticField(AppSettings2.class, "instance");
        assertNotNull(model);
        awaitItem(model, notes);
        assertTrue(model.isLoaded());
        AppInfo item = model.getItem(notes);
        assertNotNull(item);
        assertEquals("org.example.notes", item.getAppInfo().getComponentName().getPackageName());

        // An app installed later reaches the model through the LauncherApps callback.
        String mail = addLauncherActivity(app, "org.example.mail");
        assertNull(model.getItem(mail));
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded("org.example.mail");
        awaitItem(model, mail);
        assertNotNull(model.getItem(mail));
    }
}
