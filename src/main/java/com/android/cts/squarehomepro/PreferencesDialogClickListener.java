package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/**
 * Forwards dialog clicks to MyPreferencesActivity.onChooseFolderClick with the dialog and the
 * clicked index unchanged.
 */
public final class PreferencesDialogClickListener implements DialogInterface.OnClickListener {
    public final MyPreferencesActivity activity;

    public PreferencesDialogClickListener(MyPreferencesActivity c) {
        this.activity = c;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.onChooseFolderClick(dialogInterface, i);
    }
}
