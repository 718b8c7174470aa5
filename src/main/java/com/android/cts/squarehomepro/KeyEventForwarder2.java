/*
 * View key listener that delegates every key event to onSearchKey on the captured CloudSyncHelper.
 * Its boolean result is returned as the consumed flag.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class KeyEventForwarder2 implements View.OnKeyListener {
    public final CloudSyncHelper owner;

    public KeyEventForwarder2(CloudSyncHelper owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return this.owner.onSearchKey(view, i, keyEvent);
    }
}
