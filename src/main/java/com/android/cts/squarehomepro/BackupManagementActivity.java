/*
 * Lists the backup folders kept in the app's backup directory and lets the user create, restore,
 * rename, delete, export and import them. Each backup is a dot-prefixed folder. backupFiles holds
 * them newest first and is the adapter's own backing list, so list positions index it directly and
 * every change to it must be followed by notifyDataSetChanged. A long press or an icon tap
 * switches the list to multiple-choice mode. That mode turns the floating button from new-backup
 * into delete and decides which context menu is inflated. Long work runs through
 * CommonUtils.showProgressDialog listeners, defined here or in the task classes, whose background
 * code posts progress and results back to the UI thread.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.view.AnimateListView;
import com.ss.view.FloatingButton;
import com.ss.view.TipLayout;

import app.display.DisplayUtils;
import app.display.ZipUtils;
import app.result.ResultActivity;
import app.result.ResultHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class BackupManagementActivity extends ResultActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    // true when installed before the cut-off time and updated afterwards
    private boolean shouldShowInfo() {
        boolean shouldShowInfo = false;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A package that was never updated has equal install and update times, so fresh
            // installs never see the notice.
            if (pi.firstInstallTime < pi.lastUpdateTime) {
                if (pi.firstInstallTime < 1627171140000L) {
                    shouldShowInfo = true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        // A failed lookup of the app's own package leaves the result false, so no notice is shown.
        return shouldShowInfo;
    }

    /**
     * Shows the message passed under the "msg" argument with a single OK button. Dismissing it
     * finishes the host activity, so it is used for an error the screen cannot continue past.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @SuppressWarnings("deprecation")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TitledDialogBuilder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(getArguments().getString("msg"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The fragment may already be detached when it is dismissed, and then there is no
            // activity to finish.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Caches a row's sub-views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

    /**
     * Backing list of the adapter, sorted newest first. DeleteBackupsTask and CopyBackupsTask also
     * change it through the activity, always on the UI thread.
     */
    ArrayList<File> backupFiles = new ArrayList<>();
    ArrayAdapter<File> adapter;
    /**
     * prepareAnimation is called on this list before the data changes made after a backup, import,
     * copy or delete.
     */
    AnimateListView listView;
    private TextView emptyView;
    private FloatingButton fab;

    @Override
    protected void onStart() {
        super.onStart();

        // Reloaded on every start so that folders changed while the screen was hidden appear. The
        // adapter wraps backupFiles itself, so a notify is all it needs.
        reloadBackups();
        adapter.notifyDataSetChanged();
        // Posted to the list's queue so it runs after the current start-up pass. If no rows are
        // laid out by then, showPressHoldTip does nothing.
        listView.post(this::showPressHoldTip);

        if (backupFiles.size() == 0) {
            // Shown at most once, and only when there are no backups and shouldShowInfo agrees.
            // The flag is saved as soon as the dialog opens.
            if (!AppSettings.getBoolean(this, "BackupManagementActivity.informed", false) && shouldShowInfo()) {
                new TitledDialogBuilder(this).setTitle(getString(R.string.l_lk_notice)).setMessage(getString(R.string.backup_center_changes)).setPositiveButton(android.R.string.ok, null).show();
                AppSettings.setBoolean(this, "BackupManagementActivity.informed", true);
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.setupCustomActionBar(this, true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_center);

        fab = findViewById(R.id.btnFirst);
        fab.setOnClickListener(this);

        listView = findViewById(R.id.listView);

        emptyView = findViewById(R.id.textEmpty);
        listView.setEmptyView(emptyView);
        listView.setDivider(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.l_kit_preference_divider));
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        emptyView.setOnClickListener(this);
        // A missing backup directory opens the error dialog, and dismissing that dialog finishes
        // this activity.
        if (!UiUtils.getBackupDir(this).isDirectory()) {
            showErrorDialog(getString(R.string.failed_to_create_backup_dir, UiUtils.getBackupDir(this).getAbsolutePath()));
        }
        // Resource id 0 is passed because getView inflates every row itself and never uses the
        // adapter's default inflation.
        adapter = new ArrayAdapter<File>(this, 0, backupFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                ViewHolder holder;
                if (v == null) {
                    v = View.inflate(getContext(), R.layout.item_backup, null);
                    // Each row is a CheckableRelativeLayout with its own check drawing turned off,
                    // because the icon shows the checked state instead.
                    CheckableRelativeLayout clayout = (CheckableRelativeLayout) v;
                    clayout.setDrawCheck(false);


                    holder = new ViewHolder();
                    holder.icon = v.findViewById(R.id.icon);
                    // The icon is a separate click target: tapping it toggles selection, while
                    // tapping elsewhere on the row goes to onItemClick.
                    holder.icon.setOnClickListener(icon -> toggleItem(icon));
                    holder.title = v.findViewById(R.id.text1);
                    holder.subtitle = v.findViewById(R.id.text2);
                    v.setTag(holder);
                }

                // set data
                File file = getItem(position);
                holder = (ViewHolder) v.getTag();
                // Checked rows show the select icon. The icon's position tag is rewritten on every
                // bind because recycled views move between positions.
                holder.icon.setImageResource(listView.isItemChecked(position) ? R.drawable.ic_btn_select : R.drawable.ic_btn_backup);
                holder.icon.clearAnimation();
                holder.icon.setTag(position);
                // Folder names carry a leading dot that is dropped for display, so ".work" is
                // shown as "work".
                holder.title.setText(file.getName().substring(1));
                holder.subtitle.setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));

                return v;
            }

            private void toggleItem(final View icon) {
                // The position comes from the tag written in getView, so it always matches the row
                // currently bound.
                int position = (Integer) icon.getTag();

                if (isSelecting()) {
                    listView.setItemChecked(position, !listView.isItemChecked(position));

                    // Unchecking the last checked row leaves selection mode, so the button and the
                    // menus revert.
                    if (listView.getCheckedItemCount() == 0) {
                        exitSelectionMode();
                    }
                } else {
                    // Outside selection mode, a tap on the icon starts it with this row checked,
                    // just as onItemLongClick does.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setItemChecked(position, true);
                    updateFabState();
                }
            }
        };

        listView.setAdapter(adapter);

        // Sets the button for the starting state, which is the normal new-backup look since the
        // list begins in choice mode none.
        updateFabState();
    }

    /**
     * The floating button is shared between two actions: in selection mode it deletes the checked
     * backups, otherwise it starts a new one. onClick branches on the same isSelecting test.
     */
    private void updateFabState() {
        if (isSelecting()) {
            fab.setButtonColor(getResources().getColor(R.color.btn_warning));
            fab.setImageResource(R.drawable.ic_delete);
            fab.setContentDescription(getString(R.string.delete));
        } else {
            fab.setButtonColor(getResources().getColor(R.color.btn_normal));
            fab.setImageResource(R.drawable.ic_add);
            fab.setContentDescription(getString(R.string.new_backup));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The overflow item opens the list's context menu. The list stays registered only for
            // this one call, so a long press on it keeps starting selection mode instead of
            // opening a context menu.
            case R.id.menuMore: {
                registerForContextMenu(listView); // register before opening menu
                openContextMenu(listView);
                unregisterForContextMenu(listView); // unregister immediately

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Selection mode is held only in the list's choice mode, so every state check in the activity
     * reads it rather than a separate flag.
     */
    public boolean isSelecting() {
        return listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    @SuppressLint("RtlHardcoded")
    private void showPressHoldTip() {
        // The tip needs at least one laid-out row to anchor to. Its action stands in for a long
        // press on that first row.
        if (listView.getChildCount() > 0) {
            View child = listView.getChildAt(0);

            CommonUtils.showTip(this, 6, child, R.string.tip_press_n_hold_backup,
                    true, null, v -> handleItemLongClick(child, v), 3);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // If selection mode is already on, the long press is left unhandled.
        if (isSelecting()) {
            return false;
        }

        // Enters multiple-choice mode with the pressed row checked and switches the button to
        // delete.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemChecked(position, true);
        updateFabState();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu depends on the state: normal mode, exactly one checked row, or several checked
        // rows.
        if (isSelecting()) {
            if (listView.getCheckedItemCount() == 1) {
                getMenuInflater().inflate(R.menu.option_backup_activity_select_mode_single, menu);
            } else {
                getMenuInflater().inflate(R.menu.option_backup_activity_select_mode, menu);
            }
        } else {
            getMenuInflater().inflate(R.menu.option_backup_activity_normal, menu);
        }

        // The inflated menu is shown through CommonUtils' popup, anchored on the view passed in.
        CommonUtils.showContextMenuPopup(this, menu, v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (handleContextItem(item)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @SuppressLint("NonConstantResourceId")
    private boolean handleContextItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSelectAll: {
                // Acts as a toggle: if every row is already checked it leaves selection mode,
                // otherwise it checks them all.
                if (listView.getCheckedItemCount() == listView.getCount()) {
                    exitSelectionMode();
                } else {
                    for (int i = 0; i < listView.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }

                return true;
            }
            case R.id.menuExport: {
                // Export acts only on the first checked row. handleActivityResult searches the
                // checks again to find that same row, so the selection must not change while the
                // picker is open.
                for (int i = 0; i < listView.getCount(); i++) {
                    if (listView.isItemChecked(i)) {
                        File backup = backupFiles.get(i);

                        // Suggests the display name with a zip extension, so ".work" becomes
                        // "work.zip".
                        final String filename = backup.getName().substring(1) + ".zip";
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/zip");
                        intent.putExtra(Intent.EXTRA_TITLE, filename);
                        // The string resource id doubles as the request code that
                        // handleActivityResult switches on.
                        startActivityForResult(intent, R.string.export_backup);

                        break;
                    }
                }

                return true;
            }
            case R.id.menuEdit: {
                // Uses the same character filter as new backup names.
                InputFilter[] filters = nameFilters();

                for (int i = 0; i < listView.getCount(); i++) {
                    if (listView.isItemChecked(i)) {
                        File curDir = backupFiles.get(i);
                        String curName = curDir.getName().substring(1);
                        final int index = i;
                        // The index is captured so that renameBackup replaces the same list slot
                        // after the folder is renamed.
                        CommonUtils.showTextInputDialog(this, null, getString(R.string.label), curName, null, filters, name -> renameBackup(index, name));

                        break;
                    }
                }

                return true;
            }
            case R.id.menuImport: {
                // Asks the user for any openable zip. The result arrives in handleActivityResult
                // under the import request code.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                startActivityForResult(intent, R.string.import_backup);

                return true;
            }
        }

        // Any other item returns false, so onContextItemSelected falls back to the default
        // handling.
        return false;
    }

    private InputFilter[] nameFilters() {
        // A one-element filter array, shared by the label input dialogs for new backups and
        // renames.
        InputFilter[] filters = {BackupManagementActivity::filterNameChars};
        return filters;
    }

    // accepts only letters, digits and underscores
    static CharSequence filterNameChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // One disallowed character rejects the whole inserted chunk. Pasting "a-b" inserts
        // nothing, while "ab_1" is kept because returning null leaves the source unchanged.
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '_') {
                return "";
            }
        }
        return null;
    }

    final void reloadBackups() {
        File[] files;
        try {
            // Only entries accepted by DirectoryFilter are listed. An exception, or the null that
            // listFiles returns on an I/O error, leaves the list empty.
            files = UiUtils.getBackupDir(this).listFiles(DirectoryFilter.INSTANCE);
        } catch (Exception e) {
            files = null;
        }

        // The list is cleared in place because the adapter holds this same instance. Callers
        // notify the adapter afterwards.
        backupFiles.clear();
        if (files != null) {
            Collections.addAll(backupFiles, files);
        }
        sortBackups();

        updateEmptyState();
    }

    private void sortBackups() {
        // Collections.sort is stable, so backups with equal timestamps keep the order listFiles
        // gave them.
        Collections.sort(backupFiles, BackupManagementActivity::compareByLastModified);
    }

    // newest first
    static int compareByLastModified(File left, File right) {
        if (left.lastModified() > right.lastModified()) {
            return -1;
        }
        if (left.lastModified() < right.lastModified()) {
            return 1;
        }
        return 0;
    }

    /**
     * The empty view also serves as the way in for migrating old backups: with no backups it
     * becomes clickable, and onClick then offers the folder picker.
     */
    final void updateEmptyState() {
        if (backupFiles.size() == 0) {
            emptyView.setText(R.string.tap_here_to_migrate_old_backups);
            emptyView.setClickable(true);
        }
    }

    /**
     * Callback for the overwrite button. It runs the backup with replace set, so the existing
     * folder is emptied before the copy.
     */
    private void overwriteBackup(final File target, final DialogInterface dialog, int which) {
        performBackup(target, true);
    }

    private void startBackupNamed(String name) {
        // Each backup folder is the label with a leading dot, so the label "work" maps to ".work".
        File target = new File(UiUtils.getBackupDir(this), "." + name);
        // An existing folder of that name needs confirmation before it is overwritten; a new name
        // goes straight to the copy.
        if (target.exists()) {
            AlertDialog.Builder builder = new TitledDialogBuilder(this);
            builder.setTitle(R.string.confirm).setMessage(R.string.already_exists);
            builder.setPositiveButton(R.string.overwrite, (dialog, which) -> overwriteBackup(target, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            performBackup(target, false);
        }
    }

    /**
     * Copies the data folders named in UiUtils.folderNames from the files directory into target,
     * then writes the exported settings into a "prefs" file inside it. This runs in the dialog's
     * background task, and the outcome is posted back to the UI thread.
     */
    private void performBackup(File target, boolean replace) {
        CommonUtils.showProgressDialog(this, 0, R.string.wait_please, 0, new CommonUtils.ProgressListener() {
            private boolean cancelled = false;

            @Override
            public void onDialogCancel() {
                cancelled = true;
            }

            @Override
            public void onBackgroundTask(ProgressDialog dialog) {
                if (replace) {
                    // When replacing, the old folder is deleted first so files the app no longer
                    // has are not left in the backup.
                    CommonUtils.deleteRecursively(target, null, curFile -> postDeleteProgress(target, dialog, curFile));
                }

                ArrayList<File> excludes = new ArrayList<>(5);
                AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());
                // The local store and cache files are excluded from the copy.
                excludes.add(settings.getLocalStore().getFile());
                excludes.add(settings.getLocalCache().getFile());
                boolean result = CommonUtils.copyFilesTo(getFilesDir(), UiUtils.folderNames, target, excludes, curFile -> postCopyProgress(dialog, curFile));
                // Settings are written only after a successful file copy. A null export or a
                // failed write also fails the whole backup.
                if (result) {
                    JSONObject prefs = AppSettings.exportSettings(getApplicationContext());
                    result = prefs != null && CommonUtils.writeJsonObject(prefs, new File(target, "prefs"));
                }

                final boolean fResult = result;
                // Posted because finishBackup touches views and the adapter.
                listView.post(() -> finishBackup(fResult, target));
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            //region progress file listener

            private void setDeletingMessage(ProgressDialog dialog, File curFile, int offset) {
                dialog.setMessage(getString(R.string.deleting, curFile.getAbsolutePath().substring(offset)));
            }

            private boolean postDeleteProgress(File from, ProgressDialog dialog, File curFile) {
                // The root path's length is used as an offset so the message shows only the part
                // below it: root "/a/b" and file "/a/b/c/d" give "/c/d".
                final int offset = from.getAbsolutePath().length();

                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> setDeletingMessage(dialog, curFile, offset));

                return true;
            }

            private void setCopyingMessage(ProgressDialog dialog, File curFile, int offset) {
                dialog.setMessage(getString(R.string.copying, curFile.getAbsolutePath().substring(offset)));
            }

            private boolean postCopyProgress(ProgressDialog dialog, File curFile) {
                // After the dialog is cancelled this returns false, and that value is reported
                // back to copyFilesTo.
                if (cancelled) {
                    return false;
                }
                final int offset = getFilesDir().getAbsolutePath().length();

                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> setCopyingMessage(dialog, curFile, offset));

                return true;
            }

            private void finishBackup(boolean result, File target) {
                if (result) {
                    // On success the folder is stamped as modified now, so it sorts to the top. On
                    // failure the partial folder is removed.
                    target.setLastModified(System.currentTimeMillis());
                    Toast.makeText(BackupManagementActivity.this, R.string.success, Toast.LENGTH_LONG).show();
                } else {
                    CommonUtils.deleteRecursively(target, null, null);
                    Toast.makeText(BackupManagementActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
                }
                // Reloads from disk rather than inserting the folder, so the list is re-sorted.
                listView.prepareAnimation();
                reloadBackups();
                adapter.notifyDataSetChanged();
            }

            //endregion
        });
    }

    /**
     * Deletes one folder under a progress dialog that cannot be cancelled. It is used to clean up
     * after a failed import.
     */
    private void deleteBackupFolder(File target) {
        CommonUtils.showProgressDialog(this, 0, R.string.wait_please, 0, new CommonUtils.ProgressListener() {

            @Override
            public void onDialogCancel() {

            }

            @Override
            public void onBackgroundTask(ProgressDialog dialog) {
                CommonUtils.deleteRecursively(target, null, curFile -> postDeleteProgress(target, dialog, curFile));
            }

            @Override
            public boolean isCancelable() {
                return false;
            }

            //region progress file listener

            private void setDeletingMessage(ProgressDialog dialog, File curFile, int offset) {
                dialog.setMessage(getString(R.string.deleting, curFile.getAbsolutePath().substring(offset)));
            }

            private boolean postDeleteProgress(File from, ProgressDialog dialog, File curFile) {
                final int offset = from.getAbsolutePath().length();

                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> setDeletingMessage(dialog, curFile, offset));

                return true;
            }

            //endregion
        });
    }

    /**
     * Deletes the given backups through DeleteBackupsTask, which removes each entry from
     * backupFiles once its folder is gone.
     */
    private void deleteBackups(ArrayList<File> files) {
        String title = getString(R.string.wait_please);
        CommonUtils.showProgressDialog(this, 0, R.string.wait_please, 0, new DeleteBackupsTask(this, files, title));
    }

    /**
     * Restores the folder at list position i. keepRestore is passed on as RestoreBackupTask's
     * keepFolders.
     */
    private void startRestore(int i, boolean keepRestore) {
        File src = backupFiles.get(i);
        CommonUtils.showProgressDialog(this, 0, R.string.wait_please, 0, new RestoreBackupTask(this, keepRestore, src));
    }

    /**
     * Wraps the message in ErrorDialogFragment, so dismissing it finishes this activity.
     */
    private void showErrorDialog(String message) {
        DialogFragment df = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        df.setArguments(args);
        df.show(getFragmentManager(), ErrorDialogFragment.class.getName());
    }

    /**
     * Cancel flag shared with CopyBackupsTask. That task sets it from the dialog and checks it
     * between and during copies. It is reset before each migration run.
     */
    boolean cancelled;

    private void loadOldBackups(final androidx.documentfile.provider.DocumentFile homeFolder) {
        // A picked tree that is not a directory, or that has no entries, ends with a toast and
        // nothing is copied.
        if (!homeFolder.isDirectory()) {
            Toast.makeText(getApplication(), R.string.failed, Toast.LENGTH_LONG).show();
        } else {
            cancelled = false;

            final androidx.documentfile.provider.DocumentFile[] backups = homeFolder.listFiles();
            if (backups == null || backups.length <= 0) {
                Toast.makeText(getApplication(), R.string.no_backups, Toast.LENGTH_LONG).show();
            } else {
                final String title = getString(R.string.wait_please);
                CommonUtils.showProgressDialog(this, 0, R.string.wait_please, 0, new CopyBackupsTask(this, backups, title));
            }
        }
    }

    private void pickOldFolder(DialogInterface dialog, int which) {
        // Lets the user pick a folder tree. The result goes to onFolderPicked through the
        // callback, not through handleActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityWithCallback(intent, R.string.select_old_backup_folder, (host, requestCode, resultCode, data) -> onFolderPicked(host, requestCode, resultCode, data));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are the string ids used when each picker was launched. Any other code
        // returns false.
        switch (requestCode) {
            case R.string.import_backup: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // The stream is passed to importBackup, which reads it in the background
                        // task. The name comes from the document's display name.
                        InputStream in = getContentResolver().openInputStream(data.getData());
                        importBackup(in, DisplayUtils.getFileName(this, data.getData()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            case R.string.export_backup: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Finds the same first checked row that menuExport used and exports it.
                    // Selection mode is left whether or not the output stream opened.
                    for (int i = 0; i < listView.getCount(); i++) {
                        if (listView.isItemChecked(i)) {
                            File backup = backupFiles.get(i);
                            try {
                                exportBackup(backup, getContentResolver().openOutputStream(data.getData()));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
                            }

                            exitSelectionMode();
                            break;
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Zips the whole backup folder into the chosen document stream. The result toast is posted
     * back to the UI thread.
     */
    private void exportBackup(File target, OutputStream os) {
        CommonUtils.showProgressDialog(this, 0, R.string.export_backup, 0, new CommonUtils.ProgressListener() {
            private boolean cancelled = false;

            @Override
            public void onDialogCancel() {
                cancelled = true;
            }

            @Override
            public void onBackgroundTask(ProgressDialog dialog) {
                // After cancellation the progress callback returns false, and that value is
                // reported back to ZipUtils.zip.
                boolean result = ZipUtils.zip(target.getAbsolutePath(), os, true, curFile -> postZipProgress(target, dialog, curFile));
                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> showResult(result));
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            //region progress file listener

            private void setZippingMessage(ProgressDialog dialog, File curFile, int offset) {
                dialog.setMessage(getString(R.string.zipping, curFile.getAbsolutePath().substring(offset)));
            }

            private boolean postZipProgress(File from, ProgressDialog dialog, File curFile) {
                if (cancelled) {
                    return false;
                }
                final int offset = from.getAbsolutePath().length();

                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> setZippingMessage(dialog, curFile, offset));

                return true;
            }

            private void showResult(boolean result) {
                if (result) {
                    Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
                }
            }

            //endregion
        });
    }

    /**
     * Unpacks the picked zip into a new dot-prefixed folder in the backup directory. It then
     * reloads the list on success, or deletes the folder on failure.
     */
    private void importBackup(InputStream in, CharSequence filename) {
        CommonUtils.showProgressDialog(this, 0, R.string.import_backup, 0, new CommonUtils.ProgressListener() {
            private boolean cancelled = false;

            @Override
            public void onDialogCancel() {
                cancelled = true;
            }

            @Override
            public void onBackgroundTask(ProgressDialog dialog) {
                File backupDir = UiUtils.getBackupDir(BackupManagementActivity.this);
                // Only the last path segment of the display name is used, so "x/y.zip" gives
                // "y.zip", which is passed to uniqueFile as ".y.zip".
                String name = new File(String.valueOf(filename)).getName();
                File target = CommonUtils.uniqueFile(new File(backupDir, "." + name), true);
                // The resolved target must sit directly inside the backup directory. Otherwise the
                // stream is closed, a failure toast is posted and nothing is unpacked.
                if (!isDirectChild(backupDir, target)) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show());
                    return;
                }
                boolean result = ZipUtils.unzip(in, target, curFile -> postUnzipProgress(target, dialog, curFile));
                // The result is handed to finishImport on the handler after a 500 ms delay.
                AppSettings2.getInstance(getApplicationContext()).getHandler().postDelayed(() -> finishImport(result, target), 500L);
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            //region progress file listener

            private void setUnzippingMessage(ProgressDialog dialog, File curFile, int offset) {
                dialog.setMessage(getString(R.string.unzipping, curFile.getAbsolutePath().substring(offset)));
            }

            private boolean postUnzipProgress(File from, ProgressDialog dialog, File curFile) {
                if (cancelled) {
                    return false;
                }
                final int offset = from.getAbsolutePath().length();

                AppSettings2.getInstance(getApplicationContext()).getHandler().post(() -> setUnzippingMessage(dialog, curFile, offset));

                return true;
            }

            private void finishImport(boolean result, File target) {
                // On success the folder is stamped as newest and the list is reloaded. On failure
                // the partly unpacked folder is deleted under its own progress dialog.
                if (result) {
                    Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                    target.setLastModified(System.currentTimeMillis());
                    listView.prepareAnimation();
                    reloadBackups();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
                    deleteBackupFolder(target);
                }
            }

            //endregion
        });
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved before the parent
     * check. For example, "backups/.x" passes and "backups/.x/y" does not. Any IOException counts
     * as not a direct child.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Visible rows are unchecked directly as Checkable views, then the list's checked positions
     * are cleared. After that the choice mode returns to none, and the button and row icons are
     * refreshed.
     */
    public void exitSelectionMode() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Checkable c = (Checkable) listView.getChildAt(i);
            c.setChecked(false);
        }

        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, false);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        updateFabState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only a tree whose name equals the expected old backup folder name is accepted. Any other
     * tree gets a wrong-folder toast.
     */
    private void onFolderPicked(ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Get the URI of the selected directory
            Uri uri = data.getData();
            androidx.documentfile.provider.DocumentFile homeFolder = androidx.documentfile.provider.DocumentFile.fromTreeUri(getActivity2(), uri);

            // error if not a backup folder
            if (!"SquareHome2_backups".equals(homeFolder.getName())) {
                Toast.makeText(getApplication(), R.string.wrong_folder_selected, Toast.LENGTH_LONG).show();
            } else {
                loadOldBackups(homeFolder);
            }
        }
    }

    /**
     * Reads the keep-folders checkbox from the restore dialog's own view at the moment Yes is
     * pressed.
     */
    private void restoreWithKeepFolders(View v, int i, DialogInterface dialog, int which) {
        boolean keepRestore = ((CheckBox) v.findViewById(R.id.checkKeepFolders)).isChecked();
        startRestore(i, keepRestore);
    }

    private void deleteCheckedItems(DialogInterface dialog, int which) {
        // The checked files are collected before exitSelectionMode clears the checks. In the
        // reverse order, nothing would be deleted.
        ArrayList<File> targets = new ArrayList<>(backupFiles.size());
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                targets.add(backupFiles.get(i));
            }
        }

        exitSelectionMode();
        deleteBackups(targets);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the list has already toggled the tapped row before this runs, so
        // zero checked rows means the last one was just unchecked.
        if (isSelecting()) {
            if (listView.getCheckedItemCount() == 0) {
                exitSelectionMode();
            } else {
                // Otherwise only the row icons need redrawing to match the new checks.
                adapter.notifyDataSetChanged();
            }
        } else {
            // Outside selection mode, a tap asks to restore that backup. The dialog offers a
            // checkbox for keeping the current folders.
            AlertDialog.Builder builder = new TitledDialogBuilder(this);
            View v = View.inflate(BackupManagementActivity.this, R.layout.dlg_restore, null);
            ((TextView) v.findViewById(R.id.textMessage)).setText(getString(R.string.restore_this, backupFiles.get(position).getName().substring(1)));
            builder.setTitle(R.string.restore).setView(v);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> restoreWithKeepFolders(v, position, dialog, which));
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    }

    private void renameBackup(int i, String name) {
        File curDir = backupFiles.get(i);
        // The new folder keeps the same parent and gets the dot prefix. If the rename fails, the
        // list keeps the old file. The slot is replaced in place without re-sorting.
        File newDir = new File(curDir.getParent(), "." + name);

        if (curDir.renameTo(newDir)) {
            backupFiles.set(i, newDir);
        }

        exitSelectionMode();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing tip, then leaves selection mode, and only after that leaves
        // the screen.
        if (TipLayout.isShowing()) {
            TipLayout.dismissCurrent();
        } else if (isSelecting()) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    private boolean handleItemLongClick(View v, View from) {
        TipLayout.dismissCurrent();

        // indexOfChild gives the visible-row index, and adding the first visible position turns it
        // into an adapter position: child 0 with position 4 at the top becomes 4. A view no longer
        // in the list gives -1 and is ignored.
        int i = listView.indexOfChild(v);
        if (i >= 0) {
            i += listView.getFirstVisiblePosition();
            onItemLongClick(listView, v, i, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == fab) {
            if (!isSelecting()) {
                // The default label is "backup_" followed by a six-digit yyMMdd stamp in the
                // default locale.
                String backupDateName = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());
                String backupName = ".backup_" + backupDateName;
                InputFilter[] filters = nameFilters();
                File target = new File(UiUtils.getBackupDir(BackupManagementActivity.this), backupName);
                // If that name is taken, "_0", "_1" and so on are tried and the first free one is
                // used. With ".backup_D" and ".backup_D_0" present, "backup_D_1" is proposed.
                if (target.exists()) {
                    backupName = backupName + "_";
                    for (int i = 0; ; i++) {
                        target = new File(UiUtils.getBackupDir(BackupManagementActivity.this), backupName + i);
                        if (!target.exists()) break;
                    }
                }
                // The dialog is pre-filled without the dot. startBackupNamed adds it back and asks
                // before overwriting if the user types an existing name.
                CommonUtils.showTextInputDialog(BackupManagementActivity.this, null, getString(R.string.label), target.getName().substring(1), null, filters, this::startBackupNamed);
            } else {
                // In selection mode the button deletes the checked backups, but only after
                // confirmation.
                AlertDialog.Builder builder = new TitledDialogBuilder(BackupManagementActivity.this);
                builder.setTitle(R.string.confirm).setMessage(R.string.delete_backups);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> deleteCheckedItems(dialog, which));
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        } else if (view == emptyView) {
            // let user pick previous backup folder and copy backups
            AlertDialog.Builder builder = new TitledDialogBuilder(this).setTitle(getString(R.string.l_lk_notice))
                    .setMessage(getString(R.string.select_old_backup_folder))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> pickOldFolder(dialog, which));
            builder.show();
        }
    }
}
