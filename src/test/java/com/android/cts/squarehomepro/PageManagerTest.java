/*
 * Drives MainActivity's page manager window and home pager, and checks the results in the series
 * file, the home setting and the pages shown. openPageManager() reaches the manager the way a user
 * does and finds its window among all window views. The manager's actions work on the page it
 * shows in the middle, so the tests move that page into place before they swap it, set it as home
 * or remove it. Some tests recreate the activity, or pause and resume it, to check that styles,
 * labels and the tablet-mode pager come back.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home pager and the page manager: add, remove, reorder and home page; tablet mode and page labels. */
@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {
    /**
     * The series file is a JSON array of page ids in pager order. Comparing its text checks both
     * the ids and their order.
     */
    private static JSONArray series(MainActivity activity) {
        return CommonUtils.readJsonArray(new File(activity.getFilesDir(), "series"));
    }

    /** The pager that HomeScreenFactory made for the "tabletMode" setting. */
    private static View homeView(MainActivity activity) {
        return ((ViewGroup) activity.getSeriesFrame()).getChildAt(0);
    }

    /** Opens the page manager as the user does (menu key, "Open page manager") and returns its window. */
    static View openPageManager(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Settle.run();
        Home.pick("Open page manager");
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.findViewById(R.id.btnNewPage) != null) return window;
        }
        throw new AssertionError("no page manager window");
    }

    @Test
    public void pageManagerAddsMovesRemovesAndSetsHome() {
        MainActivity activity = Home.start();
        String tiles = activity.getPageIdAt(0);
        View manager = openPageManager(activity);

        // The new page goes right after the first page and before the drawer, giving three ids in
        // the series.
        manager.findViewById(R.id.btnNewPage).performClick();
        Settle.run();
        assertEquals(3, activity.getPageCount());
        String added = activity.getPageIdAt(1);
        assertEquals("[\"" + tiles + "\",\"" + added + "\",\"_appdrawer\"]", series(activity).toString());

        // The pager now shows the new page: it moves one place right.
        manager.findViewById(R.id.btnSwapRight).performClick();
        Settle.run();
        assertEquals("[\"" + tiles + "\",\"_appdrawer\",\"" + added + "\"]", series(activity).toString());

        // The home page is stored as the setting "home", with the index 2 that the new page now
        // has.
        manager.findViewById(R.id.btnHome).performClick();
        Home.confirm();
        assertEquals(2, AppSettings.getInt(activity, "home", 0));

        // Removing the shown page (index 2, the home page) detaches its view and makes index 1,
        // the drawer, the home page.
        View removed = activity.getPageAt(2);
        manager.findViewById(R.id.btnRemove).performClick();
        Home.confirm();
        assertNull(removed.getParent());
        assertEquals("[\"" + tiles + "\",\"_appdrawer\"]", series(activity).toString());
        assertEquals(1, activity.getHomePageIndex());

        // One page always stays.
        manager.findViewById(R.id.btnRemove).performClick();
        Home.confirm();
        assertEquals(1, activity.getPageCount());
        // The third removal is not confirmed: a toast refuses it and the count stays at 1.
        manager.findViewById(R.id.btnRemove).performClick();
        Settle.run();
        assertEquals(1, activity.getPageCount());
        assertEquals(activity.getString(R.string.cannot_remove_page), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Home is on the last page, index 2. Removing index 0 shifts that page to index 1, and the
     * home index must follow the page rather than keep its number.
     */
    @Test
    public void removingAPageBeforeTheLastHomePageKeepsThatPageHome() {
        MainActivity activity = Home.start();
        View manager = openPageManager(activity);
        manager.findViewById(R.id.btnNewPage).performClick();
        Settle.run();
        String added = activity.getPageIdAt(1);
        manager.findViewById(R.id.btnSwapRight).performClick();
        Settle.run();
        manager.findViewById(R.id.btnHome).performClick();
        Home.confirm();
        assertEquals(2, activity.getHomePageIndex());

        // A tap on the thumbnail of the first page brings it to the middle; then it is removed.
        ViewGroup pager = manager.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each thumbnail carries its page view as its tag, and the match is by identity.
            if (pager.getChildAt(i).getTag() == activity.getPageAt(0)) pager.getChildAt(i).performClick();
        }
        Settle.run();
        manager.findViewById(R.id.btnRemove).performClick();
        Home.confirm();
        assertEquals("[\"_appdrawer\",\"" + added + "\"]", series(activity).toString());
        assertEquals(added, activity.getPageIdAt(activity.getHomePageIndex()));
    }

    @Test
    public void pageStyleFromPageManagerIsKept() {
        ActivityController<MainActivity> controller = Home.launch();
        MainActivity activity = controller.get();
        AppSorter page = Home.page(activity);
        Home.add(page, "Applications");
        openPageManager(activity).findViewById(R.id.btnStyle).performClick();
        Settle.run();
        // Style labels count from 1, so "#3" gives style 2.
        Home.pick(activity.getString(R.string.style) + " #3");
        assertEquals(2, activity.getTileStyleAt(0));

        // recreate() builds a new activity, which must read the style back for the tile.
        controller.recreate();
        Settle.run();
        assertEquals(2, Home.tiles(Home.page(controller.get())).get(0).getStyle());
    }

    @Test
    public void tabletModeShowsPagedScrollViewWithLabelsThatSurviveRestart() {
        ActivityController<MainActivity> controller = Home.launch();
        // Without tabletMode, the home view is an InfiniteViewPager.
        assertTrue(homeView(controller.get()) instanceof InfiniteViewPager);
        // Turned on in the settings: the home is built anew when it comes back to the front.
        AppSettings.setBoolean(RuntimeEnvironment.getApplication(), "tabletMode", true);
        Settle.run();
        controller.pause().resume();
        Settle.run();
        MainActivity activity = controller.get();
        View home = homeView(activity);
        assertTrue(home instanceof PagedScrollView);

        // btnEdit opens a text dialog, and the label is taken when it is confirmed.
        home.findViewById(R.id.btnEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Work");
        Home.confirm();
        assertEquals("Work", ((TextView) home.findViewById(R.id.label)).getText().toString());

        controller.recreate();
        Settle.run();
        MainActivity again = controller.get();
        // After recreate, the stored label is "Work", while the label view shows it with a
        // trailing space, as asserted.
        assertEquals("Work", again.getPageLabel(0));
        assertEquals("Work ", ((TextView) homeView(again).findViewById(R.id.label)).getText().toString());
    }
}
