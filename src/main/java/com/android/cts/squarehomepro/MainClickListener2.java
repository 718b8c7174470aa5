/*
 * Click listener that calls onClearSelection on the captured MainActivity, passing along the view
 * that was clicked.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class MainClickListener2 implements View.OnClickListener {
    public final MainActivity activity;

    public MainClickListener2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onClearSelection(view);
    }
}
