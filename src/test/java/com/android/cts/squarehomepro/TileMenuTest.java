/*
 * Tests the tile menu's actions on a freshly started home: remove, resize, select and cut, style,
 * and launch options. It also covers the event calendar's options across recreation, moving a tile
 * with keys, and dragging tiles to a column or into an open group. Most tests put an app drawer
 * tile on the first page and long-press it through tileWithMenu. saved writes the page with
 * runUpdate and returns its first layout entry, so assertions check storage as well as views.
 * Drags are sent as touch events to the activity, and the main looper is advanced by fixed times
 * so timed callbacks fire.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;

import com.ss.view.MenuLayout;
import com.ss.view.NeedleGaugeView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The tile menu (BaseTile.showTileMenu, menu_tile): remove, resize, select, move, style and launch options. */
@RunWith(RobolectricTestRunner.class)
public class TileMenuTest {
    private MainActivity activity;
    private AppSorter page;

    /** An app drawer tile on the first page, its menu open. */
    private BaseTile tileWithMenu() {
        activity = Home.start();
        page = Home.page(activity);
        Home.add(page, "Applications");
        BaseTile tile = Home.tiles(page).get(0);
        // A long press opens the menu; the assert fails the test early if it did not open.
        Touch.press(activity, tile);
        assertTrue(MenuLayout.isShowing());
        return tile;
    }

    /** A tile held past the drag time at a point of the screen, drawn to another point in ten moves and let go there. */
    private void dragTile(int[] from, float x1, float y1) {
        float x = from[0], y = from[1];
        // One down time t is shared by the whole gesture, as a single MotionEvent stream requires.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is advanced rather than slept, so delayed callbacks fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 1; i <= 10; i++) {
            // Move i of 10 covers i tenths of the way. From x 100 to 300, move 3 is at 160, and
            // move 10 lands on the drop point.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (x1 - x) * i / 10f, y + (y1 - y) * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        Settle.run();
    }

    private JSONObject saved() throws Exception {
        // Writes the layout first so the file matches the views. optJSONObject gives null when the
        // page has no entry, as after a remove.
        page.runUpdate();
        return AppSorter.loadLayout(activity, page.getPageId()).optJSONObject(0);
    }

    @Test
    public void removeTakesTheTileOffThePage() throws Exception {
        tileWithMenu();
        Home.menuButton(R.id.btnRemove);
        assertFalse(MenuLayout.isShowing());
        assertTrue(Home.tiles(page).isEmpty());
        assertNull(saved());
    }

    @Test
    public void resizeToLargeTakesTwoByTwoCells() throws Exception {
        BaseTile tile = tileWithMenu();
        // The tile's height before resizing, taken as one cell.
        int size = tile.getHeight();
        Home.menuButton(R.id.btnResize);
        Home.pick("Large");
        int orientation = BaseTile.getOrientation(activity), columns = BaseTile.getColumnCount(activity);
        assertEquals(2, tile.getSlotWidth(orientation, columns));
        assertEquals(2, tile.getSlotHeight(orientation, columns));
        // A large tile must be twice that height, measured between the animator's target edges.
        assertEquals(2 * size, tile.getLayoutAnimator().getBottom() - tile.getLayoutAnimator().getTop());
        // Lp is keyed by the column count; W and H of 2 in that cell make a two-by-two tile.
        JSONObject cell = saved().getJSONObject("Lp").getJSONObject(Integer.toString(columns));
        assertEquals(2, cell.getInt("W"));
        assertEquals(2, cell.getInt("H"));
    }

    @Test
    public void selectedTileIsCutAndPastedBack() throws Exception {
        BaseTile tile = tileWithMenu();
        Home.menuButton(R.id.btnSelect);
        assertTrue(activity.isSelectionMode());
        View bar = activity.findViewById(R.id.layoutSelectionBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Cut takes the tile off the page and ends selection mode. Paste from the add menu puts
        // back the very same object.
        bar.findViewById(R.id.btnCut).performClick();
        Settle.run();
        assertTrue(Home.tiles(page).isEmpty());
        assertFalse(activity.isSelectionMode());
        Home.add(page, "Paste");
        assertSame(tile, Home.tiles(page).get(0));
    }

    @Test
    public void styleChosenInOptionsIsSaved() throws Exception {
        tileWithMenu();
        Home.menuButton(R.id.btnOptions);
        Home.pick("Style");
        // Picks the style labelled with #4; it is saved as S 3, one less than the number shown.
        Home.pick(activity.getString(R.string.style) + " #4");
        assertEquals(View.VISIBLE, activity.getSeriesFrame().getVisibility());
        JSONObject json = saved();
        assertEquals(3, json.getInt("S"));
        assertFalse(json.getBoolean("EO"));
    }

    @Test
    public void launchOptionsSetRotationAndVolumeOnTap() throws Exception {
        BaseTile tile = tileWithMenu();
        Home.menuButton(R.id.btnOptions);
        Home.pick("Launch options");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerAutoRotate)).setSelection(1);
        ((Switch) dialog.findViewById(R.id.switchVolume)).setChecked(true);
        ((NeedleGaugeView) dialog.findViewById(R.id.tunerVolume)).setPosition(40);
        // Auto-rotate index 1 and volume 40 are saved as R 1 and VL 40.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Settle.run();
        JSONObject json = saved();
        assertEquals(40, json.getInt("VL"));
        assertEquals(1, json.getInt("R"));
        // Back closes the menu, so the following click launches the tile.
        activity.onBackPressed();
        assertFalse(MenuLayout.isShowing());
        tile.performClick();
        Settle.run();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is 40 percent of the maximum with integer division; a maximum of 15 gives 6.
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Rotation choice 1 sets accelerometer rotation to 1; -1 is returned only if the setting
        // is missing.
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void eventCalendarOptionsOpenWhileTheHomeIsRecreated() throws Exception {
        // A controller rather than a plain activity, so the home can be recreated later in this
        // test.
        ActivityController<MainActivity> controller = Home.launch();
        activity = controller.get();
        Home.setPaid(activity);
        page = Home.page(activity);
        TileEventCalendar tile = new TileEventCalendar(activity);
        page.addTile(tile);
        Settle.run();
        Touch.press(activity, tile);
        Home.menuButton(R.id.btnOptions);
        Home.pick("Options");
        activity.getFragmentManager().executePendingTransactions();
        // The options dialog is a fragment with this tag, found once pending transactions have
        // run.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TileEventCalendar.OptionsDlgFragment"));
        // turned, the home is made anew with the dialog's fragment restored
        controller.recreate();
        Settle.run();
        activity = controller.get();
        activity.getFragmentManager().executePendingTransactions();
        // with no tile to write to, the restored dialog closes
        assertNull(activity.getFragmentManager().findFragmentByTag("TileEventCalendar.OptionsDlgFragment"));
    }

    @Test
    public void moveButtonMovesTheTileWithArrowKeys() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        Home.add(page, "Applications");
        BaseTile tile = Home.tiles(page).get(0);
        // keys take the window out of touch mode, as on a device
        tile.requestFocusFromTouch();
        // The centre key is held for 1.5 s of looper time and then released, which opens the tile
        // menu as a long press does.
        tile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        tile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Settle.run();
        // In move mode, the arrow keys below go to the activity rather than to the tile.
        Home.menuButton(R.id.btnMove);
        int orientation = BaseTile.getOrientation(activity), columns = BaseTile.getColumnCount(activity);
        int from = tile.getSlotRow(orientation, columns);
        int left = tile.getLayoutAnimator().getLeft();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Settle.run();
        // One press to the right raises getSlotRow by one, the same value that is saved as X
        // below.
        assertEquals(from + 1, tile.getSlotRow(orientation, columns));
        // Tiles slide to their places in real time; the place the page gives is the animator's target.
        assertEquals(left + tile.getWidth(), tile.getLayoutAnimator().getLeft());
        assertEquals(from + 1, saved().getJSONObject("Lp").getJSONObject(Integer.toString(columns)).getInt("X"));
    }

    @Test
    public void draggedTileMovesToTheColumnItIsDroppedOn() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        Home.add(page, "Applications");
        Home.add(page, "Contacts");
        BaseTile tile = Home.tiles(page).get(0);
        int orientation = BaseTile.getOrientation(activity), columns = BaseTile.getColumnCount(activity);
        int[] at = Touch.center(tile);
        // Drop point is two tile widths right and one tile height down from the first tile's
        // centre, which lands in column 2.
        dragTile(at, at[0] + tile.getWidth() * 2, at[1] + tile.getHeight());
        assertSame(page, tile.getParent());
        assertEquals(2, tile.getSlotRow(orientation, columns));
        page.runUpdate();
        JSONArray saved = AppSorter.loadLayout(activity, page.getPageId());
        int dropped = -1;
        for (int i = 0; i < saved.length(); i++) {
            JSONObject entry = saved.getJSONObject(i);
            // Each entry's t holds a JSON string. The entry whose inner t is 1 is taken as the
            // dragged tile's entry.
            if (new JSONObject(entry.getString("t")).getInt("t") == 1) {
                dropped = entry.getJSONObject("Lp").getJSONObject(Integer.toString(columns)).getInt("X");
            }
        }
        assertEquals(2, dropped);
    }

    @Test
    public void tileDraggedIntoAnOpenTileGroupShowsThere() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        // An empty group, so its panel opens with nothing inside.
        TileGroup group = TileGroup.create(activity, new ArrayList<>());
        page.addTile(group);
        Home.add(page, "Applications");
        // Index 1, because the group is at index 0 on the page.
        BaseTile tile = Home.tiles(page).get(1);
        group.performClick();
        Settle.run();
        MenuPanel panel = null;
        for (BaseTile t : Home.tiles(page)) if (t instanceof MenuPanel) panel = (MenuPanel) t;
        // The panel opens over real time; the drop aims at it once it is fully open.
        MenuPanel opening = panel;
        Settle.until(() -> opening.getHeight() >= opening.getLayout().getHeight());
        int[] to = Touch.center(panel.getLayout());
        dragTile(Touch.center(tile), to[0], to[1]);
        // After the drop the tile belongs to the panel's layout and stays visible there.
        assertSame(panel.getLayout(), tile.getParent());
        assertEquals(View.VISIBLE, tile.getVisibility());
    }
}
