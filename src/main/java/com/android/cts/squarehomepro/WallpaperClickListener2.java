/*
 * Click listener that sends every click, with the clicked view, to onOkClick of the captured
 * SetWallpaperActivity.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class WallpaperClickListener2 implements View.OnClickListener {

    public final SetWallpaperActivity owner;

    public WallpaperClickListener2(final SetWallpaperActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        owner.onOkClick(view);
    }
}
