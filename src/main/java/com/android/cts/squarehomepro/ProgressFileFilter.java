/*
 * Migration filter that leaves each accept decision to CopyBackupsTask.shouldCopy. It passes the
 * captured ProgressDialog along with the document entry and the destination file.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class ProgressFileFilter implements CommonUtils.MigrateFilter {
    public final CopyBackupsTask progressDialog;
    public final ProgressDialog progressDialog2;

    public ProgressFileFilter(CopyBackupsTask a, ProgressDialog b) {
        progressDialog = a;
        progressDialog2 = b;
    }

    @Override
    public final boolean accept(androidx.documentfile.provider.DocumentFile documentEntry, File folderFuture) {
        return progressDialog.shouldCopy(progressDialog2, documentEntry, folderFuture);
    }
}
