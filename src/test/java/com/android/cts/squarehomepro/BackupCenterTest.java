/*
 * Drives BackupManagementActivity under Robolectric, with LauncherAppsShadow, through new backups,
 * overwrite, restore, delete, rename, zip export and import, and a refused migration. A backup is
 * a folder named with a leading dot under UiUtils.getBackupDir, holding copies of listed folders
 * of the files dir plus a "prefs" JSON of the settings; the list shows the name without the dot.
 * Each test seeds files with Home.write, starts the activity, taps buttons, rows or menu entries,
 * and confirms dialogs with positive, which also lets queued work progress. Picker results come in
 * through answer as RESULT_OK with a Uri.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The backup centre as the settings screen opens it: backup, restore, delete, rename, zip export/import, migration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherAppsShadow.class)
public class BackupCenterTest {

    /**
     * Holds the exported zip and the migration source outside the backup dir, so neither ever
     * appears in the list.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File files;
    private File backups;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        backups = UiUtils.getBackupDir(app);
        // The backup dir is cached for the process, so earlier tests' backups are removed.
        CommonUtils.deleteRecursively(backups, null, null);
        backups = UiUtils.getBackupDir(app);
    }

    @Test
    public void newBackupCopiesListedFoldersAndSettings() throws Exception {
        // "layout" and "images" are folders a backup copies, while "notListed" is not, so the
        // check below can tell them apart.
        Home.write(new File(files, "layout/page1"), "L1");
        Home.write(new File(files, "images/a.png"), "IMG");
        Home.write(new File(files, "notListed/x"), "X");
        // This value must show up in the backup's "prefs" file.
        AppSettings.setInt(app, "pageLabelSize", 33);
        BackupManagementActivity a = start();

        // With nothing selected, btnFirst opens the dialog for naming a new backup.
        a.findViewById(R.id.btnFirst).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The suggested name is "backup_" followed by today's date as yyMMdd in the default
        // locale.
        String name = "backup_" + new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
        assertEquals(name, ((EditText) dlg.findViewById(R.id.editText)).getText().toString());
        positive(dlg);

        // The backup lives in a folder named after it, with a leading dot.
        File target = new File(backups, "." + name);
        assertEquals("L1", Home.read(new File(target, "layout/page1")));
        assertEquals("IMG", Home.read(new File(target, "images/a.png")));
        assertFalse(new File(target, "notListed").exists());
        JSONObject prefs = new JSONObject(Home.read(new File(target, "prefs")));
        assertEquals(33, prefs.getInt("pageLabelSize"));
        assertEquals(1, list(a).getCount());
        // The row shows the name without the dot.
        assertEquals(name, ((TextView) list(a).getChildAt(0).findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void overwritingABackupLeavesNothingOfTheOldOne() throws Exception {
        // A file in an existing ".mine" backup that the new one does not contain; it must be gone
        // after the overwrite.
        Home.write(new File(backups, ".mine/layout/stale"), "S");
        Home.write(new File(files, "layout/page1"), "L1");
        BackupManagementActivity a = start();

        a.findViewById(R.id.btnFirst).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.editText)).setText("mine");
        positive(dlg);
        // Reusing a name asks for confirmation with already_exists; confirming replaces the whole
        // folder rather than merging into it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.already_exists), ((TextView) confirm.findViewById(R.id.textMessage)).getText().toString());
        positive(confirm);

        assertEquals("L1", Home.read(new File(backups, ".mine/layout/page1")));
        assertFalse(new File(backups, ".mine/layout/stale").exists());
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void restoreReplacesFilesAndSettings() throws Exception {
        // The home had two tiles when the backup was made, and a third one since.
        ActivityController<MainActivity> home = Home.launch();
        AppSorter page = Home.page(home.get());
        Home.add(page, "Applications");
        Home.add(page, "Contacts");
        // Writes the page's layout file, which then holds two tiles and is copied into ".old"
        // below.
        page.runUpdate();
        File layout = new File(files, "layout/" + page.getPageId());
        String twoTiles = Home.read(layout);
        BackupManagementActivity a = prepareRestore();
        // The current series and the two-tile layout go into ".old", so restoring it brings back
        // this page with two tiles.
        Home.write(new File(backups, ".old/series"), Home.read(new File(files, "series")));
        Home.write(new File(backups, ".old/layout/" + page.getPageId()), twoTiles);
        Home.add(page, "Applications");
        // The home is stopped while the restore runs and restarted afterwards.
        home.pause().stop();
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        home.restart().resume();
        Settle.run();
        // The third tile, added after the backup, is gone once the home reloads.
        assertEquals(2, Home.tiles(Home.page(home.get())).size());
        assertEquals(twoTiles, Home.read(layout));

        // page1 comes from the backup and page2, which exists only now, is removed; "prefs" is
        // applied as settings (33) instead of being copied into the files dir.
        assertEquals("old", Home.read(new File(files, "layout/page1")));
        assertFalse(new File(files, "layout/page2").exists());
        assertEquals("oldTag", Home.read(new File(files, "tags/t")));
        assertFalse(new File(files, "prefs").exists());
        assertEquals(33, AppSettings.getInt(app, "pageLabelSize", 0));
        // After a successful restore the activity finishes and shows the success toast.
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreKeepingFoldersLeavesTagsAndFolders() throws Exception {
        BackupManagementActivity a = prepareRestore();
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dlg.findViewById(R.id.checkKeepFolders)).setChecked(true);
        positive(dlg);

        assertEquals("old", Home.read(new File(files, "layout/page1")));
        assertEquals("newTag", Home.read(new File(files, "tags/t")));
        assertEquals(33, AppSettings.getInt(app, "pageLabelSize", 0));
    }

    @Test
    public void deleteRemovesOnlyCheckedBackups() throws Exception {
        Home.write(new File(backups, ".one/layout/p"), "1");
        Home.write(new File(backups, ".two/layout/p"), "2");
        BackupManagementActivity a = start();
        // The row is found by its text, since the test does not rely on list order.
        int row = rowOf(a, "one");

        // Tapping a row's icon checks it and enters selection mode; btnFirst then deletes the
        // checked backups after confirmation.
        list(a).getChildAt(row).findViewById(R.id.icon).performClick();
        a.findViewById(R.id.btnFirst).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());

        assertFalse(new File(backups, ".one").exists());
        assertTrue(new File(backups, ".two/layout/p").exists());
        assertEquals(1, list(a).getCount());
        // Selection mode ends once the delete is done.
        assertFalse(a.isSelecting());
    }

    @Test
    public void renameMovesTheFolder() throws Exception {
        Home.write(new File(backups, ".one/layout/p"), "1");
        BackupManagementActivity a = start();

        list(a).getChildAt(0).findViewById(R.id.icon).performClick();
        menu(a, R.string.rename);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dlg.findViewById(R.id.editText);
        // A name with a space and a hyphen is refused by the field as a whole, leaving it empty,
        // while letters, digits and an underscore pass.
        edit.setText("my new-name");
        assertEquals("", edit.getText().toString());
        edit.setText("renamed_2");
        positive(dlg);

        assertEquals("1", Home.read(new File(backups, ".renamed_2/layout/p")));
        assertFalse(new File(backups, ".one").exists());
        assertEquals("renamed_2", ((TextView) list(a).getChildAt(0).findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void exportedZipImportsAsAnotherBackup() throws Exception {
        // The space in the file name checks how zip entry names encode it and that import decodes
        // it back.
        Home.write(new File(backups, ".work/layout/my page"), "P");
        Home.write(new File(backups, ".work/prefs"), "{}");
        BackupManagementActivity a = start();

        list(a).getChildAt(0).findViewById(R.id.icon).performClick();
        menu(a, R.string.export_backup);
        // Export asks for a CREATE_DOCUMENT with the backup name plus ".zip", without the dot, as
        // the suggested title.
        ShadowActivity.IntentForResult export = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        assertEquals("work.zip", export.intent.getStringExtra(Intent.EXTRA_TITLE));
        File zip = new File(tmp.getRoot(), "work.zip");
        // The streams a document provider would hand out for the picked file.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.fromFile(zip), new FileOutputStream(zip));
        // Delivering the picked Uri makes the activity write the zip into the stream registered
        // above.
        answer(a, export, Uri.fromFile(zip));
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The space may be encoded as "+" or as "%20"; either is accepted.
        assertTrue(names.toString(), names.contains("layout/my+page") || names.contains("layout/my%20page"));

        menu(a, R.string.import_backup);
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Import reads the same zip back; the new backup is named after the file, giving the
        // folder ".work.zip".
        shadowOf(app.getContentResolver()).registerInputStream(Uri.fromFile(zip), new FileInputStream(zip));
        answer(a, open, Uri.fromFile(zip));

        // The file inside the imported backup is byte for byte the original, with "my page"
        // decoded again.
        assertArrayEquals(Files.readAllBytes(new File(backups, ".work/layout/my page").toPath()),
                Files.readAllBytes(new File(backups, ".work.zip/layout/my page").toPath()));
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void migrationRefusesAFolderOfAnotherName() throws Exception {
        // The source folder is named "old_backups", not the name the migration expects, and holds
        // one backup ".b1".
        File old = tmp.newFolder("old_backups");
        Home.write(new File(old, ".b1/prefs"), "{}");
        BackupManagementActivity a = start();
        TextView empty = a.findViewById(R.id.textEmpty);
        // With no backups the empty text shows, and tapping it offers to migrate backups from a
        // picked folder.
        assertEquals(View.VISIBLE, empty.getVisibility());

        empty.performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // TreeProvider.treeUri gives a tree Uri for the folder, answering the OPEN_DOCUMENT_TREE
        // request.
        answer(a, pick, TreeProvider.treeUri(old));

        assertEquals(app.getString(R.string.wrong_folder_selected), ShadowToast.getTextOfLatestToast());
        // The refusal copies nothing into the backup dir.
        assertEquals(0, backups.list().length);
    }

    /** A backup ".old" made from other settings and files than the current ones. */
    private BackupManagementActivity prepareRestore() throws Exception {
        AppSettings.setInt(app, "pageLabelSize", 33);
        File old = new File(backups, ".old");
        Home.write(new File(old, "prefs"), AppSettings.exportSettings(app).toString());
        Home.write(new File(old, "layout/page1"), "old");
        Home.write(new File(old, "tags/t"), "oldTag");
        AppSettings.setInt(app, "pageLabelSize", 10);
        Home.write(new File(files, "layout/page2"), "new");
        Home.write(new File(files, "tags/t"), "newTag");
        return start();
    }

    private BackupManagementActivity start() {
        return Home.start(BackupManagementActivity.class, new Intent(app, BackupManagementActivity.class));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    /**
     * Searches only the rows currently laid out as children, and fails the test when no title
     * matches.
     */
    private static int rowOf(Activity a, String title) {
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private static void positive(AlertDialog dlg) {
        // Every confirmation goes through here, so the work started by the click can progress
        // before the next check.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.progress();
    }

    private static void answer(Activity a, ShadowActivity.IntentForResult request, Uri uri) {
        // Feeds the request's result to the activity as if the picker had returned the Uri.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Settle.progress();
        // An import lists its backup 500 ms after the worker ends, which may be after the dialog closed.
        Settle.run();
    }

    /** Opens the menu from the title bar's button and taps the entry with the given title. */
    private static void menu(Activity a, int title) {
        // The menu button sits in the action bar's custom view, and the popup opens in its own top
        // window, hence Home.topWindow.
        a.getActionBar().getCustomView().findViewById(R.id.btnMenu).performClick();
        Settle.run();
        ListView popup = Home.topWindow(a).findViewById(R.id.listMenu);
        assertNotNull("no menu shown", popup);
        for (int i = 0; i < popup.getCount(); i++) {
            // Menu items are CharSequences, so contentEquals compares them with the title string.
            if (a.getString(title).contentEquals((CharSequence) popup.getItemAtPosition(i))) {
                Home.clickRow(popup, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }
}
