/*
 * Drives MainActivity through key events, back presses, home intents and taps, then checks its
 * state: the lock and password, the menu popup, which page shows, the page manager and contacts
 * layers, the reset-home dialog and the selection bar. Each test builds its activity through
 * start(), which keeps the ActivityController so that the test can later send a new intent, pause
 * or recreate it. Settings go into prefs before start() so that the activity reads them when it is
 * created. key() and the menu helpers run Settle.run() after each step, so posted work is done
 * before the next assertion.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own jobs: keys, home and back, lock and password, the selection bar, drawer and contacts pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the settings the tests write before or during a run: password, keyHome, model and
     * keySearch.
     */
    private final SharedPreferences prefs = AppSettings.getPrefs(RuntimeEnvironment.getApplication());
    /**
     * Set only by start(), so a test must call start() before it uses newIntent or pause on this
     * controller.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Home.launch();
        return controller.get();
    }

    /**
     * Sends only the ACTION_DOWN half of a key press, and the assertions after each call show the
     * activity acting on that down event; Settle.run() then lets the work it posts finish.
     */
    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Settle.run();
    }

    /**
     * Opens the menu popup with the menu key and picks the lock row by the toggle_lock string, so
     * the row is found by its label as the app shows it.
     */
    private static void toggleLockFromMenu(MainActivity activity) {
        key(activity, KeyEvent.KEYCODE_MENU);
        Home.pick(activity.getString(R.string.toggle_lock));
    }

    @Test
    public void lockTogglesFromMenuBehindStoredPassword() {
        MainActivity activity = start();
        AppSorter page = Home.page(activity);
        assertFalse(activity.isLocked());
        assertEquals(View.VISIBLE, page.grid.getVisibility());
        toggleLockFromMenu(activity);
        assertTrue(activity.isLocked());
        // Locked, the pages take no new tiles: their add tile goes.
        assertEquals(View.GONE, page.grid.getVisibility());

        // The stored password is the hash code of its text.
        prefs.edit().putString("password", Integer.toString("1234".hashCode())).commit();
        // With a password stored, toggling asks for it first. A wrong entry (9999) leaves the home
        // locked and shows invalid_password; the right one (1234) unlocks it and brings the add
        // tile back.
        toggleLockFromMenu(activity);
        Home.confirm(R.id.editPassword, "9999");
        assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isLocked());
        toggleLockFromMenu(activity);
        Home.confirm(R.id.editPassword, "1234");
        assertFalse(activity.isLocked());
        assertEquals(View.VISIBLE, page.grid.getVisibility());
    }

    @Test
    public void closedMenuLeavesUsableHome() throws Exception {
        DrawerApps.add("com.example.mango", "Mango", 2000);
        Home.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "series"), "[\"p1\"]");
        // The tile's "t" value is itself a JSON string: in the file it reads
        // {\"T\":0,\"c\":\"com.example.mango/.Main\"}, the application target form that
        // LaunchTargetTest saves, so a tap must start Mango's Main activity.
        Home.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "layout/p1"),
                "[{\"T\":0,\"O\":0,\"X\":0,\"W\":2,\"H\":2,\"t\":\"{\\\"T\\\":0,\\\"c\\\":\\\"com.example.mango/.Main\\\"}\"}]");
        MainActivity activity = start();
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(ListPopup.isShowing());
        // Back closes the popup. The tap afterwards proves that the series frame still takes
        // touches and launches the tile's target.
        activity.onBackPressed();
        Settle.run();
        assertFalse(ListPopup.isShowing());
        assertEquals(View.VISIBLE, activity.getSeriesFrame().getVisibility());
        Touch.tapOn(activity, Home.tiles(Home.page(activity)).get(0));
        assertEquals("com.example.mango.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeAndBackCloseWhatIsOpenThenShowHomePage() {
        // Removing keyHome leaves the home key without a stored action. Both settings are written
        // before start(), so the activity sees them at creation.
        prefs.edit().remove("keyHome").putString("model", android.os.Build.MODEL).commit();
        MainActivity activity = start();
        // Search key without an action of its own: the app drawer page with its search.
        key(activity, KeyEvent.KEYCODE_SEARCH);
        assertEquals(1, activity.getVisiblePageStart());

        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(ListPopup.isShowing());
        // A home intent while the popup is open only closes it: the visible page stays at 1 here.
        // It goes back to 0 only on the second home intent below, when nothing is open.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Settle.run();
        assertFalse(ListPopup.isShowing());
        assertEquals(1, activity.getVisiblePageStart());

        // The page manager takes the activity out of normal mode, and back alone returns to it.
        PageManagerTest.openPageManager(activity);
        assertFalse(activity.isNormalMode());
        activity.onBackPressed();
        Settle.run();
        assertTrue(activity.isNormalMode());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Settle.run();
        assertEquals(0, activity.getVisiblePageStart());
    }

    @Test
    public void contactsSlideInOverThePagesUntilBack() throws Exception {
        // Binds the search key to launcher action 7. In this test its run puts a CloudSyncHelper
        // view on the top layer as child 0 and leaves normal mode.
        prefs.edit().putString("keySearch", LauncherActionItem.create(7).toJson().toString()).commit();
        MainActivity activity = start();
        assertFalse(activity.hasContacts());
        ViewGroup topLayer = (ViewGroup) activity.getTopLayer();
        key(activity, KeyEvent.KEYCODE_SEARCH);
        assertTrue(topLayer.getChildAt(0) instanceof CloudSyncHelper);
        assertFalse(activity.isNormalMode());

        activity.onBackPressed();
        Settle.run();
        assertTrue(activity.isNormalMode());
        // Back must take that view off the top layer again. This is checked over every child, not
        // just the first.
        for (int i = 0; i < topLayer.getChildCount(); i++) assertFalse(topLayer.getChildAt(i) instanceof CloudSyncHelper);
    }

    /**
     * Goes through menu, More and Reset home, then returns the confirmation dialog this opens,
     * taken as the latest dialog shown.
     */
    private static AlertDialog resetHomeFromMenu(MainActivity activity) {
        key(activity, KeyEvent.KEYCODE_MENU);
        Home.pick(activity.getString(R.string.main_more));
        Home.pick(activity.getString(R.string.main_reset_home));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetHomeClearsTilesOrPutsBackFirstPages() {
        MainActivity activity = start();
        AppSorter page = Home.page(activity);
        // One tile on the first page and a new page from the page manager make three pages in all,
        // so both reset choices below start from a known state.
        Home.add(page, "Applications");
        PageManagerTest.openPageManager(activity).findViewById(R.id.btnNewPage).performClick();
        Settle.run();
        activity.onBackPressed();
        Settle.run();
        assertEquals(3, activity.getPageCount());

        // "Clear all": the tiles go, the pages stay.
        resetHomeFromMenu(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Settle.run();
        assertEquals(0, Home.tiles(page).size());
        assertEquals(3, activity.getPageCount());

        // "Reset": one new empty tile page and the app drawer.
        resetHomeFromMenu(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(2, activity.getPageCount());
        // Reset gives the first page a new id, so the old page object is no longer the one at
        // index 0. The drawer keeps its id "_appdrawer".
        assertFalse(page.getPageId().equals(activity.getPageIdAt(0)));
        assertEquals("_appdrawer", activity.getPageIdAt(1));
        assertEquals(0, Home.tiles(Home.page(activity)).size());
    }

    @Test
    public void selectedTileRemovedThroughSelectionBar() {
        MainActivity activity = start();
        AppSorter page = Home.page(activity);
        Home.add(page, "Applications");
        Home.add(page, "Contacts");
        BaseTile tile = Home.tiles(page).get(0);
        View bar = activity.findViewById(R.id.layoutSelectionBar);
        assertFalse(bar.getVisibility() == View.VISIBLE);

        // Long press, then "select" in the tile's menu.
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, and the main looper then idles for a second, long enough for
        // the long press to open the tile's MenuLayout.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MenuLayout menu = MenuLayout.getInstance();
        assertNotNull(menu);
        menu.findViewById(R.id.btnSelect).performClick();
        // The up event keeps now as its down time, so it ends the same gesture that the down event
        // began.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Settle.run();
        assertTrue(activity.isSelectionMode());
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.findViewById(R.id.btnRemove).performClick();
        Settle.run();
        assertEquals(1, Home.tiles(page).size());
        assertNull(tile.getParent());
        assertFalse(activity.isSelectionMode());
        // The layout file is read after pause(), and by then it must list only the one remaining
        // tile.
        controller.pause();
        assertEquals(1, AppSorter.loadLayout(activity, page.getPageId()).length());
    }
}
