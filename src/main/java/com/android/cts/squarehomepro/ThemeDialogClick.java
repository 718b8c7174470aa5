/*
 * Dialog click listener that carries one string fixed at construction and passes it, with the
 * dialog and the clicked button index, to onThemeDialogClick of the stored ThemeDialogHost.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ThemeDialogClick implements DialogInterface.OnClickListener {
    public final ApplyThemeActivity.ThemeDialogHost host;
    public final String value;

    public ThemeDialogClick(ApplyThemeActivity.ThemeDialogHost themeDialogHost, String str) {
        this.host = themeDialogHost;
        this.value = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.host.onThemeDialogClick(this.value, dialogInterface, i);
    }
}
