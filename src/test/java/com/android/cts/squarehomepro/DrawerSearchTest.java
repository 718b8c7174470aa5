package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Search in the app drawer: the initials panel, the search bar, and the quick-scroll headers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DrawerSearchTest {
    private MainActivity activity;
    private AppDrawerView drawer;

    @Before
    public void setUp() {
        DrawerApps.add("com.example.zebra", "Zebra", 3000);
        DrawerApps.add("com.example.mango", "Mango", 2000);
        DrawerApps.add("com.example.orange", "Orange", 1000);
        DrawerApps.add("com.example.hangul", "\ud55c\uae00", 1000);
        DrawerApps.add("com.example.bigmac", "Big Mac", 1000);
    }

    private void start() {
        activity = Home.start();
        drawer = DrawerApps.drawer(activity);
    }

    /** Tapping the search button opens the initials; a letter keeps the labels with a word of that initial, those starting with it first; a consonant finds its Hangul syllables. */
    @Test
    public void initialsPanelFiltersByLetter() {
        // The last syllable of the Hangul block starts with the same consonant as the first app.
        DrawerApps.add("com.example.hih", "\ud7a3", 1000);
        start();
        View panel = openInitials();
        Home.find(panel, "M").performClick();
        Settle.run();
        assertEquals(Arrays.asList("Mango", "Big Mac"), DrawerApps.labels(drawer));
        assertEquals("M", ((TextView) drawer.findViewById(R.id.textSearch)).getText().toString());
        activity.onBackPressed();
        Settle.run();
        Home.find(openInitials(), "\u314e").performClick();
        Settle.run();
        assertEquals(Arrays.asList("\ud55c\uae00", "\ud7a3"), DrawerApps.labels(drawer));
    }

    /** "More" opens the search bar: typed text filters anywhere in the label, consonants match Hangul syllables, and its back button clears the search. */
    @Test
    public void searchBarFiltersByQuery() {
        start();
        Home.find(openInitials(), "\u2026").performClick();
        Settle.run();
        View bar = activity.getTopPanelChild();
        assertTrue(bar instanceof SearchBarView);
        EditText field = bar.findViewById(R.id.editSearch);
        field.setText("ang");
        Settle.run();
        assertEquals(Arrays.asList("Mango", "Orange"), DrawerApps.labels(drawer));
        field.setText("\u314e\u3131");
        Settle.run();
        assertEquals(Arrays.asList("\ud55c\uae00"), DrawerApps.labels(drawer));
        bar.findViewById(R.id.btnBack).performClick();
        Settle.run();
        assertEquals(5, DrawerApps.labels(drawer).size());
    }

    /** A touch on the grid's right edge opens the headers; sliding onto one scrolls the grid to its first item. */
    @Test
    public void quickScrollJumpsToHeader() {
        for (char c = 'A'; c <= 'Y'; c++)
            for (int i = 0; i < 4; i++) DrawerApps.add("com.example." + c + i, c + "pp" + i, 1000);
        start();
        View grid = drawer.getGridView();
        int[] xy = new int[2];
        grid.getLocationOnScreen(xy);
        int[] edge = {xy[0] + grid.getWidth() - 2, xy[1] + grid.getHeight() / 2};
        Touch.touch(activity, MotionEvent.ACTION_DOWN, edge);
        View selector = activity.getTopPanelChild();
        assertTrue(selector instanceof HeaderSelector);
        int[] t = {edge[0], Touch.center(Home.find(selector, "D"))[1]};
        Touch.touch(activity, MotionEvent.ACTION_MOVE, t);
        Touch.touch(activity, MotionEvent.ACTION_UP, t);
        int top = drawer.getGridView().pointToPosition(1, drawer.getGridView().getPaddingTop() + 1);
        int d = DrawerApps.position(drawer, "Dpp0");
        assertTrue(top <= d && d < top + 4);
    }

    /** "Categorize items" is a paid option: unpaid the list stays flat; paid, each initial heads its own row, and a tap on a header opens the header selector. */
    @Test
    public void categorizedHeadersStartRows() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.setBoolean(context, "categorizeItems", true);
        start();
        GridView grid = drawer.getGridView();
        assertEquals("Big Mac", ((AppInfo) grid.getItemAtPosition(0)).getDisplayLabel(context).toString());
        Home.setPaid(context);
        AppSettings.setBoolean(context, "categorizeItems", false);
        AppSettings.setBoolean(context, "categorizeItems", true);
        Settle.run();
        assertEquals(4, grid.getNumColumns());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object o = grid.getItemAtPosition(i);
            cells.add(o instanceof AppInfo ? ((AppInfo) o).getDisplayLabel(context).toString() : String.valueOf(o));
        }
        assertEquals(Arrays.asList("B", "Big Mac", "null", "null", "M", "Mango", "null", "null", "O", "Orange", "null", "null",
                "Z", "Zebra", "null", "null", "\ud55c", "\ud55c\uae00"), cells);
        Home.clickRow(grid, 4);
        assertTrue(activity.getTopPanelChild() instanceof HeaderSelector);
    }

    private View openInitials() {
        Touch.tapOn(activity, drawer.findViewById(R.id.btnSearch));
        View panel = activity.getTopPanelChild();
        assertTrue(panel instanceof SearchInitialsPanel);
        return panel;
    }
}
