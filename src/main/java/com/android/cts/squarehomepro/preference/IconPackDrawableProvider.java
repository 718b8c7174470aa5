package com.android.cts.squarehomepro.preference;

import android.graphics.drawable.Drawable;

import com.ss.iconpack.IconPackLoader;

public final class IconPackDrawableProvider implements IconPackLoader.DrawableProvider {
    public IconPackDrawableProvider(MyIconPackPreference myIconPackPreference) {
    	preference = myIconPackPreference;
    }
    public final MyIconPackPreference preference;

    @Override
    public final Drawable getDrawable() {
        return preference.getIconDrawable();
    }
}
