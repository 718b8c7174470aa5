package com.android.cts.squarehomepro;

import android.app.Activity;
import android.view.View;

/**
 * Passes the held activity and the clicked view to CommonUtils.openMenuFromButton.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;

    public ActivityClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CommonUtils.openMenuFromButton(activity, view);
    }
}
