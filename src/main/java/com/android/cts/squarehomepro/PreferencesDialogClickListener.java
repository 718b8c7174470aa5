package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/**
 * The OK button of the daily-wallpaper notice: lets the user pick the wallpaper folder.
 */
public final class PreferencesDialogClickListener implements DialogInterface.OnClickListener {
    public final MyPreferencesActivity activity;

    public PreferencesDialogClickListener(MyPreferencesActivity c) {
        this.activity = c;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.pickWallpaperFolder();
    }
}
