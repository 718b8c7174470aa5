/*
 * Carries an already loaded bitmap to WallpaperLoadHandler.onBitmapLoaded, so the hand-off happens
 * on whichever thread later executes this runnable rather than at construction.
 */
package com.android.cts.squarehomepro;

import android.graphics.Bitmap;

public final class BitmapSetRunnable implements Runnable {
    public final Bitmap bitmap;
    public final WallpaperLoadHandler loadHandler;

    public BitmapSetRunnable(WallpaperLoadHandler wallpaperLoadHandler, Bitmap bitmap) {
        this.loadHandler = wallpaperLoadHandler;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        this.loadHandler.onBitmapLoaded(this.bitmap);
    }
}
