/*
 * Exercises behaviour specific to single tile kinds on a freshly started home. It covers tile
 * groups opening in place or in a window, the cube's faces, the divider label, the analog clock's
 * AM/PM option, the flashlight's permission and torch, and the photo slide's folder choice. Each
 * test drives a tile through clicks, touches or menu picks and runs Settle.run so posted work
 * finishes. It then checks the views, or the layout that page.runUpdate writes and
 * AppSorter.loadLayout reads back.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.ss.view.PageTurnLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of their own of tile kinds: tile groups (their app tiles launch), the cube, the divider label, flashlight, photo slide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherAppsShadow.class)
public class TileKindsTest {
    /**
     * Set by each test before helpers such as group use it.
     */
    private MainActivity activity;
    private AppSorter page;

    /** A tile group of one installed app, as the add menu makes it. */
    private TileGroup group(ComponentName cn) {
        List<AppInfo> items = new ArrayList<>();
        // The item is looked up in the model by the component's short flattened name.
        items.add(AppSettings2.getInstance(activity).getItem(cn.flattenToShortString()));
        return TileGroup.create(activity, items);
    }

    @Test
    public void tileGroupExpandsInPlaceAndCollapsesOnBack() throws Exception {
        activity = Home.start();
        ComponentName cn = DrawerApps.install("org.example.mail", "Mail");
        page = Home.page(activity);
        TileGroup group = group(cn);
        page.addTile(group);
        Settle.run();
        // Opening in place adds a MenuPanel tile to the page itself, which the loop below finds by
        // type.
        group.performClick();
        Settle.run();
        MenuPanel panel = null;
        for (BaseTile tile : Home.tiles(page)) if (tile instanceof MenuPanel) panel = (MenuPanel) tile;
        assertNotNull(panel);
        // The panel must start at or below the group's bottom edge. Animator positions are used,
        // since they are the places the page assigns.
        assertTrue(panel.getLayoutAnimator().getTop() >= group.getLayoutAnimator().getBottom());
        List<BaseTile> inside = Home.tiles(panel.getLayout());
        assertEquals(1, inside.size());
        // Cleared so that the started activity checked next is the one this click launches.
        shadowOf(activity).clearNextStartedActivities();
        inside.get(0).performClick();
        Settle.run();
        assertEquals(cn, shadowOf(activity).getNextStartedActivity().getComponent());
        // Back collapses the group. After saving, the layout holds one entry, so the panel is not
        // stored.
        activity.onBackPressed();
        Settle.run();
        assertFalse(group.isExpanded());
        page.runUpdate();
        assertEquals(1, AppSorter.loadLayout(activity, page.getPageId()).length());
    }

    @Test
    public void cubeTurnsAndTakesATileOnEachFace() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        Home.add(page, "Cube");
        // The cube is the only tile on the page, so it is at index 0.
        DialogController cube = (DialogController) Home.tiles(page).get(0);
        PageTurnLayout faces = (PageTurnLayout) cube.getChildAt(0);
        // Tapping an empty face opens the add list, and picking Applications puts an app tile on
        // that face.
        faces.getPageAt(0).performClick();
        Settle.run();
        Home.pick("Applications");
        // Face 0 is read again after the turn and compared by identity, so a turn must change
        // which view is at index 0.
        View first = faces.getPageAt(0);
        assertTrue(first instanceof AppTile);
        // a swipe from right to left across the cube, through the activity's window
        int[] at = Touch.center(cube);
        // The drag starts 2 px inside the right edge and ends 2 px inside the left, so it stays on
        // the cube. For a 200 px wide cube centred at x, it runs from x+98 to x-98.
        Touch.drag(activity.getWindow().getDecorView(), at[0] + cube.getWidth() / 2f - 2, at[1], at[0] - cube.getWidth() / 2f + 2, at[1]);
        View second = faces.getPageAt(0);
        assertNotSame(first, second);
        second.performClick();
        Settle.run();
        // The second face gets its own tile, so two faces now hold tiles.
        Home.pick("Contacts");
        assertTrue(faces.getPageAt(0) instanceof AppTile);
        page.runUpdate();
        JSONArray saved = AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0).getJSONArray("t");
        int tiles = 0;
        // Empty faces are saved as nulls in t, so only the non-null slots are counted.
        for (int i = 0; i < saved.length(); i++) if (!saved.isNull(i)) tiles++;
        assertEquals(2, tiles);
    }

    @Test
    public void dividerLabelIsEditedAndSaved() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        Home.add(page, "Divider");
        DividerTile divider = (DividerTile) Home.tiles(page).get(0);
        // A long press opens the tile menu; its options button asks for the label in an edit box,
        // confirmed with "Work".
        Touch.press(activity, divider);
        Home.menuButton(R.id.btnOptions);
        Home.confirm(R.id.editText, "Work");
        // The label shows in the divider's first child at once, before anything is saved.
        assertEquals("Work", ((TextView) divider.getChildAt(0)).getText().toString());
        page.runUpdate();
        JSONObject saved = AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0);
        assertEquals("Work", saved.getString("l"));
    }

    /** On a 24-hour device the analog clock's "hide AM/PM" is unticked in its options: the marker shows, also after a restart. */
    @Test
    public void analogClockKeepsAmPmShownOnA24HourDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The 24-hour setting is written before the home starts, so the clock sees it when it is
        // made.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Home.setPaid(context);
        // A series file naming one page, and that page's layout holding a single entry with T 9,
        // the analog clock's type id in TileJsonTest.
        Home.write(new File(context.getFilesDir(), "series"), "[\"p1\"]");
        Home.write(new File(context.getFilesDir(), "layout/p1"), "[{\"T\":9}]");
        activity = Home.start();
        AnalogClockTile clock = Home.tile(activity, AnalogClockTile.class);
        // With no saved choice, the AM/PM marker starts invisible on this 24-hour device.
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.textAmPm).getVisibility());
        Touch.press(activity, clock);
        Home.menuButton(R.id.btnOptions);
        Home.pick("Options");
        CheckBox hideAmPm = ShadowDialog.getLatestDialog().findViewById(R.id.checkHideAmPm);
        // The box starts ticked here. Unticking and confirming saves the choice, and runUpdate
        // writes it.
        assertTrue(hideAmPm.isChecked());
        hideAmPm.setChecked(false);
        Home.confirm();
        Home.page(activity).runUpdate();
        // A restarted home builds the clock from the saved layout, and the marker now shows.
        clock = Home.tile(Home.start(), AnalogClockTile.class);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.textAmPm).getVisibility());
    }

    @Test
    public void flashlightTurnsTheBackTorchOnAndOff() throws Exception {
        activity = Home.start();
        Home.setPaid(activity);
        // One back-facing camera with a flash, registered as "0", gives the tile a torch to
        // switch.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", back);
        page = Home.page(activity);
        FlashlightTile tile = new FlashlightTile(activity);
        page.addTile(tile);
        Settle.run();
        // The CAMERA permission is defined and then denied, so the first tap meets a missing
        // permission.
        Home.definePermission(Manifest.permission.CAMERA);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tile.performClick();
        Settle.run();
        // The torch stays untouched; the permission is explained and asked for first.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once the permission is granted, taps alternate the torch: the first turns it on, the
        // next turns it off.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tile.performClick();
        Settle.run();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tile.performClick();
        Settle.run();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void photoSlideAsksForAFolderAndKeepsIt() throws Exception {
        activity = Home.start();
        page = Home.page(activity);
        PhotoSlideTile tile = new PhotoSlideTile(activity);
        page.addTile(tile);
        Settle.run();
        tile.performClick();
        Settle.run();
        // The tap asks for a document tree; the same request is answered below with a Pictures
        // tree and a read grant.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
        // Replying OK with a read grant lets the tile keep the permission, which shows up as one
        // persisted URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Settle.run();
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        page.runUpdate();
        // The saved p is compared against the URI that DocumentFile builds for the tree.
        assertEquals(DocumentFile.fromTreeUri(activity, tree).getUri().toString(), AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0).getString("p"));
    }

    @Test
    public void tileGroupSetToOpenInANewWindowSlidesInItsPage() throws Exception {
        activity = Home.start();
        ComponentName cn = DrawerApps.install("org.example.mail", "Mail");
        page = Home.page(activity);
        // w is set true on the group's saved form, and a new group is made from it with
        // createTile, so it carries that setting.
        JSONObject json = group(cn).toJson().put("w", true);
        TileGroup group = (TileGroup) BaseTile.createTile(activity, json, 0);
        page.addTile(group);
        Settle.run();
        group.performClick();
        Settle.run();
        // Opened in a window, the group shows a FolderView in the top layer instead of a panel on
        // the page.
        FolderView folder = Home.find(activity.getTopLayer(), FolderView.class);
        assertNotNull(folder);
        assertTrue(folder.isShown());
        List<BaseTile> inside = Home.tiles(folder);
        assertEquals(1, inside.size());
        shadowOf(activity).clearNextStartedActivities();
        inside.get(0).performClick();
        Settle.run();
        assertEquals(cn, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
