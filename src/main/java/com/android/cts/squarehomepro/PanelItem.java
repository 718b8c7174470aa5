/*
 * Base type for panel items that are saved as JSON and rebuilt from it. An integer type code
 * stored under "T" selects the subclass. fromJson creates that subclass and lets its loadFrom read
 * the rest of the object. The base toJson writes only "T", so the code each subclass returns from
 * getType must be the same one createForType maps back to that class.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PanelItem {
    /**
     * Known codes are 0 to 3 and 100; any other code yields null.
     */
    private static PanelItem createForType(int type) {
        switch (type) {
            case 0:
                return new AppShortcutItem();
            case 1:
                return new LauncherActionItem();
            case 2:
                return new ShortcutItem();
            case 3:
                return new PinnedShortcutItem();
            case 100:
                return new AppIntentActionItem();
            default:
                return null;
        }
    }

    /**
     * Returns null instead of throwing when "T" is missing, when loadFrom fails, or for an unknown
     * code. In the last case createForType returns null and the loadFrom call throws, which the
     * catch also handles, so callers must check for null.
     */
    public static PanelItem fromJson(Context context, JSONObject json) {
        try {
            int type = json.getInt("T");
            PanelItem item = createForType(type);
            item.loadFrom(context, json);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public abstract Drawable getIcon(Context context);

    public abstract CharSequence getLabel(Context context);

    public abstract int getType();

    public abstract boolean isAvailable(Context context);

    public abstract boolean isResizable();

    public abstract boolean launch(View view);

    public abstract void showAppDetails(Context context, Rect bounds);

    public abstract void loadFrom(Context context, JSONObject json);

    /**
     * Subclasses that hold resources can override this; the base version does nothing.
     */
    public void release(Context context) {
        // Default: nothing happens
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("T", getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
