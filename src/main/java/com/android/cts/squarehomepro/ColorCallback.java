/*
 * Color picker listener that forwards the selected color integer to onCreateBlankBitmap of the
 * stored SetWallpaperActivity, passing the picked value through unchanged.
 */
package com.android.cts.squarehomepro;

import com.ss.colorpicker.ColorPickerDialog;

public final class ColorCallback implements ColorPickerDialog.OnColorSelectedListener {
    public final SetWallpaperActivity activity;

    public ColorCallback(SetWallpaperActivity setWallpaperActivity) {
        this.activity = setWallpaperActivity;
    }

    @Override
    public final void onColorSelected(int i) {
        this.activity.onCreateBlankBitmap(i);
    }
}
