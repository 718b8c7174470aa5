/*
 * Long-click listener bound to one item view: it passes that view and the clicked view to
 * BackupManagementActivity.onItemLongClick and returns its result.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class LongClickForwarder implements View.OnLongClickListener
{
    public final BackupManagementActivity activity;
    public final View itemView;

    public LongClickForwarder(BackupManagementActivity backupManagementActivity, View view)
    {
        this.activity = backupManagementActivity;
        this.itemView = view;
    }

    public final boolean onLongClick(View view)
    {
        return this.activity.onItemLongClick(this.itemView, view);
    }
}
