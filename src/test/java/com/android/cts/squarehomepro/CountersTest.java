/*
 * Checks the per-app counts that AppSettings2 items report through getVisibleCount, fed from three
 * sources: notifications given to a bound NotiListener, badge-count broadcasts in several formats,
 * and a provider under the com.sec.badge authority while the manufacturer reads samsung. Each test
 * launches MainActivity, installs an app through DrawerApps.install so its item exists, drives one
 * source, runs Settle.run so queued work completes, and reads count(). The last two tests put an
 * app tile of PKG on a page, lock the home, and press the tile to open a list of its
 * notifications, then dismiss, open, clear or update them.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import com.ss.launcher.counter.NotiListener;
import com.ss.launcher.utils.ComponentUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * App counters as AppInfo shows them: notifications (NotiListener), badge broadcasts (BadgeCounter),
 * the Samsung badge provider (BadgeCounter3); and an app tile's notification panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherAppsShadow.class)
public class CountersTest {
    /**
     * Used both as the installed app's package and as the package of every notification that post
     * builds, so posted notifications always belong to the app under test.
     */
    private static final String PKG = "org.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and read by count, so start must run before any count.
     */
    private ComponentName cn;
    /**
     * Kept so tearDown can unbind; a test that unbinds by itself sets it to null so that no second
     * unbind happens.
     */
    private ServiceController<NotiListener> service;

    @After
    public void tearDown() {
        // The listener's state is static: the next test starts unbound, as after a restart.
        if (service != null) service.unbind();
    }

    /**
     * Kept so tests can pause and resume the home and move between it and the settings activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(String pkg) throws Exception {
        // The launcher is running before the install, so the app arrives as a package-added event;
        // install returns only once the item exists.
        controller = Home.launch();
        MainActivity activity = controller.get();
        cn = DrawerApps.install(pkg, "App");
        return activity;
    }

    private int count() {
        AppInfo item = AppSettings2.getInstance(app).getItem(ComponentUtils.flattenKey(cn, Process.myUserHandle()));
        return item.getVisibleCount(app);
    }

    /** Posts a notification of the app to the listener, as the system does. */
    private static StatusBarNotification post(NotiListener listener, int id) {
        return post(listener, id, "message " + id);
    }

    /** Posts the app's notification with this id and title, as the system does; a repost with an id updates it. */
    private static StatusBarNotification post(NotiListener listener, int id, String title) {
        Context context = RuntimeEnvironment.getApplication();
        // Both the request code and the action carry the id, so each notification gets its own
        // PendingIntent; the panel test checks the action "open2" after opening row two.
        PendingIntent open = PendingIntent.getActivity(context, id, new Intent("open" + id), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentIntent(open).setAutoCancel(true).build();
        // The key of a StatusBarNotification comes from its user, package, id and tag, so a repost
        // with the same id and no tag has the same key.
        StatusBarNotification sbn = new StatusBarNotification(PKG, PKG, id, null, 0, 0, n, Process.myUserHandle(), null, id);
        // The shadow only records the notification for getActiveNotifications; the listener
        // callback is called by hand on the next line.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    @Test
    public void postedAndRemovedNotificationsCountOnTheAppWhileTheListenerIsBound() throws Exception {
        start(PKG);
        AppSettings.setBoolean(app, "useNotiIcon", false);
        service = Robolectric.buildService(NotiListener.class).create().bind();
        Settle.run();
        StatusBarNotification first = post(service.get(), 1);
        post(service.get(), 2);
        Settle.run();
        // Two different ids give two notifications, so the count is 2.
        assertEquals(2, count());

        // The cancel takes it out of the active list, and the removal callback is then called by
        // hand; together they drop the count from 2 to 1.
        service.get().cancelNotification(first.getKey());
        service.get().onNotificationRemoved(first);
        Settle.run();
        assertEquals(1, count());

        service.unbind();
        service = null;
        Settle.run();
        // Notification 2 is still active, yet once the listener is unbound the count reads 0:
        // notification counts hold only while it is bound.
        assertEquals(0, count());
    }

    @Test
    public void badgeBroadcastsSetTheCountUnlessThirdPartyCountersAreOff() throws Exception {
        start(PKG);
        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 5)
                .putExtra("badge_count_package_name", PKG).putExtra("badge_count_class_name", cn.getClassName()));
        Settle.run();
        assertEquals(5, count());
        // This broadcast names the same package with COUNT 0, and the assertion shows the 5 set
        // before is left as it is.
        app.sendBroadcast(new Intent("org.adw.launcher.counter.SEND").putExtra("PNAME", PKG).putExtra("COUNT", 0));
        Settle.run();
        assertEquals(5, count());

        AppSettings.setBoolean(app, "thirdPartyCounter", false);
        app.sendBroadcast(new Intent("com.htc.launcher.action.SET_NOTIFICATION")
                .putExtra("com.htc.launcher.extra.COMPONENT", cn.flattenToShortString()).putExtra("com.htc.launcher.extra.COUNT", 7));
        Settle.run();
        // With thirdPartyCounter off, the 7 does not apply, and the earlier 5 is hidden too, so
        // the count reads 0.
        assertEquals(0, count());
    }

    /** "Apps that show notifications", set in the settings: the chosen app keeps its count, the others show none. */
    @Test
    public void onlyAppsChosenToShowNotificationsShowCounts() throws Exception {
        start(PKG);
        ComponentName other = DrawerApps.install("org.example.mail", "Mail");
        // Both apps get the same badge count first, so any difference afterwards comes only from
        // the setting.
        for (ComponentName c : new ComponentName[] { cn, other }) {
            app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 5)
                    .putExtra("badge_count_package_name", c.getPackageName()).putExtra("badge_count_class_name", c.getClassName()));
        }
        Settle.run();
        ActivityController<MyPreferencesActivity> settings = SettingsTest.openFromHome(controller);
        SettingsTest.clickPref(SettingsTest.openScreen(settings.get(), R.string.live_tile), "appsToShowNoti");
        DrawerApps.choose("App");
        SettingsTest.backToHome(settings, controller);
        assertEquals(5, count());
        assertEquals(0, AppSettings2.getInstance(app).getItem(ComponentUtils.flattenKey(other, Process.myUserHandle())).getVisibleCount(app));
    }

    /** Stand-in for the Samsung badge provider: rows (_id, package, class, badgecount). */
    public static class SecBadgeProvider extends TestProvider {
        /**
         * Static, and read by query on every call, so a test sets it, then notifies a change to
         * have the new value read.
         */
        static int count;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "package", "class", "badgecount" });
            // The class matches the pkg + ".Main" activity that DrawerApps.install creates, so the
            // row lands on the item of the installed app.
            cursor.addRow(new Object[] { 1, "com.facebook.katana", "com.facebook.katana.Main", count });
            return cursor;
        }
    }

    @Test
    public void samsungBadgeProviderChangesCountOnItsApps() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        SecBadgeProvider.count = 3;
        // Registered before start, so the count read at startup already sees 3.
        Robolectric.buildContentProvider(SecBadgeProvider.class).create("com.sec.badge");
        start("com.facebook.katana");
        assertEquals(3, count());

        SecBadgeProvider.count = 4;
        // The change notice on the apps URI makes the provider be queried again, which now returns
        // 4.
        app.getContentResolver().notifyChange(Uri.parse("content://com.sec.badge/apps"), null);
        Settle.run();
        assertEquals(4, count());
    }

    @Test
    public void appTilePanelListsDismissesOpensAndClearsNotifications() throws Exception {
        Home.write(new File(app.getFilesDir(), "series"), "[\"p1\"]");
        // The nested tile data names component PKG/.Main, which is the launcher activity that
        // start installs for PKG.
        Home.write(new File(app.getFilesDir(), "layout/p1"), "[{\"T\":0,\"O\":0,\"X\":0,\"W\":2,\"H\":2,\"t\":\"{\\\"T\\\":0,\\\"c\\\":\\\"" + PKG + "/.Main\\\"}\"}]");
        MainActivity activity = start(PKG);
        service = Robolectric.buildService(NotiListener.class).create().bind();
        StatusBarNotification[] posted = { post(service.get(), 1), post(service.get(), 2), post(service.get(), 3) };
        Settle.run();
        AppSettings.setBoolean(app, "locked", true);
        BaseTile tile = Home.tiles(Home.page(activity)).get(0);
        Touch.press(activity, tile);
        ListView list = Home.topWindow(activity).findViewById(R.id.list_view);
        // The list holds one row more than the three notifications; after every notification is
        // gone, that one row is still there.
        assertEquals(4, list.getAdapter().getCount());

        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // A horizontal swipe across row 1, which holds notification 1, dismisses it: the list
        // drops to 3 rows and the active list to 2.
        Touch.drag(list, 10, y, list.getWidth() - 10, y);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, service.get().getActiveNotifications().length);
        service.get().onNotificationRemoved(posted[0]);
        Settle.run();

        // With notification 1 gone, row 1 now holds notification 2, and tapping it fires that
        // notification's intent.
        Home.clickRow(list, 1);
        assertEquals("open2", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, service.get().getActiveNotifications().length);
        service.get().onNotificationRemoved(posted[1]);
        Settle.run();
        // Only notification 3 is left, so the count is 1.
        assertEquals(1, count());

        Touch.press(activity, tile);
        list = Home.topWindow(activity).findViewById(R.id.list_view);
        // Pressed again, the list has notification 3 plus the extra row.
        assertEquals(2, list.getAdapter().getCount());
        ((View) list.getParent()).findViewById(R.id.clear_butt).performClick();
        assertEquals(0, service.get().getActiveNotifications().length);
        service.get().onNotificationRemoved(posted[2]);
        Settle.run();
        // After the clear, the extra row is all that is left.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, count());

        // Leaving the home closes the panel.
        controller.pause().resume();
        // A pause and resume of the activity stands for leaving the home and coming back.
        Settle.run();
        assertFalse(list.isAttachedToWindow());
    }

    @Test
    public void openPanelShowsTheUpdatedNotification() throws Exception {
        Home.write(new File(app.getFilesDir(), "series"), "[\"p1\"]");
        Home.write(new File(app.getFilesDir(), "layout/p1"), "[{\"T\":0,\"O\":0,\"X\":0,\"W\":2,\"H\":2,\"t\":\"{\\\"T\\\":0,\\\"c\\\":\\\"" + PKG + "/.Main\\\"}\"}]");
        MainActivity activity = start(PKG);
        service = Robolectric.buildService(NotiListener.class).create().bind();
        post(service.get(), 1);
        post(service.get(), 2);
        StatusBarNotification last = post(service.get(), 3);
        Settle.run();
        AppSettings.setBoolean(app, "locked", true);
        Touch.press(activity, Home.tiles(Home.page(activity)).get(0));
        ListView list = Home.topWindow(activity).findViewById(R.id.list_view);
        // Scrolled down to the last notification, below the rows the list measures from its top.
        Touch.drag(list, list.getWidth() / 2f, list.getHeight() - 10, list.getWidth() / 2f, 10);
        assertNotNull(Home.find(list, "message 3"));

        // The app posts notification 3 again with new text: same key, new content.
        service.get().cancelNotification(last.getKey());
        // The repost uses id 3 again, so it keeps the old key; the row already on screen must show
        // the new title.
        post(service.get(), 3, "message 3 edited");
        Settle.run();
        assertNotNull("the row keeps the old text", Home.find(list, "message 3 edited"));
    }
}
