/*
 * A stateless key listener shared through INSTANCE. It passes the view, key code and event to
 * CommonUtils.onMenuButtonKey and returns that result as whether the key was consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class SingletonKeyListener implements View.OnKeyListener {
    public static final SingletonKeyListener INSTANCE = new SingletonKeyListener();

    private SingletonKeyListener() {
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return CommonUtils.onMenuButtonKey(view, i, keyEvent);
    }
}
