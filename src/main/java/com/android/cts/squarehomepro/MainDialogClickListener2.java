/*
 * Binds an activity, an items callback and a selection list at construction. On a dialog button
 * click it passes all three, plus the dialog and the button index, to the activity's
 * onItemsConfirmed.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class MainDialogClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.ItemsCallback callback;
    public final ArrayList selection;

    public MainDialogClickListener2(MainActivity activity, MainActivity.ItemsCallback callback,
                                    ArrayList selection) {
        this.activity = activity;
        this.callback = callback;
        this.selection = selection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onItemsConfirmed(callback, selection, dialog, which);
    }
}
