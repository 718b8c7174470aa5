/*
 * Exercises app folders end to end on a fixed-size screen: the home's drawer, the folder editor
 * activity, the folder page and the tile menu. Each folder lives as a JSON file in files/folders,
 * named by its id, with the label under "l" and the app keys under "i". Tests either make a folder
 * through the UI and read the file back, or write the file before the home starts so it loads at
 * launch. setUp installs three apps before each test and keeps the keys of Apple and Mango to
 * compare with folder contents.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** App folders: the folder editor, the folder in the drawer, the folder page and removal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FolderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keys returned by DrawerApps.add. Zebra's key is not kept because Zebra is only checked by
     * its label.
     */
    private String apple, mango;

    @Before
    public void setUp() {
        DrawerApps.add("com.example.zebra", "Zebra", 3000);
        apple = DrawerApps.add("com.example.apple", "Apple", 1000);
        mango = DrawerApps.add("com.example.mango", "Mango", 2000);
    }

    /**
     * The file the tests seed, read back and expect to be deleted.
     */
    private File folderFile(String id) {
        return new File(new File(context.getFilesDir(), "folders"), id);
    }

    /** The add button sends the edit intent, the editor names and saves the folder, and its result shows the folder in the drawer. */
    @Test
    public void newFolderFromEditor() throws Exception {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        // Settle.run lets the posted work finish before the started activity is read.
        drawer.findViewById(R.id.btnAdd).performClick();
        Settle.run();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(edit.getDataString().startsWith("com.android.cts.squarehomepro.appFolder://"));
        assertEquals(EditAppFolderActivity.class.getName(),
                context.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        String id = edit.getDataString().substring("com.android.cts.squarehomepro.appFolder://".length());

        EditAppFolderActivity editor = Home.start(EditAppFolderActivity.class, new Intent(edit));
        // Row 0 leads to the dialog whose editText takes the folder name.
        Home.clickRow(editor.getListView(), 0);
        Home.confirm(R.id.editText, "Fruits");
        // Back closes the editor and sets the result read below.
        editor.onBackPressed();
        Settle.run();
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(id, result.getStringExtra("EditAppFolderActivity.extra.ID"));
        assertTrue(result.getBooleanExtra("EditAppFolderActivity.extra.MODIFIED", false));
        assertEquals("Fruits", new JSONObject(Home.read(folderFile(id))).getString("l"));

        // Hands the editor's result to the home as the system would on return; the folder shows in
        // the drawer only after this.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        Settle.run();
        assertTrue(DrawerApps.labels(drawer).contains("Fruits"));
    }

    /** An editor closed without a change returns "not modified" and leaves no folder behind. */
    @Test
    public void editorWithoutChangeLeavesNoFolder() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        drawer.findViewById(R.id.btnAdd).performClick();
        Settle.run();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // launch keeps the controller, so the editor can be paused, stopped and destroyed once its
        // result is read.
        ActivityController<EditAppFolderActivity> editor = Home.launch(EditAppFolderActivity.class, new Intent(edit));
        editor.get().onBackPressed();
        Intent result = shadowOf(editor.get()).getResultIntent();
        editor.pause().stop().destroy();
        assertFalse(result.getBooleanExtra("EditAppFolderActivity.extra.MODIFIED", true));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        Settle.run();
        String[] folders = new File(context.getFilesDir(), "folders").list();
        // File.list gives null when the folders directory was never made, and that also counts as
        // no folders.
        assertEquals(0, folders == null ? 0 : folders.length);
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
    }

    /** A tap on a folder opens its page; its add button picks apps, which then leave the drawer; a tap in the folder launches. */
    @Test
    public void folderPageTakesAppsAndLaunches() throws Exception {
        // A folder with a label but no "i" array, written before the home starts so it loads with
        // the home.
        Home.write(folderFile("f1"), "{\"l\":\"Fruits\"}");
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        // The folder comes first, then the apps in alphabetical order.
        assertEquals(Arrays.asList("Fruits", "Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
        DrawerApps.tap(drawer, "Fruits");
        FolderView2 page = (FolderView2) ((android.view.ViewGroup) activity.getTopLayer()).getChildAt(0);
        GridView grid = page.getGridView();
        // An empty folder shows one cell, the add button. With two apps added, that button sits
        // last, so grid position 1 below is Mango.
        assertEquals(1, grid.getCount());
        Home.clickRow(grid, 0);
        DrawerApps.choose("Apple", "Mango");
        assertEquals(3, grid.getCount());
        // The apps keep the order in which they were chosen.
        assertEquals(Arrays.asList(apple, mango), Arrays.asList(Folder.getFolder(context, "f1").getAppAt(0), Folder.getFolder(context, "f1").getAppAt(1)));
        JSONObject stored = new JSONObject(Home.read(folderFile("f1")));
        assertEquals(2, stored.getJSONArray("i").length());
        // Apps placed in a folder leave the drawer list.
        assertEquals(Arrays.asList("Fruits", "Zebra"), DrawerApps.labels(drawer));

        Home.clickRow(grid, 1);
        assertEquals("com.example.mango.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Remove on a folder's tile menu, once confirmed, deletes its file and gives its apps back to the drawer. */
    @Test
    public void removeFolder() throws Exception {
        // Apple starts inside the folder, so the drawer leaves it out.
        Home.write(folderFile("f1"), "{\"l\":\"Fruits\",\"i\":[\"" + apple + "\"]}");
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        assertEquals(Arrays.asList("Fruits", "Mango", "Zebra"), DrawerApps.labels(drawer));
        // Opens the folder tile's menu; its remove button then asks for confirmation.
        DrawerApps.press(drawer, "Fruits");
        Home.menuButton(R.id.btnRemove);
        Home.confirm();
        assertFalse(folderFile("f1").exists());
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
    }
}
