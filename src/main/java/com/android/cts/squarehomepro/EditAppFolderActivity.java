/*
 * Preference screen that edits one Folder, whose id is taken from the launching intent's data
 * string. The folder is loaded once and cached, and setModified flags pending edits, which
 * saveChanges writes when back is pressed or the activity stops. On its first save the folder is
 * registered with AppSettings2. Back returns the folder's file name and the modified flag as the
 * result. On destroy, a folder that AppSettings2 still does not know is deleted, so an unsaved new
 * folder is discarded.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import app.result.PrefResultActivity;

@SuppressLint("ExportedPreferenceActivity")
public class EditAppFolderActivity extends PrefResultActivity {
    private Folder folder;
    private boolean modified = false;

    /**
     * New means AppSettings2 does not know the file name yet.
     */
    private boolean isNewFolder() {
        return AppSettings2.getInstance(this).findFolder(getFolder().getFileName()) == null;
    }

    private void saveChanges() {
        if (modified) {
            // The folder file is written first, then AppSettings2 is either given the new folder
            // or told an existing one changed.
            getFolder().save(getApplicationContext());

            if (isNewFolder()) {
                AppSettings2.getInstance(this).addFolder(getFolder());
                // A new folder is stamped with the current time after it is registered.
                getFolder().touch(this, System.currentTimeMillis());
            } else
                AppSettings2.getInstance(this).onFolderChanged(getFolder().getFileName());

            // Clearing the flag stops onStop from saving again after onBackPressed has saved.
            modified = false;
        }
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is reported as not handled.
        return false;
    }

    public Folder getFolder() {
        if (folder == null)
            folder = Folder.getFolder(this, Folder.extractId(getIntent().getDataString()));
        return folder;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public void onBackPressed() {
        Intent ret = new Intent();
        ret.putExtra("EditAppFolderActivity.extra.ID", getFolder().getFileName());
        // The flag is put in the result before saveChanges clears it.
        ret.putExtra("EditAppFolderActivity.extra.MODIFIED", modified);

        // The result is set before super.onBackPressed finishes the activity, so it is delivered
        // to the caller.
        setResult(RESULT_OK, ret);
        super.onBackPressed();

        saveChanges();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom action bar is set up before super.onCreate.
        CommonUtils.setupCustomActionBar(this, false);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_app_folder);

        // Without a folder id there is nothing to edit, so the activity closes.
        if (Folder.extractId(getIntent().getDataString()) == null)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isNewFolder())
            Folder.deleteFolder(this, getFolder().getFileName());
    }

    @Override
    protected void onStop() {
        super.onStop();

        saveChanges();
    }
}
