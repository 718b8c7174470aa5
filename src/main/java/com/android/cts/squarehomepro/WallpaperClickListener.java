/*
 * Click listener that passes every clicked view to onColorButtonDelayed on the stored
 * SetWallpaperActivity.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class WallpaperClickListener implements View.OnClickListener {
    public final SetWallpaperActivity activity;

    public WallpaperClickListener(SetWallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onColorButtonDelayed(view);
    }
}
