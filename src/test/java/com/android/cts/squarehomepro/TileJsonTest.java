/*
 * Checks that each tile kind survives a save and reload. The test writes one JSON entry per kind
 * into the first page, lets the page save, and starts the home again. It then compares each loaded
 * tile's class and toJson output with what was written. Keys starting with L are left out of the
 * key-by-key comparison, and only H from the Lp cell is checked. The cube's nested tile list is
 * checked only by its first entry's T and a null second slot.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved form of each tile kind: a page written by toJson and read back through BaseTile.createTile. */
@RunWith(RobolectricTestRunner.class)
public class TileJsonTest {
    /** Saved type id, the class it must come back as, and settings of that kind. */
    private static final Object[][] KINDS = {
            {0, AppTile.class, "{'t':'{\"T\":0,\"c\":\"org.example.notes\\\\/.Main\"}','l':'Notes'}"},
            {1, TileAppWidget.class, "{'p':'org.example.w/.Clock','id':7}"},
            {2, BlankStyleView.class, "{}"},
            {3, DividerTile.class, "{'l':'Work'}"},
            {4, PhotoSlideTile.class, "{'d3':true}"},
            {5, ClockTile.class, "{'l':'Home','tz':'Europe/Paris','h24':true,'hs':true}"},
            {6, TileCalendar.class, "{'hm':true,'a':false}"},
            {7, TileGroup.class, "{'id':'g1','l':'Games'}"},
            {8, SystemMonitorTile.class, "{'c':false,'r':false,'s':true,'x':true,'b':false,'bp':true}"},
            {9, AnalogClockTile.class, "{'l':'Tokyo','tz':'Asia/Tokyo','ha':true}"},
            {10, BatterySaverTile.class, "{}"},
            {11, CompassTile.class, "{}"},
            {12, DialogController.class, "{'t':[{'T':2},null,null,null,null,null],'f':true,'r':2,'s':true}"},
            {13, FlashlightTile.class, "{'l':'Torch'}"},
            {14, ContactsTileView.class, "{'da':true}"},
            {16, MemoryItem.class, "{}"},
            {17, BackupItem.class, "{}"},
            {18, SdCardItem.class, "{}"},
            {19, AddOnTile.class, "{'p':'org.example.addon','i':'lamp'}"},
            {1000, TileEventCalendar.class, "{'h':true,'a':false}"},
    };

    @Test
    public void savedTilesComeBackAsTheirKindWithTheirSettings() throws Exception {
        MainActivity activity = Home.start();
        // Several kinds here are gated while unpaid (see TileLicenceTest), so paid is set before
        // the tiles are loaded.
        Home.setPaid(activity);
        AppSorter page = Home.page(activity);
        // Lp cells are keyed by the current column count; the same key is used when the cell is
        // read back below.
        String column = Integer.toString(BaseTile.getColumnCount(activity));
        JSONObject[] saved = new JSONObject[KINDS.length];
        JSONArray array = new JSONArray();
        for (int i = 0; i < KINDS.length; i++) {
            JSONObject json = new JSONObject((String) KINDS[i][2]);
            // Every entry gets its T from KINDS, EO false and S 4. The loop below compares these
            // keys after reload like the kind's own.
            json.put("T", KINDS[i][0]).put("EO", false).put("S", 4);
            // Entry i gets O equal to i and H 2. The loop below matches loaded tiles to KINDS by
            // index and checks that H survives.
            json.put("Lp", new JSONObject().put(column, new JSONObject("{'O':" + i + ",'X':0,'H':2}"))).put("Ll", new JSONObject());
            saved[i] = json;
            array.put(json);
        }
        // The page is filled, posted work is settled, and runUpdate writes the layout that the
        // restart reads.
        page.loadJSONArray(array, true);
        Settle.run();
        page.runUpdate();

        // Starting the home again reads the page back from what was saved, so these tiles come
        // only through storage.
        List<BaseTile> loaded = Home.tiles(Home.page(Home.start()));
        assertEquals(KINDS.length, loaded.size());
        for (int i = 0; i < KINDS.length; i++) {
            BaseTile tile = loaded.get(i);
            assertEquals(KINDS[i][1], tile.getClass());
            JSONObject json = tile.toJson();
            for (Iterator<String> keys = saved[i].keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The cube's t is compared loosely: only its first face's T, and that the second
                // face is null.
                if (key.equals("t") && tile instanceof DialogController) {
                    assertEquals(2, json.getJSONArray(key).getJSONObject(0).getInt("T"));
                    assertTrue(json.getJSONArray(key).isNull(1));
                } else if (!key.startsWith("L")) assertEquals(KINDS[i][1] + " " + key, saved[i].get(key).toString(), json.get(key).toString());
            }
            // H is checked inside its column's cell, because keys starting with L are skipped in
            // the loop above.
            assertEquals(KINDS[i][1].toString(), 2, json.getJSONObject("Lp").getJSONObject(column).getInt("H"));
        }
    }
}
