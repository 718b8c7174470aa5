/*
 * Editor-action listener that delegates every action to the stored PickApplicationActivity and
 * returns its boolean, which tells the text view whether the action was handled.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.widget.TextView;

public final class PickAppEditorListener implements TextView.OnEditorActionListener {
    public final PickApplicationActivity activity;

    public PickAppEditorListener(PickApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return activity.onEditorAction(v, actionId, event);
    }
}
