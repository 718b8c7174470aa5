/*
 * A drawable transformer with one shared instance and no state; each drawable given to it goes
 * through BitmapLoader.loadVector with the supplied context, and that call's result is returned.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.display.CachedDrawable;

public final class DrawableTinter implements CachedDrawable.DrawableTransformer {
    public static final DrawableTinter INSTANCE = new DrawableTinter();

    private DrawableTinter() {}

    @Override
    public final Drawable transform(Context context, Drawable drawable) {
        return BitmapLoader.loadVector(context, drawable);
    }
}
