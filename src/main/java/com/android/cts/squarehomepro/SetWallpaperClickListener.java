/*
 * Click listener that passes the clicked view to the wallpaper activity's onCancelClick.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class SetWallpaperClickListener implements View.OnClickListener {
    public final SetWallpaperActivity target;

    public SetWallpaperClickListener(SetWallpaperActivity setWallpaperActivity) {
        this.target = setWallpaperActivity;
    }

    @Override
    public final void onClick(View view) {
        this.target.onCancelClick(view);
    }
}
