/*
 * Runnable that performs a deferred target click, calling SetWallpaperActivity.onTargetClick with
 * the view captured at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class WallpaperRunnable implements Runnable {
    public final SetWallpaperActivity activity;
    public final View view;

    public WallpaperRunnable(SetWallpaperActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        activity.onTargetClick(view);
    }
}
