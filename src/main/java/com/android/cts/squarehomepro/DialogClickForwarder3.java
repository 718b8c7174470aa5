/*
 * Dialog click listener that hands every click, with its dialog and index, straight to handleClick
 * on the captured MainActivity.WallpaperDialog.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickForwarder3 implements DialogInterface.OnClickListener {
    public final MainActivity.WallpaperDialog owner;

    public DialogClickForwarder3(MainActivity.WallpaperDialog wallpaperDialog) {
        this.owner = wallpaperDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.handleClick(dialogInterface, i);
    }
}
