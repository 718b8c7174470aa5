/*
 * Checks how PickWidgetActivity handles a widget id handed in by its caller (42 here) once the
 * first entry of its pager is tapped. setUp registers a single clock provider, and each test
 * starts the activity through startAndTapFirst. The tests then read the finishing result or, in
 * the refused case, the bind request the activity starts for a result. The ProfileBinding shadow
 * makes the profile form of the bind call follow setAllowedToBindAppWidgets, so that one flag
 * decides whether the widget is bound at once or the system consent screen is requested.
 */
package com.ss.widgetpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget picker as the home starts it: a widget id to bind, bound directly or after the user's consent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickWidgetActivityTest.ProfileBinding.class)
public class PickWidgetActivityTest {
    /** Robolectric binds only through the call without a user profile; the profile one asks it the same. */
    @Implements(AppWidgetManager.class)
    public static class ProfileBinding extends ShadowAppWidgetManager {
        @Implementation
        protected boolean bindAppWidgetIdIfAllowed(int id, UserHandle user, ComponentName provider, Bundle options) {
            // The user argument is dropped, so the answer depends only on what the no-profile call
            // decides, that is, on whether binding was allowed.
            return bindAppWidgetIdIfAllowed(id, provider, options);
        }
    }

    /**
     * This is the only provider registered in setUp, so the first entry the picker shows is this
     * widget.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Widget");
    private Application app;
    private ShadowAppWidgetManager widgets;
    private AppWidgetProviderInfo info;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        info = new AppWidgetProviderInfo();
        info.provider = CLOCK;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = CLOCK.getPackageName();
        info.providerInfo.name = CLOCK.getClassName();
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = CLOCK.getPackageName();
        info.providerInfo.applicationInfo.uid = Process.myUid();
        // The provider is registered both for the current profile and in the plain installed list,
        // so the picker finds it whichever of the two queries it makes.
        widgets.addInstalledProvidersForProfile(Process.myUserHandle(), info);
        widgets.addInstalledProvider(info);
    }

    @Test
    public void tappedWidgetIsBoundToTheGivenId() {
        // With binding allowed, the activity's bind call succeeds without asking the user.
        widgets.setAllowedToBindAppWidgets(true);
        Activity a = startAndTapFirst();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(42, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget manager now maps id 42 to the clock provider, which shows the bind was done
        // with the caller's id rather than a new one.
        assertEquals(CLOCK, AppWidgetManager.getInstance(app).getAppWidgetInfo(42).provider);
    }

    @Test
    public void withoutPermissionTheUserIsAskedToBind() {
        // Binding is not allowed in this test, so the bind call fails and the activity has to ask
        // the system through ACTION_APPWIDGET_BIND.
        Activity a = startAndTapFirst();
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(42, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(CLOCK, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));

        // The user agrees and the system binds the widget.
        widgets.putWidgetInfo(42, info);
        // The bind request is answered with RESULT_OK, which runs the activity's result handling.
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(42, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private Activity startAndTapFirst() {
        Intent intent = new Intent(app, PickWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        Activity a = Robolectric.buildActivity(PickWidgetActivity.class, intent).setup().get();
        // Runs the work posted during setup so the pager has its pages before views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's first child is its first page; the first child of that page's first child is
        // the entry that gets clicked.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(ViewIds.pager)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
