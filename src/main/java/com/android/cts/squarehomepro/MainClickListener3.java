/*
 * View click callback that forwards the clicked view to MainActivity.showPanelFromClick.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class MainClickListener3 implements View.OnClickListener {
    public final MainActivity activity;

    public MainClickListener3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.showPanelFromClick(v);
    }
}
