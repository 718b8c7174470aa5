/*
 * Drives the settings activity under Robolectric. The static helpers open it the way the app does,
 * either through AppSettings.openSettings or through the home's menu, and bring the home back in
 * system lifecycle order. Other helpers find a header, open its preference fragment, and bind or
 * click that fragment's rows. The tests check the header list and each screen's preference keys
 * and classes, settings that rewrite other settings, effects visible on the home, and the password
 * lock. Values written through AppSettings persist across open() calls within a test, so later
 * steps see earlier writes.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.cts.squarehomepro.preference.*;
import com.ss.launcher.utils.HomeUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings activity as AppSettings.openSettings starts it: headers, screens, side effects. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts settings with the intent AppSettings.openSettings sends. */
    public static ActivityController<MyPreferencesActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.openSettings(app);
        // The intent is read from the application's shadow instead of being built here, so the
        // launch uses exactly the component and extras that openSettings put into it.
        return Home.launch(MyPreferencesActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** Menu key, row "Open settings" on the home: the settings it starts, over the stopped home. */
    public static ActivityController<MyPreferencesActivity> openFromHome(ActivityController<MainActivity> home) {
        MainActivity activity = home.get();
        // Only the key-down event is sent, and Settle.run lets the menu appear before one of its
        // rows is picked by its text.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Settle.run();
        Home.pick(activity.getString(R.string.open_preferences));
        // The intent is read from the activity's shadow because the home starts settings from its
        // own context.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Stopping the home before settings launch matches the order of one activity covering
        // another, and backToHome depends on the home being stopped so that restart is a valid
        // call.
        home.pause().stop();
        return Home.launch(MyPreferencesActivity.class, intent);
    }

    /** Back from the settings, in the system's order: they pause, the home comes back, then they stop. */
    public static MainActivity backToHome(ActivityController<MyPreferencesActivity> settings, ActivityController<MainActivity> home) {
        // The settings pause first, the home restarts and resumes, and only then do the settings
        // stop and get destroyed; each Settle.run lets the work queued by that step finish.
        settings.pause();
        home.restart().resume();
        Settle.run();
        settings.stop().destroy();
        Settle.run();
        return home.get();
    }

    /**
     * Returns the adapter position of the first header whose titleRes matches, or -1 when none
     * does. The cast assumes every adapter item is a Header. For example, purchase is at 0 in
     * headersListTheJobs.
     */
    public static int headerPos(PreferenceActivity a, int titleRes) {
        ListAdapter ad = a.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (((PreferenceActivity.Header) ad.getItem(i)).titleRes == titleRes) return i;
        }
        return -1;
    }

    /** Clicks the header with this title and returns the preference fragment it shows. */
    public static PreferenceFragment openScreen(PreferenceActivity a, int titleRes) {
        Home.clickRow(a.getListView(), headerPos(a, titleRes));
        // Returns the first PreferenceFragment the fragment manager holds after the click.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        }
        // This is reached when the header click attached no preference screen, for example a
        // header that starts a separate activity, as purchase does.
        throw new AssertionError("no screen for header " + a.getString(titleRes));
    }

    /** Creates and binds the row view of every preference on the screen. */
    public static void bindAll(PreferenceFragment f) {
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Calling getView with a null convertView inflates and binds every row, including rows
            // that would be off screen, so a preference whose binding throws fails here.
            assertNotNull(ad.getView(i, null, list));
        }
    }

    /** Clicks the row of the preference with this key (or class name), as the user taps it. */
    public static void clickPref(PreferenceFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object p = ad.getItem(i);
            // The key is tried first, then the simple class name, so a preference without a key
            // can still be clicked by its class; the first matching row wins.
            if (p instanceof Preference && (key.equals(((Preference) p).getKey()) || key.equals(p.getClass().getSimpleName()))) {
                Home.clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void headersListTheJobs() {
        MyPreferencesActivity a = open().get();
        List<Integer> titles = new ArrayList<>();
        ListAdapter ad = a.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) titles.add(((PreferenceActivity.Header) ad.getItem(i)).titleRes);
        // the launcher resolves as the default home here, so no set-home header
        assertTrue(HomeUtils.isDefaultHome(a));
        // The expected titles are listed in adapter order, and the set-home header is absent
        // because the default-home check just above holds.
        assertEquals(List.of(R.string.purchase, R.string.behavior_n_ui, R.string.live_tile, R.string.size_n_style,
                R.string.icon_style, R.string.app_drawer, R.string.contacts, R.string.key_and_gestures,
                R.string.backup_center, R.string.quick_setup_wizard), titles);

        Home.clickRow(a.getListView(), headerPos(a, R.string.purchase));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The backup header both starts BackupManagementActivity and finishes the settings, so a
        // new settings activity is opened before the wizard header is tried.
        Home.clickRow(a.getListView(), headerPos(a, R.string.backup_center));
        assertEquals(BackupManagementActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        a = open().get();
        Home.clickRow(a.getListView(), headerPos(a, R.string.quick_setup_wizard));
        assertEquals(WizardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setHomeHeaderWhenNotDefaultHome() {
        // Disabling MainActivity stops the launcher from resolving as the default home, so the
        // set-home header appears, placed at position 0.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        MyPreferencesActivity a = open().get();
        assertEquals(0, headerPos(a, R.string.set_default_home));
        Home.clickRow(a.getListView(), 0);
        assertEquals(a.getString(R.string.set_default_home_msg), Home.text(ShadowDialog.getLatestDialog(), R.id.textMessage));
    }

    /** On a large screen headers and the first screen (behavior and UI) show side by side. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void twoPaneOpensOnTheFirstScreen() {
        // In the two-pane layout the first screen's fragment is attached without any click, and
        // the loop keeps the last PreferenceFragment it finds.
        MyPreferencesActivity a = open().get();
        assertTrue(a.isMultiPane());
        PreferenceFragment f = null;
        for (Fragment g : a.getFragmentManager().getFragments()) {
            if (g instanceof PreferenceFragment) f = (PreferenceFragment) g;
        }
        assertNotNull(f.findPreference("password"));
        // With the behavior screen attached, setting tileBgEffect to "2" must still turn
        // slopedScroll off.
        AppSettings.setString(a, "tileBgEffect", "2");
        assertFalse(AppSettings.getBoolean(a, "slopedScroll", true));
    }

    /** Each screen opens from its header, inflates, binds, and holds the keys the code finds, of the classes it casts to. */
    @Test
    public void screensInflateWithTheirPreferences() {
        // Each row holds a header title followed by pairs of a preference key and its expected
        // class. For the live_tile row, i takes the values 1 and 3, which pick the keys
        // "unreadGmails" and "appsToShowNoti", and i + 1 picks their classes.
        Object[][] table = {
                {R.string.behavior_n_ui, "password", PasswordPreference.class, "dailyWallpaperPath", FolderPreference.class,
                        "slopedScroll", SlopedScrollPreference.class, "pageLabelSize", MyIntPreference.class},
                {R.string.live_tile, "unreadGmails", UnreadGmailsPreference.class, "appsToShowNoti", AppFilterPreference.class},
                {R.string.size_n_style, "tileSize", MySizePreference.class, "tabletModePaddingP", PersistentPaddingPreference.class,
                        "tabletModePaddingL", PersistentPaddingPreference.class, "colorSet", ColorSetPreference.class,
                        "tileSpacing", MyIntPreference.class},
                {R.string.icon_style, "iconPack", MyIconPackPreference.class, "iconScale", MyFloatPreference.class,
                        "iconDx", MyFloatPreference.class, "iconDy", MyFloatPreference.class, "iconSize", MyIntPreference.class,
                        "adaptiveIcon", AdaptiveIconPreference.class},
                {R.string.app_drawer, "appdrawerTileStyle", TileStylePreference.class, "sortBy", MyListPreference.class,
                        "smartPickNum", SmartPickNumPreference.class, "appdrawerListTextSize", MyIntPreference.class},
                {R.string.contacts, "contactsTileStyle", TileStylePreference.class, "contactsListTextSize", MyIntPreference.class},
                {R.string.key_and_gestures, "doubleTapTimeout", MyIntPreference.class, "u", InvokablePreference.class},
        };
        for (Object[] row : table) {
            // A new settings activity is opened for each row, so every header is clicked from a
            // freshly created header list.
            MyPreferencesActivity a = open().get();
            PreferenceFragment f = openScreen(a, (Integer) row[0]);
            String screen = a.getString((Integer) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                Preference p = f.findPreference((String) row[i]);
                assertNotNull(screen + ": " + row[i], p);
                // The comparison uses getClass, so the match must be exact and a subclass would
                // fail.
                assertEquals(screen + ": " + row[i], row[i + 1], p.getClass());
            }
            if ((Integer) row[0] == R.string.size_n_style) {
                // The size and style screen also holds fifteen numbered sets, indexes 0 to 14.
                // Each set has a tile background, a text color and an icon color filter
                // preference.
                for (int n = 0; n < 15; n++) {
                    assertEquals(TileBackgroundPreference.class, f.findPreference("tileBackground_" + n).getClass());
                    assertEquals(MyColorPreference.class, f.findPreference("tileTxtColor_" + n).getClass());
                    assertEquals(MyColorPreference.class, f.findPreference("tileIconColorFilter_" + n).getClass());
                }
            }
            // Binding runs after the key checks, so a missing key is reported before any failure
            // in row binding.
            bindAll(f);
        }
    }

    @Test
    public void settingSideEffects() {
        Context c = RuntimeEnvironment.getApplication();
        // slopedScroll starts true, so the later change to false can only come from the
        // tileBgEffect write. The settings stay open for the whole test.
        AppSettings.setBoolean(c, "slopedScroll", true);
        ActivityController<MyPreferencesActivity> ctl = open();

        // Setting tileBgEffect to "1" leaves slopedScroll on, while "2" turns it off.
        AppSettings.setString(c, "tileBgEffect", "1");
        assertTrue(AppSettings.getBoolean(c, "slopedScroll", false));
        AppSettings.setString(c, "tileBgEffect", "2");
        assertFalse(AppSettings.getBoolean(c, "slopedScroll", true));

        // While colorsFromWp is on, setting wallpaper to "0" resets tileBgEffect to "0" and
        // switches colorsFromWp off.
        AppSettings.setBoolean(c, "colorsFromWp", true);
        AppSettings.setString(c, "wallpaper", "0");
        assertEquals("0", AppSettings.getString(c, "tileBgEffect", null));
        assertFalse(AppSettings.getBoolean(c, "colorsFromWp", true));

        // Turning colorsFromWp back on sets wallpaper to "1" and shows a dialog whose message is
        // wallpaper_enabled.
        AppSettings.setBoolean(c, "colorsFromWp", true);
        assertEquals("1", AppSettings.getString(c, "wallpaper", null));
        assertEquals(c.getString(R.string.wallpaper_enabled), Home.text(ShadowDialog.getLatestDialog(), R.id.textMessage));

        MyPreferencesActivity before = ctl.get();
        // A theme change recreates the activity; after Settle.run the controller holds a different
        // instance.
        AppSettings.setString(c, "theme", "2");
        Settle.run();
        assertNotSame(before, ctl.get());
    }

    /** Settings the tiles are built from show on the home as soon as the user is back on it. */
    @Test
    public void tileSizeShowsOnTheHomeOnReturn() {
        ActivityController<MainActivity> home = Home.launch();
        // One tile is placed on the home page so that its width can be measured after returning.
        Home.add(Home.page(home.get()), "Applications");
        ActivityController<MyPreferencesActivity> settings = openFromHome(home);
        clickPref(openScreen(settings.get(), R.string.size_n_style), "tileSize");
        // The typed value of 150 comes back as the first tile's width in pixels once the home has
        // resumed.
        Home.confirm(R.id.editValue, "150");
        MainActivity activity = backToHome(settings, home);
        assertEquals(150, Home.tiles(Home.page(activity)).get(0).getWidth());
    }

    /** "Lock page scroll": a swipe on the home no longer pages. */
    @Test
    public void lockPageScrollHoldsThePage() {
        ActivityController<MainActivity> home = Home.launch();
        ActivityController<MyPreferencesActivity> settings = openFromHome(home);
        // A single click on the row toggles the disablePageScroll preference.
        clickPref(openScreen(settings.get(), R.string.behavior_n_ui), "disablePageScroll");
        MainActivity activity = backToHome(settings, home);
        View root = activity.getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        // The drag runs from 90% to 10% of the width at half height, a leftward swipe. The visible
        // page start staying at 0 shows that the page did not scroll.
        Touch.drag(root, root.getWidth() * 0.9f, y, root.getWidth() * 0.1f, y);
        assertEquals(0, activity.getVisiblePageStart());
    }

    /** With a password and menuLock set (menuLock counts only when paid), opening settings asks for it. */
    @Test
    public void settingsLock() {
        Context c = RuntimeEnvironment.getApplication();
        // The password is stored as the decimal string of "1234".hashCode(), and typing "1234" is
        // accepted in the steps below.
        AppSettings.setString(c, "password", Integer.toString("1234".hashCode()));
        AppSettings.setBoolean(c, "menuLock", true);
        MyPreferencesActivity a = open().get();
        // While unpaid, menuLock has no effect: no dialog appears and the settings keep running.
        assertNull("unpaid: menuLock is gated", ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());

        Home.setPaid(c);
        a = open().get();
        // The right password leaves the settings open.
        Home.confirm(R.id.editPassword, "1234");
        assertFalse(a.isFinishing());

        a = open().get();
        // A wrong password shows the invalid_password toast and finishes the settings.
        Home.confirm(R.id.editPassword, "12345");
        assertEquals(c.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        a = open().get();
        // Cancelling the password dialog with its negative button also finishes the settings.
        Home.answer(ShadowDialog.getLatestDialog(), 0, null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    /** Settings recreated (as on a rotation) while the lock asks for the password: one password dialog stays, and one answer unlocks. */
    @Test
    public void settingsLockAsksOnceAfterRecreate() {
        Context c = RuntimeEnvironment.getApplication();
        AppSettings.setString(c, "password", Integer.toString("1234".hashCode()));
        AppSettings.setBoolean(c, "menuLock", true);
        Home.setPaid(c);
        ActivityController<MyPreferencesActivity> ctl = open();
        // The activity is recreated while the password dialog is up. After a single confirm, no
        // dialog may still be showing and the recreated activity must stay open.
        ctl.recreate();
        Settle.run();
        Home.confirm(R.id.editPassword, "1234");
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("a password dialog is still up", d.isShowing());
        assertFalse(ctl.get().isFinishing());
    }
}
