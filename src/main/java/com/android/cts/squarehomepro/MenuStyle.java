/*
 * Base for tile background effects: create picks a subclass from the tile background effect
 * setting, and the defaults report no overlay and leave taps unconsumed.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

abstract class MenuStyle {
    boolean handleTap(int x, int y, int pageIndex) {
        return false;
    }

    boolean hasOverlay() {
        return false;
    }

    abstract boolean isActive();

    abstract boolean isReady();

    abstract void onStart();

    abstract void onStop();

    abstract void draw(Canvas canvas, View view);

    static MenuStyle create(Context context) {
        String styleKey = AppSettings.getTileBgEffect(context);
        // Keys "1", "3" and "4" each pick one effect; any other value falls back to BlankOverlay.
        switch (styleKey) {
            case "1":
                return new WallpaperBackground();
            case "3":
                return new WallpaperDrawable();
            case "4":
                return new WallpaperBackground2();
            default:
                return new BlankOverlay();
        }
    }
}
