/*
 * Supplies the fallback drawable that the icon-pack loader asks for, by calling the settings
 * object's loadDefaultIcon with a fixed flag and app record captured when constructed.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ss.iconpack.IconPackLoader;

public final class DrawableFactory implements IconPackLoader.DrawableProvider {
    public final AppSettings2 appDataManager;
    public final boolean flag;
    public final AppInfo appInfo;

    public DrawableFactory(AppSettings2 appDataManager, boolean flag, AppInfo appInfo) {
        this.appDataManager = appDataManager;
        this.flag = flag;
        this.appInfo = appInfo;
    }

    @Override
    public final Drawable getDefaultDrawable(Context context) {
        // Only the context comes from the loader at call time, so repeated calls differ only by
        // context.
        return this.appDataManager.loadDefaultIcon(this.flag, this.appInfo, context);
    }
}
