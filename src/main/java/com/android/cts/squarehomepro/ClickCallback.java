/*
 * Click listener that hands every click on its view straight to onCancelClick of the stored
 * PickShortcutActivity, passing the clicked view along.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ClickCallback implements View.OnClickListener {
    public final PickShortcutActivity activity;

    public ClickCallback(PickShortcutActivity pickShortcutActivity) {
        this.activity = pickShortcutActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onCancelClick(view);
    }
}
