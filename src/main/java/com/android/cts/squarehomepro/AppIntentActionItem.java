/*
 * Represents a panel item for a quick app category. At creation it either resolves the category to
 * a concrete app shortcut or keeps a numeric kind code that drives its icon, label, launch
 * behavior and JSON form. create first asks resolveComponent, which maps codes 101 to 113 to a
 * launcher category lookup or an intent resolution, and a found component becomes an
 * AppShortcutItem instead. Otherwise the item stores the code, and loadFrom and toJson round-trip
 * it under the key "t". Only kinds 1 and 2 have their own icon, label and launch action, which
 * open the app drawer or contacts inside MainActivity.
 */
package com.android.cts.squarehomepro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.ss.iconpack.IconPackLoader;
import com.ss.launcher.utils.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AppIntentActionItem extends PanelItem {
    /**
     * Kind code. It is 0 after construction, and also when loadFrom finds "t" missing or
     * unreadable.
     */
    private int type = 0;

    /**
     * The caller may get a PanelItem of another class. If a component resolves, the result is an
     * app shortcut keyed by its flattened name. If not, the result keeps the raw code: for
     * example, 113 with no alarm handler yields an item of kind 113.
     */
    static PanelItem create(Context context, int type) {
        ComponentName componentName = resolveComponent(context, type);
        if (componentName != null) {
            return AppShortcutItem.fromComponentName(ComponentUtils.flattenKey(componentName, null));
        }
        AppIntentActionItem res = new AppIntentActionItem();
        res.type = type;
        return res;
    }

    /**
     * Returns null for codes outside 101 to 113. Several codes try the matching launcher category
     * first and fall back to a representative intent. For example, 107 tries the email category
     * and then resolves a SENDTO mailto intent. Codes with no fallback return the category lookup
     * directly, null included.
     */
    private static ComponentName resolveComponent(Context context, int type) {
        Intent intent;
        ComponentName result = null;
        switch (type) {
            case 101:
                result = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_BROWSER);
                if (result != null) {
                    return result;
                }
                intent = new Intent("android.intent.action.VIEW", Uri.parse(context.getString(R.string.official_site)));
                break;
            case 102:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_CALCULATOR);
            case 103:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_CALENDAR);
            case 104:
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                break;
            case 105:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_CONTACTS);
            case 106:
                return CommonUtils.resolveComponentForIntent(context, new Intent("android.intent.action.DIAL"), new String[]{"phone", "dial"});
            case 107:
                result = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_EMAIL);
                if (result != null) {
                    return result;
                }
                intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "user@mail.example", null));
                break;
            case 108:
                result = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_GALLERY);
                if (result != null) {
                    return result;
                }
                intent = new Intent("android.intent.action.VIEW");
                intent.setType("image/*");
                break;
            case 109:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_MAPS);
            case 110:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_MARKET);
            case 111:
                result = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_MESSAGING);
                if (result != null) {
                    return result;
                }
                intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + "000"));
                break;
            case 112:
                return CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_MUSIC);
            case 113:
                intent = new Intent("android.intent.action.SET_ALARM");
                break;
            default:
                return result;
        }

        // Reached only by the cases that built an intent and did not return early; resolution here
        // runs with no extra name hints.
        return CommonUtils.resolveComponentForIntent(context, intent, null);
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public void loadFrom(Context context, JSONObject json) {
        try {
            // A missing key gives 0, and a value that cannot be read as an int lands in the catch,
            // which also gives 0.
            type = json.has("t") ? json.getInt("t") : 0;
        } catch (JSONException je) {
            type = 0;
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        Resources res;
        int icon;
        // Only kinds 1 and 2 have an icon; every other code, including the 101 to 113 fallbacks,
        // returns null.
        switch (type) {
            case 1:
                res = context.getResources();
                icon = R.drawable.ic_apps;
                break;
            case 2:
                res = context.getResources();
                icon = R.drawable.ic_contacts;
                break;
            default:
                return null;
        }
        // The drawable is loaded through IconPackLoader with the app's own resources rather than
        // fetched directly from them.
        return IconPackLoader.loadDrawable(context, res, icon);
    }

    @Override
    public CharSequence getLabel(Context context) {
        int text;
        // Any kind other than 1 or 2 gets the unknown label.
        switch (type) {
            case 1:
                text = R.string.applications;
                break;
            case 2:
                text = R.string.contacts;
                break;
            default:
                text = R.string.unknown;
                break;
        }
        return context.getString(text);
    }

    @Override
    public int getType() {
        // Fixed item type code 100 for this item class; the stored kind code is exposed separately
        // by getType2.
        return 100;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public boolean launch(View v) {
        // Both actions need the host MainActivity. From any other context, or for any other kind,
        // nothing happens and false is returned.
        switch (type) {
            case 1:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).showAppDrawer(v);
                    return true;
                }
                return false;
            case 2:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).showContacts(v);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void showAppDetails(Context context, Rect bounds) {
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // Negative codes are left out of the JSON, so reloading such an item gives kind 0.
        if (type >= 0) {
            // A failed put is ignored, and the base JSON is returned without "t".
            try {
                json.put("t", type);
            } catch (JSONException e) {
            }
        }
        return json;
    }

    public int getType2() {
        return type;
    }
}
