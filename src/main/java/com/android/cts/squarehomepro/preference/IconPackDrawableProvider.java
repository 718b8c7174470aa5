package com.android.cts.squarehomepro.preference;

import android.graphics.drawable.Drawable;

import com.ss.iconpack.IconPackHelper;

public final class IconPackDrawableProvider implements IconPackHelper.DrawableProvider {
    public IconPackDrawableProvider(MyIconPackPreference myIconPackPreference) {
    	preference = myIconPackPreference;
    }
    public final MyIconPackPreference preference;

    @Override
    public final Drawable getDrawable() {
        return preference.getIconDrawable();
    }
}
