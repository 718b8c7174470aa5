/*
 * Checks that a home recreated by its activity controller rebuilds the same pages and the same
 * tile. The first tile page must keep its id, and its single tile must serialize to identical
 * JSON.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home starts with its pages, and a tile placed on a page comes back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class HomeRestartTest {
    @Test
    public void placedTileComesBackAfterRecreate() throws Exception {
        ActivityController<MainActivity> controller = Home.launch();
        MainActivity activity = controller.get();
        // First start: one tile page and the app drawer.
        assertEquals(2, activity.getPageCount());
        assertTrue(activity.hasAppDrawer());
        AppSorter page = Home.page(activity);
        assertEquals(0, Home.tiles(page).size());

        // Places one tile through the page's add tile and the Applications row of its menu.
        Home.add(page, "Applications");
        List<BaseTile> placed = Home.tiles(page);
        assertEquals(1, placed.size());
        String saved = placed.get(0).toJson().toString();

        // recreate destroys and rebuilds the activity, so the tile has to come back from what was
        // saved.
        controller.recreate();
        Settle.run();
        MainActivity again = controller.get();
        assertEquals(2, again.getPageCount());
        AppSorter restored = Home.page(again);
        assertEquals(page.getPageId(), restored.getPageId());
        List<BaseTile> back = Home.tiles(restored);
        assertEquals(1, back.size());
        assertEquals(saved, back.get(0).toJson().toString());
    }
}
