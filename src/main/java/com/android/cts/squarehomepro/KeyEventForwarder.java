/*
 * View key listener that returns the stored ImageGridFragment's onKey result unchanged, so that
 * result decides whether the key event counts as consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class KeyEventForwarder implements View.OnKeyListener {
    public final ImageGridFragment owner;

    public KeyEventForwarder(ImageGridFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return owner.onKey(view, keyCode, keyEvent);
    }
}
