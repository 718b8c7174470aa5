/*
 * Starts each picker activity with the intent the program builds and then acts as the user and as
 * the other side: it taps rows, answers the activities a picker starts for a result, and hands in
 * a pin request or a content provider. Results are read from the finished activity's result intent
 * through its Robolectric shadow. The image tests add files through addImage(), which answers the
 * image request with a file from tmp. grid() finds the list inside the pager on each call, because
 * the tests read it again after sorting and deleting. Settle.until waits for lists that fill in
 * later.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.squarehomepro.TestProvider.AddOn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app, shortcut, image and font pickers, each started with the intent the program sends. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Holds the source files for addImage. The picker copies them into the app's images directory,
     * and the tests check those copies, not these files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appPickerReturnsTheLaunchIntentOfTheTappedApp() {
        DrawerApps.add("com.example.zeta", "Zeta", 1);
        // Two apps, so the list must hold exactly two rows once it has loaded.
        DrawerApps.add("com.example.alpha", "Alpha", 2);
        // The process starts with the apps installed and loads its app list before any picker opens.
        TestApplication.start();
        // The picker reads the shared app list, so the test waits until AppSettings2 has finished
        // loading.
        Settle.until(() -> AppSettings2.getInstance(app).isLoaded());
        Intent intent = new Intent(app, PickApplicationActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, app.getString(R.string.application));
        // EXTRA_INTENT carries the launcher query that the program sends; the result is the chosen
        // app's component.
        intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity a = Home.start(PickApplicationActivity.class, intent);
        ListView list = a.findViewById(R.id.listMenu);
        Settle.until(() -> list.getCount() == 2);
        assertEquals("Alpha", ((AppInfo) list.getItemAtPosition(0)).getDisplayLabel(a).toString());

        // A row tap finishes the picker at once with RESULT_OK and the app's component, here
        // Alpha's Main activity.
        Home.clickRow(list, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), shadowOf(a).getResultIntent().getComponent());
    }

    @Test
    public void shortcutPickerListsCreateShortcutActivitiesAndReturnsTheirAnswer() {
        ComponentName maker = new ComponentName("com.example.tools", "com.example.tools.MakeShortcut");
        // Registers an activity that answers ACTION_CREATE_SHORTCUT, so the picker lists it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        Activity a = Home.start(PickShortcutActivity.class,
                new Intent(app, PickShortcutActivity.class).putExtra(Intent.EXTRA_TITLE, app.getString(R.string.shortcut)));
        ListView list = a.findViewById(R.id.listMenu);
        // Three rows: the registered maker at 0 and the string entry "com.ss.popupWidget" at 1.
        assertEquals(3, list.getCount());
        assertEquals("com.ss.popupWidget", list.getItemAtPosition(1));

        Home.clickRow(list, 0);
        // Row 0 starts the maker for a result. Its answer, fed back through receiveResult, becomes
        // the picker's result and carries its EXTRA_SHORTCUT_NAME through.
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
        assertEquals(maker, create.intent.getComponent());
        Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Made");
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, made);
        Settle.run();
        assertTrue(a.isFinishing());
        assertEquals("Made", shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void imagePickerAddsSortsDeletesAndReturnsImages() throws Exception {
        // With EXTRA_CLEAR_MENU_ON, the grid starts with a clear item, a null at position 0,
        // before the images.
        Intent intent = new Intent(app, PickImageActivity.class).putExtra("PickImageActivity.extra.EXTRA_CLEAR_MENU_ON", true);
        PickImageActivity a = Home.start(PickImageActivity.class, intent);
        addImage(a, "big.png", 300);
        addImage(a, "a small.png", 10);
        AbsListView grid = grid(a);
        // Two images plus the clear item give three rows, and in the starting order the small
        // image comes first.
        assertEquals(3, grid.getCount());
        assertNull(grid.getItemAtPosition(0));
        assertEquals("a small.png", grid.getItemAtPosition(1));

        // Sorting by recently added puts big.png, which was added first, last at position 2, and
        // stores the choice as 1 under ImageGridFragment.SORT_BY.
        shadowOf(a).clickMenuItem(R.id.menuSortByRecentlyAdded);
        Settle.run();
        assertEquals("big.png", grid(a).getItemAtPosition(2));
        assertEquals(1, AppSettings.getInt(app, "ImageGridFragment.SORT_BY", 0));

        // Long press selects; the button then deletes the selection.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        a.findViewById(R.id.btnFirst).performClick();
        Settle.run();
        assertFalse(new File(app.getFilesDir(), "images/big.png").exists());
        assertEquals(2, grid(a).getCount());

        Settle.until(() -> grid(a).getCount() == 2);
        // Row 1 is now the only image left, and tapping it returns BitmapLoader.toUri of its name
        // as the SELECTION extra.
        Home.clickRow(grid(a), 1);
        assertTrue(a.isFinishing());
        assertEquals(BitmapLoader.toUri("a small.png"), shadowOf(a).getResultIntent().getStringExtra("PickImageActivity.extra.SELECTION"));
    }

    @Test
    public void selectAllPassesOverTheClearItemAndDeletesEveryImage() throws Exception {
        // The intent the image setting of the icon style sends: the picker shows a Clear item first.
        Intent intent = new Intent(app, PickImageActivity.class).putExtra("PickImageActivity.extra.EXTRA_CLEAR_MENU_ON", true);
        PickImageActivity a = Home.start(PickImageActivity.class, intent);
        addImage(a, "one.png", 10);
        addImage(a, "two.png", 20);
        AbsListView grid = grid(a);

        // Select all after a long press on one image still leaves out the clear item: both files
        // are deleted and the grid ends with one row.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        shadowOf(a).clickMenuItem(R.id.menuSelectAll);
        a.findViewById(R.id.btnFirst).performClick();
        Settle.run();
        assertFalse(new File(app.getFilesDir(), "images/one.png").exists());
        assertFalse(new File(app.getFilesDir(), "images/two.png").exists());
        Settle.until(() -> grid(a).getCount() == 1);
    }

    @Test
    public void fontPickerReturnsPathAndStyle() {
        Intent intent = new Intent(app, PickTypefaceActivity.class)
                .putExtra("PickTypefaceActivity.extra.STYLE", Typeface.ITALIC)
                .putExtra("PickTypefaceActivity.extra.TEXT", "Sample");
        PickTypefaceActivity a = Home.start(PickTypefaceActivity.class, intent);
        Menu menu = shadowOf(a).getOptionsMenu();
        // The ITALIC style extra shows as a checked italic item. Picking bold adds to it, so the
        // style returned is BOLD_ITALIC.
        assertTrue(menu.findItem(R.id.menuItalic).isChecked());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuBold));
        Settle.run();
        ListView list = (ListView) grid(a);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i));
        // Four entries in this order; row 1's entry is returned as the PATH extra.
        assertArrayEquals(new Object[] {"<d>", "<r>", "<n>", "<m>"}, names.toArray());

        Home.clickRow(list, 1);
        assertTrue(a.isFinishing());
        assertEquals("<r>", shadowOf(a).getResultIntent().getStringExtra("PickTypefaceActivity.extra.PATH"));
        assertEquals(Typeface.BOLD_ITALIC, shadowOf(a).getResultIntent().getIntExtra("PickTypefaceActivity.extra.STYLE", -1));
    }

    @Test
    public void confirmedPinRequestAddsTheShortcutToTheHomePage() {
        MainActivity home = Home.start();
        // Counts the tiles on the page that the activity picks for new shortcuts, because the
        // pinned shortcut must land there.
        AppSorter page = home.getPageForShortcut();
        int tiles = Home.tiles(page).size();
        // As the system hands it on: the requesting app's activity filled in.
        ShortcutInfo info = new ShortcutInfo.Builder(app, "s1").setShortLabel("Pinned").setActivity(new ComponentName(app, MainActivity.class))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).build();
        boolean[] accepted = {false};
        // Answers the request's calls in process: getShortcutInfo hands over the built shortcut,
        // and accept records that the activity accepted it and returns true.
        IPinItemRequest request = new IPinItemRequest.Default() {
            @Override
            public ShortcutInfo getShortcutInfo() {
                return info;
            }

            @Override
            public boolean accept(Bundle options) {
                return accepted[0] = true;
            }
        };
        // Wraps that object as a shortcut-type PinItemRequest, sent in the extra that goes with
        // ACTION_CONFIRM_PIN_SHORTCUT.
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        Activity a = Home.start(ConfirmPinActivity.class, intent);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pinned", ((TextView) dlg.findViewById(R.id.text)).getText().toString());

        // Confirming must call accept, add one tile to that page, show the shortcut_added toast
        // with the label, and finish the activity.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertTrue(accepted[0]);
        assertEquals(tiles + 1, Home.tiles(page).size());
        assertEquals(app.getString(R.string.shortcut_added, "Pinned"), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addOnControllersAreReadAndSetThroughItsProvider() {
        // Registers AddOn at the authority "test.addon", the same value that EXTRA_PROVIDER names,
        // with its stored values set to power off and level 4.
        Robolectric.setupContentProvider(AddOn.class, "test.addon");
        AddOn.values.put("power", "false");
        AddOn.values.put("level", "4");
        Intent intent = new Intent(app, AddOnControllerActivity.class).putExtra(AddOn.X + "EXTRA_PROVIDER", "test.addon")
                .putExtra(AddOn.X + "EXTRA_DEVICE_ID", "lamp");
        AddOnControllerActivity a = Home.start(AddOnControllerActivity.class, intent);
        // The title and two preferences come from the provider for device "lamp"; power is a
        // switch, off as stored.
        assertEquals("Lamp", a.getTitle().toString());
        PreferenceScreen screen = a.getPreferenceScreen();
        assertEquals(2, screen.getPreferenceCount());
        assertEquals("Power", screen.getPreference(0).getTitle().toString());
        assertFalse(((SwitchPreference) screen.getPreference(0)).isChecked());

        // Tapping the switch writes "true" back through the provider and checks the switch.
        Home.clickRow(a.getListView(), 0);
        assertEquals("true", AddOn.values.get("power"));
        assertTrue(((SwitchPreference) screen.getPreference(0)).isChecked());
    }

    /** Taps the add button and answers the system's image picker with a file of the given size. */
    private void addImage(Activity a, String name, int size) throws Exception {
        // Each 'x' is one byte, so a size of 300 gives a 300-byte file, and the copy in images
        // must have the same length. btnFirst starts ACTION_GET_CONTENT for a result, which is
        // answered with the file's uri. The grid count is read first, so the wait ends once the
        // copy shows as one more row.
        File f = tmp.newFile(name);
        Home.write(f, new String(new char[size]).replace('\0', 'x'));
        a.findViewById(R.id.btnFirst).performClick();
        ShadowActivity.IntentForResult get = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
        int count = grid(a).getCount();
        shadowOf(a).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Settle.until(() -> grid(a).getCount() == count + 1);
        assertEquals(size, new File(app.getFilesDir(), "images/" + name).length());
    }

    /** The list or grid of the pager's page. */
    private static AbsListView grid(Activity a) {
        // Returns the first AbsListView among the pager's children, looked up again on each call.
        ViewGroup pager = a.findViewById(R.id.pager);
        for (int i = 0; ; i++) if (pager.getChildAt(i) instanceof AbsListView) return (AbsListView) pager.getChildAt(i);
    }
}
