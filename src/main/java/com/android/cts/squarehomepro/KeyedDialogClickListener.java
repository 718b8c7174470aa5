package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/**
 * Dialog listener that passes the captured key and the click to the drawer's
 * onRemoveHistory.
 */
public final class KeyedDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final AppDrawerView drawer;
    public final String key;

    public KeyedDialogClickListener(AppDrawerView drawer, String key) {
        this.drawer = drawer;
        this.key = key;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        String str = this.key;
        drawer.onRemoveHistory(str, dialog, which);
    }
}
