/*
 * Supplies an icon to the app picker on demand by calling the preference's getIconDrawable on
 * every getIcon request rather than keeping a drawable here.
 */
package com.android.cts.squarehomepro.preference;

import android.graphics.drawable.Drawable;

import com.ss.iconpack.AppPickerPreference;

public final class IconPackDrawableProvider implements AppPickerPreference.IconSupplier {
    public IconPackDrawableProvider(MyIconPackPreference myIconPackPreference) {
    	preference = myIconPackPreference;
    }
    public final MyIconPackPreference preference;

    @Override
    public final Drawable getIcon() {
        return preference.getIconDrawable();
    }
}
