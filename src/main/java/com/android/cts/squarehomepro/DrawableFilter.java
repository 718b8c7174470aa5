package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.display.CachedDrawable;

/**
 * Holds no state, so one shared INSTANCE is enough. Each transform delegates to
 * BitmapLoader.wrapIcon with the given context.
 */
public final class DrawableFilter implements CachedDrawable.DrawableTransformer {
    public static final DrawableFilter INSTANCE = new DrawableFilter();

    private DrawableFilter() {}

    @Override
    public final Drawable transform(Context context, Drawable drawable2) {
        return BitmapLoader.wrapIcon(context, drawable2);
    }

}
