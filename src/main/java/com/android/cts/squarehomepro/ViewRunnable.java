/*
 * Runnable that calls onPopupFinished on the bound MainActivity, passing the view captured at
 * construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final MainActivity activity;
    public final View view;

    public ViewRunnable(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        activity.onPopupFinished(view);
    }
}
