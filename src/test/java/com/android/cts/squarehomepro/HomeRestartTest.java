package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ss.view.ListPopup;
import com.ss.view.PopupIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Issue 10: the home starts with its pages, and a tile placed on a page comes back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class HomeRestartTest {
    static AppSorter firstTilePage(MainActivity activity) {
        for (int i = 0; i < activity.getPageCount(); i++) {
            View page = activity.getPageAt(i);
            if (page instanceof ListHolder) return (AppSorter) ((ViewGroup) page).getChildAt(0);
        }
        throw new AssertionError("no tile page");
    }

    static List<BaseTile> tiles(AppSorter page) {
        List<BaseTile> out = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            if (v instanceof BaseTile && v != page.grid) out.add((BaseTile) v);
        }
        return out;
    }

    /** Taps the row with the given label in the open ListPopup. */
    static void pickPopupRow(String label) {
        View overlay = ReflectionHelpers.getStaticField(ListPopup.class, "overlayView");
        ListView list = overlay.findViewById(PopupIds.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Settle.run();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void placedTileComesBackAfterRecreate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Settle.run();
        MainActivity activity = controller.get();
        // First start: one tile page and the app drawer.
        assertEquals(2, activity.getPageCount());
        assertTrue(activity.hasAppDrawer());
        AppSorter page = firstTilePage(activity);
        assertEquals(0, tiles(page).size());

        page.grid.performClick();
        Settle.run();
        pickPopupRow("Applications");
        List<BaseTile> placed = tiles(page);
        assertEquals(1, placed.size());
        String saved = placed.get(0).toJson().toString();

        controller.recreate();
        Settle.run();
        MainActivity again = controller.get();
        assertEquals(2, again.getPageCount());
        AppSorter restored = firstTilePage(again);
        assertEquals(page.getPageId(), restored.getPageId());
        List<BaseTile> back = tiles(restored);
        assertEquals(1, back.size());
        assertEquals(saved, back.get(0).toJson().toString());
    }
}
