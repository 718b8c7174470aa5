/*
 * Supplies an icon-pack loader's default drawable by handing the stored Icon and the caller's
 * context to a static helper on UpdaterService.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.ss.iconpack.IconPackLoader;

public final class IconDrawableProvider implements IconPackLoader.DrawableProvider {
    public final Icon icon;

    public IconDrawableProvider(Icon icon) {
        this.icon = icon;
    }

    @Override
    public final Drawable getDefaultDrawable(Context context) {
        return UpdaterService.access$1300(this.icon, context);
    }
}
