/*
 * Key listener that passes every key event to CloudSyncHelper.onTagKey and returns its answer, so
 * the helper decides whether the event is consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class ForwardingKeyListener implements View.OnKeyListener {
    public final CloudSyncHelper owner;

    public ForwardingKeyListener(CloudSyncHelper owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        return owner.onTagKey(view, keyCode, event);
    }
}
