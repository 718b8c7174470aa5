/*
 * Editor-action listener that hands every action straight to the owning SearchBarView and returns
 * its result, so the owner decides whether the action is consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionForwarder implements TextView.OnEditorActionListener {
    public final SearchBarView owner;

    public EditorActionForwarder(SearchBarView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return owner.onEditorAction(v, actionId, event);
    }
}
