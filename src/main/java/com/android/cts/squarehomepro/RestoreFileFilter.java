/*
 * Zip entry filter that asks the captured floatingButton whether each file is restorable. It
 * passes the File and ProgressDialog captured at construction ahead of the file being tested, and
 * the returned boolean decides acceptance.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import app.display.ZipUtils;

import java.io.File;

public final class RestoreFileFilter implements ZipUtils.EntryFilter {
    public final floatingButton owner;
    public final File file;
    public final ProgressDialog progressDialog;

    public RestoreFileFilter(floatingButton floatingbutton, File file2, ProgressDialog progressDialog3) {
        this.owner = floatingbutton;
        this.file = file2;
        this.progressDialog = progressDialog3;
    }

    @Override
    public final boolean accept(File file2) {
        return this.owner.isRestorable(this.file, this.progressDialog, file2);
    }
}
