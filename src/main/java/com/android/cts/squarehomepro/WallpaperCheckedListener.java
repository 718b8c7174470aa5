/*
 * Checked-change listener that forwards the toggled compound button and its new checked state to
 * the wallpaper activity's onGrayscaleChanged.
 */
package com.android.cts.squarehomepro;

import android.widget.CompoundButton;

public final class WallpaperCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SetWallpaperActivity target;

    public WallpaperCheckedListener(SetWallpaperActivity setWallpaperActivity) {
        this.target = setWallpaperActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.target.onGrayscaleChanged(compoundButton, z);
    }
}
