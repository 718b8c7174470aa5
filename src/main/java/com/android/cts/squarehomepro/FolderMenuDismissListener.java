package com.android.cts.squarehomepro;

import android.view.View;

/**
 * Click listener passing the clicked view to the folder's onMenuDismissedPublic.
 */
public final class FolderMenuDismissListener implements View.OnClickListener {
    public final FolderView2 target;

    public FolderMenuDismissListener(FolderView2 folderView2) {
        this.target = folderView2;
    }

    @Override
    public final void onClick(View view) {
        this.target.onMenuDismissedPublic(view);
    }
}
