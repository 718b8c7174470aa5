/*
 * Dialog click listener that passes each click, with its dialog and index, on to the captured
 * WallpaperDialog's own onClick.
 */
package com.android.cts.squarehomepro;

public final class RoleDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity.WallpaperDialog owner;

    public RoleDialogClickListener(final MainActivity.WallpaperDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final android.content.DialogInterface dialog, final int which) {
        owner.onClick(dialog, which);
    }
}
