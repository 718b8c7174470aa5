package com.android.cts.squarehomepro;

import android.graphics.Bitmap;

/**
 * The blur job of SetWallpaperActivity: it runs in the progress dialog and takes the blurred
 * bitmap back on the UI thread (BitmapSetRunnable).
 */
interface WallpaperLoadHandler extends CommonUtils.ProgressListener {
    void onBitmapLoaded(Bitmap bitmap);
}
