/*
 * Restores a backup folder over the app's files directory in two phases, behind a progress dialog
 * that cannot be cancelled. The first phase deletes the data folders named in UiUtils.folderNames.
 * It spares the local store and cache files and, when keepFolders is set, five folder-related
 * entries. The second phase imports the backup's prefs file as settings and copies its folders
 * back, skipping those same five entries in the backup. The results of all steps are ANDed
 * together, the main screen is marked for recreation and the outcome is reported on the UI thread.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.widget.Toast;

import com.ss.launcher.utils.LauncherCompat;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

class RestoreBackupTask implements CommonUtils.ProgressListener {
    final BackupManagementActivity activity;
    final boolean keepFolders;
    final File backupFolder;

    RestoreBackupTask(BackupManagementActivity activity, boolean keepFolders, File backupFolder) {
        this.activity = activity;
        this.keepFolders = keepFolders;
        this.backupFolder = backupFolder;
    }

    static void setClearingTitle(ProgressDialog dialog) {
        dialog.setTitle(R.string.clearing_files);
    }

    static void setRestoringTitle(ProgressDialog dialog) {
        dialog.setTitle(R.string.restoring);
    }

    @Override
    public void onDialogCancel() {

    }

    @Override
    public void onBackgroundTask(ProgressDialog dialog) {
        ArrayList<File> excludes = new ArrayList<>(5);

        AppSettings2 settings = AppSettings2.getInstance(activity.getApplicationContext());
        excludes.add(settings.getLocalStore().getFile());
        excludes.add(settings.getLocalCache().getFile());

        // Keeping folders spares these entries from deletion here and from copying below, so the
        // current ones survive the restore.
        if (keepFolders) {
            excludes.add(new File(activity.getFilesDir(), "hiddens"));
            excludes.add(new File(activity.getFilesDir(), "tags"));
            excludes.add(new File(activity.getFilesDir(), "tagData"));
            excludes.add(new File(activity.getFilesDir(), "userSort"));
            excludes.add(new File(activity.getFilesDir(), "folders"));
        }

        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> setClearingTitle(dialog));
        boolean result = CommonUtils.deleteFiles(activity.getFilesDir(), UiUtils.folderNames, excludes, file -> postClearProgress(dialog, file));

        // Called after clearing whether or not the deletion succeeded.
        AppSettings2.getInstance(activity.getApplicationContext()).onFilesCleared();
        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> setRestoringTitle(dialog));

        // The list is reused for the copy phase. Index 0 must be the prefs file, because it is
        // read from there and also skipped by the copy.
        excludes.clear();
        excludes.add(new File(backupFolder, "prefs"));

        if (keepFolders) {
            excludes.add(new File(backupFolder, "hiddens"));
            excludes.add(new File(backupFolder, "tags"));
            excludes.add(new File(backupFolder, "tagData"));
            excludes.add(new File(backupFolder, "userSort"));
            excludes.add(new File(backupFolder, "folders"));
        }

        JSONObject props = CommonUtils.readJsonObject(excludes.get(0));
        try {
            boolean result2 = AppSettings.importSettings(activity.getApplicationContext(), props);
            // The copy below still runs when the import returned false; the deletion result is
            // carried into the combined result.
            result = result & result2;

            result2 = CommonUtils.copyFilesTo(backupFolder, UiUtils.folderNames, activity.getFilesDir(), excludes, curFile -> postCopyProgress(backupFolder, dialog, curFile));
            result &= result2;
        } catch (AppSettings.ImportException e) {
            result = false;
        }

        // Recreation is requested even when the restore failed.
        MainActivity.markForRecreate();
        final boolean fResult = result;
        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> finishRestore(fResult));
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    //region progress file listener

    private void setDeletingMessage(ProgressDialog dialog, File curFile, int offset) {
        dialog.setMessage(activity.getString(R.string.deleting, curFile.getAbsolutePath().substring(offset)));
    }

    private boolean postClearProgress(ProgressDialog dialog, File from) {
        // The message shows the path below the files directory.
        final int offset = activity.getFilesDir().getAbsolutePath().length();

        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> setDeletingMessage(dialog, from, offset));
        return true;
    }

    private void setCopyingMessage(ProgressDialog dialog, File curFile, int offset) {
        dialog.setMessage(activity.getString(R.string.copying, curFile.getAbsolutePath().substring(offset)));
    }

    private boolean postCopyProgress(File curFile, ProgressDialog dialog, File to) {
        final int offset = curFile.getAbsolutePath().length();

        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> setCopyingMessage(dialog, to, offset));
        return true;
    }

    private void finishRestore(boolean result) {
        // Widget hosts and pinned shortcuts are cleared in both outcomes. Only success closes the
        // backup screen.
        AppWidgetHost.deleteAllHosts();
        LauncherCompat.getInstance().unpinAllShortcuts(activity.getApplicationContext());
        if (result) {
            Toast.makeText(activity.getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();

            AppSettings2.getInstance(activity.getApplicationContext()).onRestoreCompleted();
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.problems_in_restore, Toast.LENGTH_LONG).show();
        }
    }
    //endregion
}
