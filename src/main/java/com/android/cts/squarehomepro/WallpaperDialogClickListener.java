/*
 * Forwards a dialog button click, with the dialog and button index, to the bound
 * SetWallpaperActivity's openImagePickerConfirmed method.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class WallpaperDialogClickListener implements DialogInterface.OnClickListener {
    public final SetWallpaperActivity activity;

    public WallpaperDialogClickListener(SetWallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openImagePickerConfirmed(dialog, which);
    }
}
