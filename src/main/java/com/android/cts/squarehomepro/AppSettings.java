/*
 * Stores and reads the launcher's settings in the default SharedPreferences. Typed getters fall
 * back to their default, or to a parsed string, when a stored value has the wrong type.
 * getGatedBoolean hides pro-only keys while the app is locked. exportSettings and importSettings
 * round-trip most keys through one JSONObject, and import clears any key the JSON lacks. Tablet
 * mode and orientation are compared with the acknowledged "old" values to decide when to ask the
 * user about a layout reset. updateCellSize computes the shared static cellSize, which
 * applyTabletModeDefaults then turns into paddings, tile size, icon size and text size. The class
 * also builds masked adaptive icons for a numeric style.
 */
package com.android.cts.squarehomepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import app.icon.calendar.AstroidShape;
import app.icon.calendar.MaskedAdaptiveIcon;
import app.icon.calendar.PolygonShape;
import app.icon.calendar.RoundedRectShape;
import androidx.core.content.ContextCompat;

import com.android.cts.squarehomepro.preference.PersistentPaddingPreference;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and all state is either in SharedPreferences or in the static cellSize
 * field, so callers never create an instance.
 */
public class AppSettings {
    // Keys whose stored value is only honoured when the pro version is unlocked
    private static String[] proOnlyKeys = {
            "aniconGoogle", "aniconCortana", "appdrawerHideMenuBar", "categorizeItems", "colorsFromWp",
            "contactsGroupItems", "contactsHideMenuBar", "countOnBadge", "dailyWallpaper", "darkTheme",
            "dividerTxtAlignment", "dividerTxtShadow", "dividerTypeface", "t2", "enterAni", "forceAppColor",
            "hiddenLock", "hideScrollBar", "infiniteScroll", "mediaController", "menuLock",
            "moreLiveAni", "pageLabelTypeface", "password", "pi", "po", "geo1", "geo2", "geo3", "shakeSensitivity", "slopedScroll",
            "u", "l", "r", "textAlignment", "tileTypeface", "tileTxtShadow", "tileRound", "tileFgEffect",
            "t3"
    };
    /**
     * Null is the default, so an unset icon pack is read back as null. Android's JSONObject.put
     * drops a name whose value is null, so the export then has no "iconPack" entry and import
     * removes the preference.
     */
    public static final String DEFAULT_ICON_PACK = null;
    /**
     * Computed once when the class loads: the system double-tap timeout, capped at 150 ms. If the
     * system reports 300, the default becomes 150. exportSettings uses it as the default for
     * "doubleTapTimeout".
     */
    public static final int defaultDoubleTapTimeout = Math.min(150, ViewConfiguration.getDoubleTapTimeout());
    /**
     * Tile size in dp, shared by every caller. It stays 100 until updateCellSize runs.
     * applyTabletModeDefaults and the "tileSize" export default read whatever value was computed
     * last, so updateCellSize must run before either one.
     */
    public static float cellSize = 100.0F;

    /**
     * Compares the current tablet mode and orientation with the last acknowledged pair. When they
     * differ, it shows a yes/no dialog and returns true; otherwise it returns false. The dialog
     * listeners receive the tablet mode and orientation read here, so the answer applies to
     * exactly the values the user was asked about.
     */
    public static boolean checkTabletModeChange(MainActivity mainActivity) {
        // Tablet mode defaults to CommonUtils.isCompactLayout when unset. Orientation is stored as
        // a string, so it is parsed, and -1 is used when the preference is missing.
        boolean tabletMode = getPrefs(mainActivity).getBoolean("tabletMode", CommonUtils.isCompactLayout(mainActivity));
        int orientation = Integer.parseInt(getPrefs(mainActivity).getString("orientation", Integer.toString(-1)));
        // On the first check there is no acknowledged value yet, so the current one is recorded.
        // That makes the comparisons below equal, and no dialog appears on a fresh install.
        if (!getPrefs(mainActivity).contains("oldTabletMode")) {
            setBoolean(mainActivity, "oldTabletMode", tabletMode);
        }
        if (!getPrefs(mainActivity).contains("oldOrientation")) {
            setInt(mainActivity, "oldOrientation", orientation);
        }
        // A one-time flag. The first time it is seen it overwrites oldOrientation with the current
        // orientation, so an orientation stored before this flag existed cannot raise an
        // orientation dialog.
        if (getPrefs(mainActivity).getBoolean("firstRunOn10004", true)) {
            setBoolean(mainActivity, "firstRunOn10004", false);
            setInt(mainActivity, "oldOrientation", orientation);
        }
        int message = 0;
        // A tablet-mode change takes priority. When both mode and orientation changed, only the
        // tablet-mode message is shown.
        if (tabletMode != getBoolean(mainActivity, "oldTabletMode", tabletMode)) {
            message = R.string.tablet_mode_changed;
        } else if (tabletMode && getPrefs(mainActivity).getInt("oldOrientation", orientation) != orientation) {
            message = R.string.orientation_changed;
        } else {
            // With nothing to confirm, the current orientation becomes the acknowledged one. A
            // later flip back into tablet mode then compares against up-to-date values.
            setInt(mainActivity, "oldOrientation", orientation);
        }
        // The message holds a string resource id, which is positive, so 0 means no dialog.
        if (message > 0) {
            AlertDialog.Builder builder = new TitledDialogBuilder(mainActivity);
            builder.setTitle(R.string.confirm).setMessage(message);
            // Only the positive listener is given the preferences instance, which it needs to
            // write new layout defaults. The negative listener gets just the mode and orientation.
            builder.setPositiveButton(android.R.string.yes, new ConfirmClickListener2(mainActivity, tabletMode, orientation, getPrefs(mainActivity)));
            builder.setNegativeButton(android.R.string.no, new ConfirmClickListener(mainActivity, tabletMode, orientation));
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * The cell size is recomputed before the defaults are written, because applyTabletModeDefaults
     * derives every padding and size from cellSize. Reversing the order would save values based on
     * the old layout.
     */
    static void applyTabletModeChange(MainActivity mainActivity, boolean tabletMode, int orientation, SharedPreferences prefs, DialogInterface dialog, int which) {
        // Recalculate the tile size and reset the layout defaults for the new mode
        updateCellSize(mainActivity, tabletMode, orientation == 7 || orientation == -1 && CommonUtils.isNaturallyPortrait(mainActivity));
        // All defaults go into one editor and one apply(), so the paddings, sizes and acknowledged
        // mode and orientation change together.
        SharedPreferences.Editor edit = prefs.edit();
        // applyTabletModeDefaults stores oldTabletMode from the saved "tabletMode" preference
        // rather than from the tabletMode argument. The two agree whenever the caller passed the
        // stored mode, as checkTabletModeChange does.
        applyTabletModeDefaults(mainActivity, edit, orientation);
        edit.apply();
    }

    /**
     * Writes the same pair that checkTabletModeChange compares against, so the next check finds no
     * difference and returns false.
     */
    static void handleConfirm(MainActivity mainActivity, boolean tabletMode, int orientation, DialogInterface dialog, int which) {
        // Keep the current layout and remember the new mode as acknowledged
        setBoolean(mainActivity, "oldTabletMode", tabletMode);
        setInt(mainActivity, "oldOrientation", orientation);
    }

    /**
     * Opens MyPreferencesActivity from any Context.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(context, MyPreferencesActivity.class);
        // The extra launch flag is added only when the context is not an Activity, for example an
        // application or service context. Such contexts have no task of their own to start the
        // settings screen in.
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }
        context.startActivity(intent);
    }

    /**
     * Import helper: when the JSON has the key, its value is stored; otherwise the preference is
     * removed, so an imported file replaces settings instead of merging with them. getBoolean
     * throws JSONException when the value cannot be read as a boolean. That exception propagates
     * to importSettings, which returns false before calling apply().
     */
    private static void putBooleanOrRemove(SharedPreferences.Editor editor, JSONObject jSONObject, String str) throws JSONException {
        if (jSONObject.has(str)) {
            editor.putBoolean(str, jSONObject.getBoolean(str));
        } else {
            editor.remove(str);
        }
    }

    /**
     * The JSON number is read as a double and narrowed to float, because SharedPreferences has no
     * double type. A value such as 0.1 is therefore stored with float precision.
     */
    private static void putFloatOrRemove(SharedPreferences.Editor editor, JSONObject jSONObject, String str) throws JSONException {
        if (jSONObject.has(str)) {
            editor.putFloat(str, (float) jSONObject.getDouble(str));
        } else {
            editor.remove(str);
        }
    }

    /**
     * JSONObject.getInt also accepts numeric values and numeric strings and truncates them: 12.9
     * or "12" become 12. A non-numeric value throws JSONException.
     */
    private static void putIntOrRemove(SharedPreferences.Editor editor, JSONObject jSONObject, String str) throws JSONException {
        if (jSONObject.has(str)) {
            editor.putInt(str, jSONObject.getInt(str));
        } else {
            editor.remove(str);
        }
    }

    /**
     * JSONObject.getString turns any non-null JSON value into its text, so a number 5 is stored as
     * the string "5".
     */
    private static void putStringOrRemove(SharedPreferences.Editor editor, JSONObject jSONObject, String str) throws JSONException {
        if (jSONObject.has(str)) {
            editor.putString(str, jSONObject.getString(str));
        } else {
            editor.remove(str);
        }
    }

    /**
     * Each setter opens its own editor and calls apply(). The value is visible to later reads in
     * this process at once, while the disk write is asynchronous. A series of setters therefore
     * means one editor and one write per key, not a single batch.
     */
    public static void setBoolean(Context context, String str, boolean z) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putBoolean(str, z);
        edit.apply();
    }

    public static void setFloat(Context context, String str, float f) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putFloat(str, f);
        edit.apply();
    }

    public static void setInt(Context context, String str, int i) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putInt(str, i);
        edit.apply();
    }

    public static void setLong(Context context, String str, long j) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putLong(str, j);
        edit.apply();
    }

    public static void setString(Context context, String str, String str2) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString(str, str2);
        edit.apply();
    }

    /**
     * Always true above API 29. On API 29 and below, the stored "stopUWB" flag decides, and it
     * defaults to false.
     */
    public static boolean shouldStopUwb(Context context) {
        return Build.VERSION.SDK_INT > 29 || getBoolean(context, "stopUWB", false);
    }

    /**
     * Builds a JSON snapshot of the settings that importSettings reads back. The defaults used
     * here match the ones the app reads elsewhere, so unset keys export as their effective values.
     * It returns null if anything throws, for example a preference stored under an unexpected type
     * for getString.
     */
    public static JSONObject exportSettings(Context context) {
        try {
            JSONObject jSONObject = new JSONObject();
            // The package name is what importSettings checks with startsWith before accepting a
            // file.
            jSONObject.put("pkg", context.getPackageName());
            // The first-run timestamp is exported. Import rejects a value that lies in the future
            // and stores 0 instead.
            jSONObject.put("frt", getLong(context, "frt", 0L));
            jSONObject.put("wizardShown", getBoolean(context, "wizardShown", true));
            jSONObject.put("home", getInt(context, "home", 0));
            // This value is reused below as the default for "oldTabletMode", so an unset
            // acknowledged mode exports as equal to the current mode.
            boolean booleanValue = getBoolean(context, "tabletMode", CommonUtils.isCompactLayout(context));
            jSONObject.put("tabletMode", booleanValue);
            jSONObject.put("tabletModePaddingP", getString(context, "tabletModePaddingP", null));
            jSONObject.put("tabletModePaddingL", getString(context, "tabletModePaddingL", null));
            jSONObject.put("pageLabelSize", getInt(context, "pageLabelSize", 40));
            jSONObject.put("pageLabelTypeface", getString(context, "pageLabelTypeface", null));
            jSONObject.put("pageLabelTypeface.style", getInt(context, "pageLabelTypeface.style", 0));
            jSONObject.put("pageLabelColor", getInt(context, "pageLabelColor", -1));
            jSONObject.put("slopedScroll", getBoolean(context, "slopedScroll", false));
            jSONObject.put("orientation", getString(context, "orientation", Integer.toString(-1)));
            jSONObject.put("titleColor", getInt(context, "titleColor", -1));
            jSONObject.put("infiniteScroll", getBoolean(context, "infiniteScroll", false));
            jSONObject.put("oneHandMode", getBoolean(context, "oneHandMode", false));
            jSONObject.put("disablePageScroll", getBoolean(context, "disablePageScroll", false));
            jSONObject.put("elasticScroll", getBoolean(context, "elasticScroll", true));
            jSONObject.put("hideScrollBar", getBoolean(context, "hideScrollBar", false));
            jSONObject.put("focusColor", getInt(context, "focusColor", 822083583));
            jSONObject.put("oldTabletMode", getBoolean(context, "oldTabletMode", booleanValue));
            // The fallback reads "orientation" with getInt. That preference is stored as a string,
            // so the getInt type check fails and the fallback parses the string: a stored "7"
            // exports here as 7.
            jSONObject.put("oldOrientation", getInt(context, "oldOrientation", getInt(context, "orientation", -1)));
            jSONObject.put("wallpaper", getString(context, "wallpaper", Integer.toString(1)));
            jSONObject.put("scrollWallpaper", getBoolean(context, "scrollWallpaper", false));
            jSONObject.put("dailyWallpaper", getBoolean(context, "dailyWallpaper", false));
            jSONObject.put("dailyWallpaperPath", getString(context, "dailyWallpaperPath", null));
            jSONObject.put("bgColor", getInt(context, "bgColor", -16777216));
            jSONObject.put("hideStatus", getBoolean(context, "hideStatus", false));
            jSONObject.put("noTopNotchPadding", getBoolean(context, "noTopNotchPadding", false));
            jSONObject.put("hideNavi", getBoolean(context, "hideNavi", false));
            jSONObject.put("coloredSysUi", getBoolean(context, "coloredSysUi", false));
            jSONObject.put("statusColor", getInt(context, "statusColor", 0));
            jSONObject.put("naviColor", getInt(context, "naviColor", 0));
            jSONObject.put("darkIcon", getBoolean(context, "darkIcon", false));
            jSONObject.put("appLaunchAni", getString(context, "appLaunchAni", Integer.toString(4)));
            jSONObject.put("enterAni", getString(context, "enterAni", Integer.toString(0)));
            jSONObject.put("darkTheme", getBoolean(context, "darkTheme", false));
            jSONObject.put("theme", getString(context, "theme", Integer.toString(0)));
            jSONObject.put("unreadGmails", getBoolean(context, "unreadGmails", true));
            jSONObject.put("thirdPartyCounter", getBoolean(context, "thirdPartyCounter", true));
            jSONObject.put("activeNotiAlert", getBoolean(context, "activeNotiAlert", true));
            jSONObject.put("disableTicker", getBoolean(context, "disableTicker", false));
            jSONObject.put("disablePicture", getBoolean(context, "disablePicture", false));
            jSONObject.put("useNotiIcon", getBoolean(context, "useNotiIcon", true));
            jSONObject.put("moreLiveAni", getBoolean(context, "moreLiveAni", true));
            jSONObject.put("mediaController", getBoolean(context, "mediaController", true));
            jSONObject.put("appsToShowNoti", getString(context, "appsToShowNoti", null));
            jSONObject.put("password", getString(context, "password", null));
            jSONObject.put("menuLock", getBoolean(context, "menuLock", false));
            jSONObject.put("hiddenLock", getBoolean(context, "hiddenLock", false));
            jSONObject.put("keepStatusWhenBack", getBoolean(context, "keepStatusWhenBack", false));
            jSONObject.put("legacyWidgetPicker", getBoolean(context, "legacyWidgetPicker", false));
            jSONObject.put("stopUWB", getBoolean(context, "stopUWB", false));
            // When "tileSize" is unset, the export records the current computed cellSize, not a
            // fixed number.
            jSONObject.put("tileSize", getFloat(context, "tileSize", AppSettings.cellSize));
            jSONObject.put("iconSize", getInt(context, "iconSize", 100));
            jSONObject.put("countOnBadge", getBoolean(context, "countOnBadge", false));
            jSONObject.put("labelVisibility", getString(context, "labelVisibility", Integer.toString(0)));
            jSONObject.put("textSize", getInt(context, "textSize", 100));
            jSONObject.put("textAlignment", getString(context, "textAlignment", null));
            jSONObject.put("tileTypeface", getString(context, "tileTypeface", null));
            jSONObject.put("tileTypeface.style", getInt(context, "tileTypeface.style", 0));
            jSONObject.put("tileTxtShadow", getString(context, "tileTxtShadow", Integer.toString(0)));
            jSONObject.put("tileSpacing", getInt(context, "tileSpacing", 100));
            jSONObject.put("dividerHeight", getInt(context, "dividerHeight", 100));
            jSONObject.put("dividerTxtSize", getInt(context, "dividerTxtSize", 100));
            jSONObject.put("dividerCap", getBoolean(context, "dividerCap", false));
            jSONObject.put("dividerTxtAlignment", getString(context, "dividerTxtAlignment", null));
            jSONObject.put("dividerTypeface", getString(context, "dividerTypeface", null));
            jSONObject.put("dividerTypeface.style", getInt(context, "dividerTypeface.style", 0));
            jSONObject.put("dividerTxtShadow", getString(context, "dividerTxtShadow", Integer.toString(0)));
            jSONObject.put("tileShadow", getBoolean(context, "tileShadow", false));
            jSONObject.put("tileRound", getBoolean(context, "tileRound", false));
            jSONObject.put("tileBgEffect", getString(context, "tileBgEffect", "0"));
            jSONObject.put("tileFgEffect", getString(context, "tileFgEffect", null));
            // Only the 15 tile color slots 0 to 14 are covered, and a slot's keys appear only if
            // they were stored. Import removes any slot key missing from the file, so absent slots
            // are reset.
            for (int i = 0; i < 15; i++) {
                String tileBackgroundKey = "tileBackground_" + i;
                if (getPrefs(context).contains(tileBackgroundKey)) {
                    jSONObject.put(tileBackgroundKey, getString(context, tileBackgroundKey, null));
                }
                String tileTxtColorKey = "tileTxtColor_" + i;
                if (getPrefs(context).contains(tileTxtColorKey)) {
                    jSONObject.put(tileTxtColorKey, getInt(context, tileTxtColorKey, 0));
                }
                String tileIconColorFilterKey = "tileIconColorFilter_" + i;
                if (getPrefs(context).contains(tileIconColorFilterKey)) {
                    jSONObject.put(tileIconColorFilterKey, getInt(context, tileIconColorFilterKey, 0));
                }
            }
            jSONObject.put("colorsFromWp", getBoolean(context, "colorsFromWp", false));
            jSONObject.put("forceAppColor", getBoolean(context, "forceAppColor", false));
            jSONObject.put("enableBlankStyle", getBoolean(context, "enableBlankStyle", false));
            jSONObject.put("showCubeIcon", getBoolean(context, "showCubeIcon", false));
            jSONObject.put("longPressDot", getBoolean(context, "longPressDot", false));
            // getString returning null for unset string keys means JSONObject.put drops those
            // names. This applies to iconPack, iconBg and the other null-default keys, and import
            // then removes them.
            jSONObject.put("iconPack", getString(context, "iconPack", DEFAULT_ICON_PACK));
            jSONObject.put("iconScale", getFloat(context, "iconScale", 100.0f));
            jSONObject.put("iconDx", getFloat(context, "iconDx", 0.0f));
            jSONObject.put("iconDy", getFloat(context, "iconDy", 0.0f));
            jSONObject.put("iconBg", getString(context, "iconBg", null));
            jSONObject.put("iconFg", getString(context, "iconFg", null));
            jSONObject.put("iconMask", getString(context, "iconMask", null));
            jSONObject.put("uniformIconSize", getBoolean(context, "uniformIconSize", false));
            jSONObject.put("adaptiveIcon", getInt(context, "adaptiveIcon", 0));
            jSONObject.put("reshapeLegacyIcon", getBoolean(context, "reshapeLegacyIcon", false));
            jSONObject.put("reshapeFgScale", getInt(context, "reshapeFgScale", 100));
            jSONObject.put("aniconGoogle", getBoolean(context, "aniconGoogle", false));
            jSONObject.put("aniconCortana", getBoolean(context, "aniconCortana", false));
            jSONObject.put("appdrawerListType", getBoolean(context, "appdrawerListType", false));
            jSONObject.put("appdrawerListTextSize", getInt(context, "appdrawerListTextSize", 100));
            jSONObject.put("appdrawerListTypeface", getString(context, "appdrawerListTypeface", null));
            jSONObject.put("appdrawerListTypeface.style", getInt(context, "appdrawerListTypeface.style", 0));
            jSONObject.put("appdrawerEffectOnly", getBoolean(context, "appdrawerEffectOnly", true));
            jSONObject.put("appdrawerTileStyle", getInt(context, "appdrawerTileStyle", 13));
            jSONObject.put("sortBy", getString(context, "sortBy", Integer.toString(0)));
            jSONObject.put("smartPickNum", getInt(context, "smartPickNum", 11));
            jSONObject.put("sortInFolder", getString(context, "sortInFolder", Integer.toString(1)));
            jSONObject.put("tvApps", getBoolean(context, "tvApps", false));
            jSONObject.put("categorizeItems", getBoolean(context, "categorizeItems", false));
            // The default tag list is rebuilt from the string-array resource as a JSON array
            // string, the same way initDefaults seeds it.
            jSONObject.put("builtInTags", getString(context, "builtInTags", new JSONArray(Arrays.asList(context.getResources().getStringArray(R.array.basic_tag_ids_old))).toString()));
            jSONObject.put("appdrawerSP", getBoolean(context, "appdrawerSP", true));
            jSONObject.put("appdrawerVSP", getBoolean(context, "appdrawerVSP", false));
            jSONObject.put("searchInFolder", getBoolean(context, "searchInFolder", true));
            jSONObject.put("searchEnLabel", getBoolean(context, "searchEnLabel", true));
            jSONObject.put("fullImageOnFolder", getBoolean(context, "fullImageOnFolder", true));
            jSONObject.put("appdrawerCustomMenuColors", getBoolean(context, "appdrawerCustomMenuColors", false));
            jSONObject.put("appdrawerMenuBar", getInt(context, "appdrawerMenuBar", -1));
            jSONObject.put("appdrawerMenuButtons", getInt(context, "appdrawerMenuButtons", -12303292));
            jSONObject.put("appdrawerMenuBarGravity", getString(context, "appdrawerMenuBarGravity", "5"));
            jSONObject.put("appdrawerHideMenuBar", getBoolean(context, "appdrawerHideMenuBar", false));
            jSONObject.put("appdrawerDisableItemMenu", getBoolean(context, "appdrawerDisableItemMenu", false));
            jSONObject.put("appdrawerFBColor", getInt(context, "appdrawerFBColor", -14575885));
            jSONObject.put("appdrawerDisableQS", getBoolean(context, "appdrawerDisableQS", false));
            jSONObject.put("contactsListType", getBoolean(context, "contactsListType", false));
            jSONObject.put("contactsListTextSize", getInt(context, "contactsListTextSize", 100));
            jSONObject.put("contactsListTypeface", getString(context, "contactsListTypeface", null));
            jSONObject.put("contactsListTypeface.style", getInt(context, "contactsListTypeface.style", 0));
            jSONObject.put("contactsToDisplay", getString(context, "contactsToDisplay", null));
            jSONObject.put("contactsGroupItems", getBoolean(context, "contactsGroupItems", false));
            jSONObject.put("contactsEffectOnly", getBoolean(context, "contactsEffectOnly", true));
            jSONObject.put("contactsTileStyle", getInt(context, "contactsTileStyle", 13));
            jSONObject.put("altName", getBoolean(context, "altName", false));
            jSONObject.put("showNameOnPhoto", getBoolean(context, "showNameOnPhoto", false));
            jSONObject.put("showNoNumber", getBoolean(context, "showNoNumber", true));
            jSONObject.put("starOn", getBoolean(context, "starOn", false));
            jSONObject.put("contactsSortBy", getInt(context, "contactsSortBy", 0));
            jSONObject.put("longClickCall", getBoolean(context, "longClickCall", true));
            jSONObject.put("contactsSP", getBoolean(context, "contactsSP", true));
            jSONObject.put("contactsVSP", getBoolean(context, "contactsVSP", false));
            jSONObject.put("contactsCustomMenuColors", getBoolean(context, "contactsCustomMenuColors", false));
            jSONObject.put("contactsMenuBar", getInt(context, "contactsMenuBar", -1));
            jSONObject.put("contactsMenuButtons", getInt(context, "contactsMenuButtons", -12303292));
            jSONObject.put("contactsMenuBarGravity", getString(context, "contactsMenuBarGravity", "5"));
            jSONObject.put("contactsHideMenuBar", getBoolean(context, "contactsHideMenuBar", false));
            jSONObject.put("contactsFBColor", getInt(context, "contactsFBColor", -769226));
            jSONObject.put("contactsHiddenGroups", getString(context, "contactsHiddenGroups", null));
            jSONObject.put("contactsDisableQS", getBoolean(context, "contactsDisableQS", false));
            jSONObject.put("keyHome", getString(context, "keyHome", null));
            jSONObject.put("keyBack", getString(context, "keyBack", null));
            jSONObject.put("keyMenu", getString(context, "keyMenu", null));
            jSONObject.put("keySearch", getString(context, "keySearch", null));
            jSONObject.put("t2", getString(context, "t2", null));
            jSONObject.put("t3", getString(context, "t3", null));
            jSONObject.put("d1", getString(context, "d1", null));
            jSONObject.put("d2", getString(context, "d2", null));
            jSONObject.put("u", getString(context, "u", null));
            jSONObject.put("l", getString(context, "l", null));
            jSONObject.put("r", getString(context, "r", null));
            jSONObject.put("pi", getString(context, "pi", null));
            jSONObject.put("po", getString(context, "po", null));
            jSONObject.put("geo1", getString(context, "geo1", null));
            jSONObject.put("geo2", getString(context, "geo2", null));
            jSONObject.put("geo3", getString(context, "geo3", null));
            jSONObject.put("shakeSensitivity", getString(context, "shakeSensitivity", Integer.toString(1)));
            // The default is the system-derived timeout, so each device exports its own value when
            // the user never changed it.
            jSONObject.put("doubleTapTimeout", getInt(context, "doubleTapTimeout", defaultDoubleTapTimeout));
            jSONObject.put("gestureAnimation", getBoolean(context, "gestureAnimation", false));
            jSONObject.put("gestureVibration", getBoolean(context, "gestureVibration", false));
            return jSONObject;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Writes layout defaults into the caller's editor without applying it. The values come from
     * cellSize converted to pixels. Example, if the converted cell is 300 px on a 1200x2000 screen
     * with a 150 px menu bar: portrait padding is (150, 300, 150, 500) and landscape padding is
     * (150, 300, 150, 300). With cellSize 100, iconSize and textSize both become 95.
     */
    static void applyTabletModeDefaults(Activity activity, SharedPreferences.Editor editor, int i) {
        int dpToPx = (int) CommonUtils.dpToPx(activity, cellSize);
        Point point = new Point();
        CommonUtils.getScreenSize(activity, point);
        int dimensionPixelSize = activity.getResources().getDimensionPixelSize(R.dimen.menu_bar_height);
        // The remainder of the long screen side after whole cells. It becomes the bottom padding
        // in portrait: 2000 % 300 = 200.
        int min = Math.max(point.x, point.y) % dpToPx;
        // A leftover smaller than two menu bars gets one extra cell, so there is room at the
        // bottom. In the example, 200 < 300, so the bottom padding becomes 500.
        if (min < dimensionPixelSize * 2) {
            min += dpToPx;
        }
        // Left and right padding are each half a cell. The top padding is one full cell in both
        // orientations.
        int i2 = dpToPx / 2;
        PersistentPaddingPreference.savePadding(activity, editor, "tabletModePaddingP", i2, dpToPx, i2, min);
        int min2 = Math.min(point.x, point.y);
        int i3 = min2 / dpToPx;
        int i4 = min2 % dpToPx;
        // In landscape the remainder of the short side is enlarged by a cell only when it is under
        // one menu bar height and at least four cells fit. With 1200 / 300 the result is 4 cells
        // with remainder 0, so the bottom padding becomes 300.
        if (i4 < dimensionPixelSize && i3 >= 4) {
            i4 += dpToPx;
        }
        PersistentPaddingPreference.savePadding(activity, editor, "tabletModePaddingL", i2, dpToPx, i2, i4);
        editor.putFloat("tileSize", cellSize);
        // The cast truncates 95% of cellSize: 100 gives 95 and 111.3 gives 105.
        int i5 = (int) (cellSize * 0.95f);
        editor.putInt("iconSize", i5);
        editor.putInt("textSize", i5);
        // The acknowledged mode comes from the stored "tabletMode" preference rather than from a
        // parameter. Storing it together with the orientation lets checkTabletModeChange treat
        // this layout as already confirmed.
        editor.putBoolean("oldTabletMode", getBoolean(activity, "tabletMode", CommonUtils.isCompactLayout(activity)));
        editor.putInt("oldOrientation", i);
    }

    /**
     * On API 28 and later, the stored "theme" value decides. On older versions the legacy
     * "darkTheme" flag counts only when the app is unlocked; otherwise the result is false.
     */
    public static boolean isDarkTheme(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // A value of 1 forces light and 2 forces dark. initDefaults seeds this key as 2 or 0
            // from the legacy flag, so migrated dark users keep dark.
            int i = getInt(context, "theme", 0);
            if (i == 1) {
                return false;
            }
            // Any other value, including the default 0, masks the configuration's uiMode and
            // compares it with a fixed value, so the result follows the system configuration.
            if (i != 2) {
                return 32 == (context.getResources().getConfiguration().uiMode & 48);
            }
            return true;
        } else if (AppSettings2.isUnlocked(context)) {
            return getBoolean(context, "darkTheme", false);
        } else {
            return false;
        }
    }

    /**
     * Splits the single stored "tabletModePadding" into portrait and landscape paddings, adding
     * system insets when the device has a navigation bar. Example: a stored (10, 20, 10, 30) with
     * a top inset of 60 and a bottom inset of 120 gives portrait (10, 80, 10, 150). It gives the
     * same landscape padding on a compact layout, and (10, 80, 10, 30) otherwise.
     */
    static void applyTabletModePadding(Activity activity, SharedPreferences sharedPreferences) {
        Rect loadPadding = PersistentPaddingPreference.loadPadding(activity, "tabletModePadding");
        Rect rect = new Rect();
        // Without a navigation bar the Rect stays all zero, so both paddings become plain copies
        // of the stored one.
        if (CommonUtils.hasNavigationBar(activity)) {
            rect.left = CommonUtils.getLeftSystemInset(activity);
            rect.top = CommonUtils.getTopSystemInset(activity);
            rect.right = CommonUtils.getRightSystemInset(activity);
            rect.bottom = CommonUtils.getBottomSystemInset(activity);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        PersistentPaddingPreference.savePadding(activity, edit, "tabletModePaddingP", loadPadding.left, loadPadding.top + rect.top, loadPadding.right, loadPadding.bottom + rect.bottom);
        // The landscape padding gets the bottom inset only on a compact layout. Otherwise only the
        // top inset is added.
        if (CommonUtils.isCompactLayout(activity)) {
            PersistentPaddingPreference.savePadding(activity, edit, "tabletModePaddingL", loadPadding.left, loadPadding.top + rect.top, loadPadding.right, loadPadding.bottom + rect.bottom);
        } else {
            PersistentPaddingPreference.savePadding(activity, edit, "tabletModePaddingL", loadPadding.left, loadPadding.top + rect.top, loadPadding.right, loadPadding.bottom);
        }
        edit.apply();
    }

    /**
     * Uses the stored "adaptiveIcon" style, which defaults to 0, the plain AdaptiveIconDrawable.
     * The platform class needs API 26, so callers must check the SDK level before calling.
     */
    @TargetApi(26)
    public static Drawable createAdaptiveIcon(Context context, Drawable drawable, Drawable drawable2) {
        return createAdaptiveIconForStyle(drawable, drawable2, getInt(context, "adaptiveIcon", 0));
    }

    /**
     * Maps a style number to a mask. Styles 1 to 3 are RoundedRectShape with 0.0, 0.2 and 0.5,
     * style 4 is AstroidShape, and styles 5 and 6 are PolygonShape built with 6 and 8 as the first
     * argument.
     */
    @TargetApi(26)
    public static Drawable createAdaptiveIconForStyle(Drawable drawable, Drawable drawable2, int i) {
        switch (i) {
            case 1:
                return new MaskedAdaptiveIcon(drawable, drawable2, new RoundedRectShape(0.0f));
            case 2:
                return new MaskedAdaptiveIcon(drawable, drawable2, new RoundedRectShape(0.2f));
            case 3:
                return new MaskedAdaptiveIcon(drawable, drawable2, new RoundedRectShape(0.5f));
            case 4:
                return new MaskedAdaptiveIcon(drawable, drawable2, new AstroidShape());
            case 5:
                return new MaskedAdaptiveIcon(drawable, drawable2, new PolygonShape(6, 0.2f, 1.05f, -90.0f));
            case 6:
                return new MaskedAdaptiveIcon(drawable, drawable2, new PolygonShape(8, 0.2f, 1.07f, -22.5f));
            // Any value outside 1 to 6, including 0, negative numbers and unknown numbers read
            // from an imported file, falls back to the platform drawable. Here the first argument
            // is the background layer and the second is the foreground.
            default:
                return new AdaptiveIconDrawable(drawable, drawable2);
        }
    }

    /**
     * Composes an animated GIF drawable over an adaptive icon. The given drawable is the
     * background and the foreground is transparent, so the masked background is drawn first and
     * the animation on top.
     */
    @TargetApi(26)
    public static Drawable createWrappedIcon(Context context, Drawable drawable, pl.droidsonroids.gif.GifDrawable animatedDrawable) {
        // Built once per call, then captured by the anonymous drawable and reused for every frame.
        Drawable createAdaptiveIcon = createAdaptiveIcon(context, drawable, ContextCompat.getDrawable(context, R.drawable.ic_transparent));
        // An inset of 0 keeps the GIF at the full bounds. The anonymous subclass exists only to
        // draw the icon underneath and keep its bounds in sync.
        return new InsetDrawable(animatedDrawable, 0) {
            @Override
            public void draw(Canvas canvas) {
                // An exception while drawing the icon or the GIF is swallowed. The rest of that
                // frame is skipped instead of failing the whole draw pass.
                try {
                    createAdaptiveIcon.draw(canvas);
                    super.draw(canvas);
                } catch (Exception unused) {
                }
            }

            @Override
            protected void onBoundsChange(Rect rect) {
                // The adaptive icon must get the same bounds as the wrapper. Without this it keeps
                // its own bounds and draws at a different size or position.
                super.onBoundsChange(rect);
                createAdaptiveIcon.setBounds(rect);
            }
        };
    }

    /**
     * Replaces the stored settings with the given export. It throws ImportException for a file
     * that fails the checks below, returns false when a value cannot be read, and returns true
     * after all writes are applied. Every write goes to one editor, and apply() runs only at the
     * end, so a failure part way through leaves the stored settings untouched.
     */
    public static boolean importSettings(Context context, JSONObject jSONObject) throws ImportException {
        try {
            // The file is rejected if it is null, lacks "pageLabelSize", or carries a "pkg" that
            // does not start with this app's package name. For example, "a.b.c" is accepted into
            // "a.b", but "a.x" is not. A file with no "pkg" at all passes this check.
            if (jSONObject == null || !jSONObject.has("pageLabelSize")
                    || jSONObject.has("pkg") && !jSONObject.getString("pkg").startsWith(context.getPackageName())) {
                throw new ImportException();
            }
        } catch (JSONException unused) {
        }
        try {
            SharedPreferences.Editor edit = getPrefs(context).edit();
            // "frt" is required, so a file without it throws here and the method returns false.
            long j = jSONObject.getLong("frt");
            // A first-run time in the future is clamped to 0, so the stored timestamp is never
            // later than now.
            if (j > System.currentTimeMillis()) {
                j = 0;
            }
            edit.putLong("frt", j);
            // Import always marks the setup wizard as shown, whatever the file says.
            edit.putBoolean("wizardShown", true);
            // From here on every key that is absent from the file is removed. This includes
            // "systemLaunchAnimation" and "showLabelAlways", which exportSettings never writes, so
            // importing an exported file clears those legacy keys.
            putIntOrRemove(edit, jSONObject, "home");
            putBooleanOrRemove(edit, jSONObject, "tabletMode");
            putStringOrRemove(edit, jSONObject, "tabletModePaddingP");
            putStringOrRemove(edit, jSONObject, "tabletModePaddingL");
            putIntOrRemove(edit, jSONObject, "pageLabelSize");
            putStringOrRemove(edit, jSONObject, "pageLabelTypeface");
            putIntOrRemove(edit, jSONObject, "pageLabelTypeface.style");
            putIntOrRemove(edit, jSONObject, "pageLabelColor");
            putBooleanOrRemove(edit, jSONObject, "slopedScroll");
            putStringOrRemove(edit, jSONObject, "orientation");
            putIntOrRemove(edit, jSONObject, "titleColor");
            putBooleanOrRemove(edit, jSONObject, "infiniteScroll");
            putBooleanOrRemove(edit, jSONObject, "oneHandMode");
            putBooleanOrRemove(edit, jSONObject, "disablePageScroll");
            putBooleanOrRemove(edit, jSONObject, "elasticScroll");
            putBooleanOrRemove(edit, jSONObject, "hideScrollBar");
            putIntOrRemove(edit, jSONObject, "focusColor");
            putBooleanOrRemove(edit, jSONObject, "oldTabletMode");
            putIntOrRemove(edit, jSONObject, "oldOrientation");
            putStringOrRemove(edit, jSONObject, "wallpaper");
            putBooleanOrRemove(edit, jSONObject, "scrollWallpaper");
            putBooleanOrRemove(edit, jSONObject, "dailyWallpaper");
            putStringOrRemove(edit, jSONObject, "dailyWallpaperPath");
            putIntOrRemove(edit, jSONObject, "bgColor");
            putBooleanOrRemove(edit, jSONObject, "hideStatus");
            putBooleanOrRemove(edit, jSONObject, "noTopNotchPadding");
            putBooleanOrRemove(edit, jSONObject, "hideNavi");
            putBooleanOrRemove(edit, jSONObject, "coloredSysUi");
            putIntOrRemove(edit, jSONObject, "statusColor");
            putIntOrRemove(edit, jSONObject, "naviColor");
            putBooleanOrRemove(edit, jSONObject, "darkIcon");
            putBooleanOrRemove(edit, jSONObject, "systemLaunchAnimation");
            putStringOrRemove(edit, jSONObject, "appLaunchAni");
            putStringOrRemove(edit, jSONObject, "enterAni");
            putBooleanOrRemove(edit, jSONObject, "darkTheme");
            putStringOrRemove(edit, jSONObject, "theme");
            putBooleanOrRemove(edit, jSONObject, "unreadGmails");
            putBooleanOrRemove(edit, jSONObject, "thirdPartyCounter");
            putBooleanOrRemove(edit, jSONObject, "activeNotiAlert");
            putBooleanOrRemove(edit, jSONObject, "disableTicker");
            putBooleanOrRemove(edit, jSONObject, "disablePicture");
            putBooleanOrRemove(edit, jSONObject, "useNotiIcon");
            putBooleanOrRemove(edit, jSONObject, "moreLiveAni");
            putBooleanOrRemove(edit, jSONObject, "mediaController");
            putStringOrRemove(edit, jSONObject, "appsToShowNoti");
            putStringOrRemove(edit, jSONObject, "password");
            putBooleanOrRemove(edit, jSONObject, "menuLock");
            putBooleanOrRemove(edit, jSONObject, "hiddenLock");
            putBooleanOrRemove(edit, jSONObject, "keepStatusWhenBack");
            putBooleanOrRemove(edit, jSONObject, "legacyWidgetPicker");
            putBooleanOrRemove(edit, jSONObject, "stopUWB");
            putFloatOrRemove(edit, jSONObject, "tileSize");
            putIntOrRemove(edit, jSONObject, "iconSize");
            putBooleanOrRemove(edit, jSONObject, "countOnBadge");
            putStringOrRemove(edit, jSONObject, "labelVisibility");
            putIntOrRemove(edit, jSONObject, "textSize");
            putBooleanOrRemove(edit, jSONObject, "showLabelAlways");
            putStringOrRemove(edit, jSONObject, "textAlignment");
            putStringOrRemove(edit, jSONObject, "tileTypeface");
            putIntOrRemove(edit, jSONObject, "tileTypeface.style");
            putStringOrRemove(edit, jSONObject, "tileTxtShadow");
            putIntOrRemove(edit, jSONObject, "tileSpacing");
            putIntOrRemove(edit, jSONObject, "dividerHeight");
            putIntOrRemove(edit, jSONObject, "dividerTxtSize");
            putBooleanOrRemove(edit, jSONObject, "dividerCap");
            putStringOrRemove(edit, jSONObject, "dividerTxtAlignment");
            putStringOrRemove(edit, jSONObject, "dividerTypeface");
            putIntOrRemove(edit, jSONObject, "dividerTypeface.style");
            putStringOrRemove(edit, jSONObject, "dividerTxtShadow");
            putBooleanOrRemove(edit, jSONObject, "tileShadow");
            putBooleanOrRemove(edit, jSONObject, "tileRound");
            putStringOrRemove(edit, jSONObject, "tileBgEffect");
            putStringOrRemove(edit, jSONObject, "tileFgEffect");
            // The same 15 slots as the export. Removing missing slot keys clears per-slot colors
            // left over from before the import.
            for (int i = 0; i < 15; i++) {
                putStringOrRemove(edit, jSONObject, "tileBackground_" + i);
                putIntOrRemove(edit, jSONObject, "tileTxtColor_" + i);
                putIntOrRemove(edit, jSONObject, "tileIconColorFilter_" + i);
            }
            putBooleanOrRemove(edit, jSONObject, "colorsFromWp");
            putBooleanOrRemove(edit, jSONObject, "forceAppColor");
            putBooleanOrRemove(edit, jSONObject, "enableBlankStyle");
            putBooleanOrRemove(edit, jSONObject, "showCubeIcon");
            putBooleanOrRemove(edit, jSONObject, "longPressDot");
            putStringOrRemove(edit, jSONObject, "iconPack");
            putFloatOrRemove(edit, jSONObject, "iconScale");
            putFloatOrRemove(edit, jSONObject, "iconDx");
            putFloatOrRemove(edit, jSONObject, "iconDy");
            putStringOrRemove(edit, jSONObject, "iconBg");
            putStringOrRemove(edit, jSONObject, "iconFg");
            putStringOrRemove(edit, jSONObject, "iconMask");
            putBooleanOrRemove(edit, jSONObject, "uniformIconSize");
            putIntOrRemove(edit, jSONObject, "adaptiveIcon");
            putBooleanOrRemove(edit, jSONObject, "reshapeLegacyIcon");
            putIntOrRemove(edit, jSONObject, "reshapeFgScale");
            putBooleanOrRemove(edit, jSONObject, "aniconGoogle");
            putBooleanOrRemove(edit, jSONObject, "aniconCortana");
            putBooleanOrRemove(edit, jSONObject, "appdrawerListType");
            putIntOrRemove(edit, jSONObject, "appdrawerListTextSize");
            putStringOrRemove(edit, jSONObject, "appdrawerListTypeface");
            putIntOrRemove(edit, jSONObject, "appdrawerListTypeface.style");
            putBooleanOrRemove(edit, jSONObject, "appdrawerEffectOnly");
            putIntOrRemove(edit, jSONObject, "appdrawerTileStyle");
            putStringOrRemove(edit, jSONObject, "sortBy");
            putIntOrRemove(edit, jSONObject, "smartPickNum");
            putStringOrRemove(edit, jSONObject, "sortInFolder");
            putBooleanOrRemove(edit, jSONObject, "tvApps");
            putBooleanOrRemove(edit, jSONObject, "categorizeItems");
            putStringOrRemove(edit, jSONObject, "builtInTags");
            putBooleanOrRemove(edit, jSONObject, "searchInFolder");
            putBooleanOrRemove(edit, jSONObject, "appdrawerSP");
            putBooleanOrRemove(edit, jSONObject, "appdrawerVSP");
            putBooleanOrRemove(edit, jSONObject, "searchEnLabel");
            putBooleanOrRemove(edit, jSONObject, "fullImageOnFolder");
            putBooleanOrRemove(edit, jSONObject, "appdrawerCustomMenuColors");
            putIntOrRemove(edit, jSONObject, "appdrawerMenuBar");
            putIntOrRemove(edit, jSONObject, "appdrawerMenuButtons");
            putStringOrRemove(edit, jSONObject, "appdrawerMenuBarGravity");
            putBooleanOrRemove(edit, jSONObject, "appdrawerHideMenuBar");
            putBooleanOrRemove(edit, jSONObject, "appdrawerDisableItemMenu");
            putIntOrRemove(edit, jSONObject, "appdrawerFBColor");
            putBooleanOrRemove(edit, jSONObject, "appdrawerDisableQS");
            putBooleanOrRemove(edit, jSONObject, "contactsListType");
            putIntOrRemove(edit, jSONObject, "contactsListTextSize");
            putStringOrRemove(edit, jSONObject, "contactsListTypeface");
            putIntOrRemove(edit, jSONObject, "contactsListTypeface.style");
            putStringOrRemove(edit, jSONObject, "contactsToDisplay");
            putBooleanOrRemove(edit, jSONObject, "contactsGroupItems");
            putBooleanOrRemove(edit, jSONObject, "contactsEffectOnly");
            putIntOrRemove(edit, jSONObject, "contactsTileStyle");
            putBooleanOrRemove(edit, jSONObject, "altName");
            putBooleanOrRemove(edit, jSONObject, "showNameOnPhoto");
            putBooleanOrRemove(edit, jSONObject, "showNoNumber");
            putBooleanOrRemove(edit, jSONObject, "starOn");
            putIntOrRemove(edit, jSONObject, "contactsSortBy");
            putBooleanOrRemove(edit, jSONObject, "longClickCall");
            putBooleanOrRemove(edit, jSONObject, "contactsSP");
            putBooleanOrRemove(edit, jSONObject, "contactsVSP");
            putBooleanOrRemove(edit, jSONObject, "contactsCustomMenuColors");
            putIntOrRemove(edit, jSONObject, "contactsMenuBar");
            putIntOrRemove(edit, jSONObject, "contactsMenuButtons");
            putStringOrRemove(edit, jSONObject, "contactsMenuBarGravity");
            putBooleanOrRemove(edit, jSONObject, "contactsHideMenuBar");
            putIntOrRemove(edit, jSONObject, "contactsFBColor");
            putStringOrRemove(edit, jSONObject, "contactsHiddenGroups");
            putBooleanOrRemove(edit, jSONObject, "contactsDisableQS");
            putStringOrRemove(edit, jSONObject, "keyHome");
            putStringOrRemove(edit, jSONObject, "keyBack");
            putStringOrRemove(edit, jSONObject, "keyMenu");
            putStringOrRemove(edit, jSONObject, "keySearch");
            putStringOrRemove(edit, jSONObject, "t2");
            putStringOrRemove(edit, jSONObject, "t3");
            putStringOrRemove(edit, jSONObject, "d1");
            putStringOrRemove(edit, jSONObject, "d2");
            putStringOrRemove(edit, jSONObject, "u");
            putStringOrRemove(edit, jSONObject, "l");
            putStringOrRemove(edit, jSONObject, "r");
            putStringOrRemove(edit, jSONObject, "pi");
            putStringOrRemove(edit, jSONObject, "po");
            putStringOrRemove(edit, jSONObject, "geo1");
            putStringOrRemove(edit, jSONObject, "geo2");
            putStringOrRemove(edit, jSONObject, "geo3");
            putStringOrRemove(edit, jSONObject, "shakeSensitivity");
            putIntOrRemove(edit, jSONObject, "doubleTapTimeout");
            putBooleanOrRemove(edit, jSONObject, "gestureAnimation");
            putBooleanOrRemove(edit, jSONObject, "gestureVibration");
            // The editor is applied only after every key has been handled. Any exception above
            // skips this line, so nothing from a failed import is stored.
            edit.apply();
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Thrown only by importSettings' initial check, so callers can tell a file that is not a valid
     * export for this app from one with a bad value.
     */
    static class ImportException extends Exception {
    }

    /**
     * Returns the default instead of throwing when the stored value has another type, for example
     * a string saved under a boolean key.
     */
    public static boolean getBoolean(Context context, String str, boolean z) {
        try {
            return getPrefs(context).getBoolean(str, z);
        } catch (Exception unused) {
            return z;
        }
    }

    /**
     * Same as getGatedBoolean with one default for both cases, so a locked pro-only key reads as
     * if it were unset.
     */
    public static boolean getBooleanPref(Context context, String str, boolean z) {
        return getGatedBoolean(context, str, z, z);
    }

    /**
     * When the app is locked and the key is pro-only, the second default is returned without
     * reading storage. For example, "darkTheme" read while locked yields the second default, even
     * if true is stored.
     */
    public static boolean getGatedBoolean(Context context, String str, boolean z, boolean z2) {
        if (!AppSettings2.isUnlocked(context) && isProOnlyKey(str)) {
            return z2;
        }
        return getBoolean(context, str, z);
    }

    /**
     * Unlike the other getters, a type mismatch is printed to the log before the default is
     * returned.
     */
    public static float getFloat(Context context, String str, float f) {
        try {
            return getPrefs(context).getFloat(str, f);
        } catch (Exception e) {
            e.printStackTrace();
            return f;
        }
    }

    /**
     * Handles int keys that older code stored as strings. When the int read fails, the stored
     * string is parsed with CommonUtils.parseIntOrZero, so "7" gives 7. If that also throws, the
     * default is returned.
     */
    public static int getInt(Context context, String str, int i) {
        try {
            return getPrefs(context).getInt(str, i);
        } catch (Exception unused) {
            // The default is passed to getString as its text, so when the key is missing the
            // fallback parses back the given default.
            try {
                return CommonUtils.parseIntOrZero(getPrefs(context).getString(str, Integer.toString(i)));
            } catch (Exception unused2) {
                return i;
            }
        }
    }

    /**
     * Returns the default when the stored value is not a long.
     */
    public static long getLong(Context context, String str, long j) {
        try {
            return getPrefs(context).getLong(str, j);
        } catch (Exception unused) {
            return j;
        }
    }

    /**
     * On API 30 and later, a fully transparent navigation color has its alpha raised to 1 out of
     * 255. The other color bits are kept, so the color is still effectively invisible but no
     * longer has zero alpha. Older versions, or colors that already have alpha, are returned
     * unchanged.
     */
    public static int getNaviColorWithAlpha(Context context) {
        int i = getInt(context, "naviColor", 0);
        // ORing 0x1000000 sets only the lowest alpha bit. The check above guarantees the alpha was
        // 0, so no other bits change.
        return (Build.VERSION.SDK_INT < 30 || Color.alpha(i) != 0) ? i : i | 0x1000000;
    }

    /**
     * Every read and write in this class goes through the default shared preferences for the
     * context, so all keys share one file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * There is no type guard here. A non-string value under the key makes SharedPreferences throw
     * ClassCastException to the caller.
     */
    public static String getString(Context context, String str, String str2) {
        return getPrefs(context).getString(str, str2);
    }

    /**
     * Runs at startup. It seeds missing keys, migrates legacy ones, recomputes cellSize, and
     * resets layout defaults when the device model differs from the stored one. Most seeding uses
     * the one-shot setters, while the model-change block collects its writes in a single editor.
     */
    public static void initDefaults(Activity activity) {
        int i;
        SharedPreferences prefs = getPrefs(activity);
        // The first-run timestamp is written once and never refreshed, because the check only
        // passes while the key is absent.
        if (!prefs.contains("frt")) {
            setLong(activity, "frt", System.currentTimeMillis());
        }
        // A legacy flag is migrated into the "wallpaper" string: "1" if the old flag was set,
        // otherwise "0".
        if (!prefs.contains("wallpaper")) {
            setString(activity, "wallpaper", getBoolean(activity, "useSystemWallpaper", false) ? Integer.toString(1) : Integer.toString(0));
        }
        if (!prefs.contains("builtInTags")) {
            setString(activity, "builtInTags", new JSONArray(Arrays.asList(activity.getResources().getStringArray(R.array.basic_tag_ids_old))).toString());
        }
        // The legacy dark flag maps to theme "2" (forced dark) or "0" (follow system), matching
        // isDarkTheme. Below API 28 the theme key is left unset.
        if (Build.VERSION.SDK_INT >= 28 && !prefs.contains("theme")) {
            setString(activity, "theme", getBoolean(activity, "darkTheme", false) ? Integer.toString(2) : Integer.toString(0));
        }
        // The legacy system-animation flag maps to "0" when it was on; otherwise "4" is used, the
        // same default that exportSettings uses.
        if (!prefs.contains("appLaunchAni")) {
            setString(activity, "appLaunchAni", getBoolean(activity, "systemLaunchAnimation", false) ? Integer.toString(0) : Integer.toString(4));
        }
        if (!prefs.contains("labelVisibility")) {
            setString(activity, "labelVisibility", getBoolean(activity, "showLabelAlways", false) ? Integer.toString(1) : Integer.toString(0));
        }
        // getInt parses the stored string. An old value of 1 is rewritten as 7, the value that the
        // tablet-mode code treats as portrait.
        if (prefs.contains("orientation") && getInt(activity, "orientation", -1) == 1) {
            setString(activity, "orientation", Integer.toString(7));
        }
        boolean z = prefs.getBoolean("tabletMode", CommonUtils.isCompactLayout(activity));
        // The migration runs only for tablet mode when the old combined padding exists and the
        // portrait padding does not. Once "tabletModePaddingP" is written, the condition fails on
        // later launches, so the migration is not repeated.
        if (z && !prefs.contains("tabletModePaddingP") && prefs.contains("tabletModePadding")) {
            // Migrate the old single tablet padding into the portrait/landscape paddings
            AppSettings2.getInstance(activity).getHandler().postDelayed(new ActivityCallbackTask(activity), 0);
        }
        // The cell size is recomputed on every call, so later readers see a value that fits the
        // current screen.
        updateCellSize(activity, z, CommonUtils.isNaturallyPortrait(activity));
        String string = prefs.getString("model", null);
        String str = Build.MODEL;
        // A missing model, as on a first run, also counts as a change. So does a settings file
        // restored from another device, so both cases get fresh layout defaults.
        if (!TextUtils.equals(str, string)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("model", str);
            edit.putBoolean("tabletMode", z);
            if (z) {
                // This setter applies at once, separately from the editor opened above, so the
                // wallpaper value is written even though the editor is applied later.
                setString(activity, "wallpaper", Integer.toString(1));
            }
            if (CommonUtils.isNaturallyPortrait(activity)) {
                i = 7;
            } else {
                i = 6;
            }
            // Orientation becomes 7 on a device that is portrait by nature and 6 otherwise.
            edit.putString("orientation", Integer.toString(i));
            applyTabletModeDefaults(activity, edit, i);
            edit.putInt("pageLabelSize", 40);
            edit.putInt("pageLabelColor", -1);
            // The action keys are only filled in when absent, so actions carried over from an
            // import or an earlier model survive a model change.
            if (!prefs.contains("keyMenu")) {
                edit.putString("keyMenu", LauncherActionItem.create(3).toJson().toString());
            }
            if (!prefs.contains("d1")) {
                edit.putString("d1", LauncherActionItem.create(0).toJson().toString());
            }
            if (!prefs.contains("d2")) {
                edit.putString("d2", LauncherActionItem.create(0).toJson().toString());
            }
            // One default action is given to a single trigger. Multitouch devices get it on "pi",
            // and other devices get it on "keyHome".
            LauncherActionItem defaultAction = LauncherActionItem.create(8);
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch")) {
                if (!prefs.contains("pi")) {
                    edit.putString("pi", defaultAction.toJson().toString());
                }
            } else if (!prefs.contains("keyHome")) {
                edit.putString("keyHome", defaultAction.toJson().toString());
            }
            // The leanback feature turns on "tvApps", but it is never turned off here, so a value
            // already set stays.
            if (packageManager.hasSystemFeature("android.software.leanback")) {
                edit.putBoolean("tvApps", true);
            }
            // Nothing from this block is stored until this apply(), apart from the separately
            // applied wallpaper setter.
            edit.apply();
        }
    }

    /**
     * Sets cellSize in dp from the screen size. The first flag selects tablet sizing and the
     * second selects its portrait branch. Example with dp100 = 300 px: a 2000 px long side gives
     * max(5, 2000/500) = 5 cells plus 1, so the cell is 2000 / 6 ≈ 333 px. A 1200 px short side in
     * landscape gives max(3, 1200/450) = 3 cells plus 0.5, so the cell is 1200 / 3.5 ≈ 343 px.
     */
    static void updateCellSize(Activity activity, boolean z, boolean z2) {
        float f;
        Resources resources = activity.getResources();
        // Tablet sizing measures the screen with CommonUtils.getScreenSize. Phone sizing below
        // uses the display metrics instead.
        if (z) {
            Point point = new Point();
            CommonUtils.getScreenSize(activity, point);
            float f2;
            float f3;
            // In portrait, the long side is divided into at least 5 cells, each about 5/3 of the
            // dp100 size, plus one extra cell.
            if (z2) {
                int max = Math.max(point.x, point.y);
                int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp100);
                // The integer divisions truncate, so a 1200 px side with dp100 = 300 px gives 1200
                // / 500 = 2, which is then raised to the minimum of 5.
                int max2 = Math.max(5, max / (dimensionPixelSize * 5 / 3));
                f2 = (float) max;
                f3 = 1.0f + ((float) max2);
            } else {
                int min = Math.min(point.x, point.y);
                int dimensionPixelSize2 = resources.getDimensionPixelSize(R.dimen.dp100);
                // In landscape, the short side holds at least 3 cells, each about 1.5 times the
                // dp100 size, plus half a cell of slack.
                int max3 = Math.max(3, min / (dimensionPixelSize2 * 3 / 2));
                f2 = (float) min;
                f3 = ((float) max3) + 0.5f;
            }
            f = f2 / f3;
        } else {
            // Phone sizing divides the short side of the display metrics into cells.
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            int min2 = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            // This is integer division, so the result is truncated before it is stored in the
            // float. A compact layout always uses 4 cells: 1080 / 4 = 270 px. Otherwise the count
            // is the number of dp100 units that fit, at least 3: 1080 / 300 = 3, giving 360 px.
            f = min2 / Math.max(3, CommonUtils.isCompactLayout(activity) ? 4 : min2 / resources.getDimensionPixelSize(R.dimen.dp100));
        }
        // The pixel size is converted back to dp, because cellSize is read elsewhere as dp and
        // passed to CommonUtils.dpToPx.
        cellSize = CommonUtils.pxToDp(activity, f);
    }

    /**
     * A linear scan over the static key list. A null key returns false, so callers may pass any
     * key without checking.
     */
    public static boolean isProOnlyKey(String str) {
        if (str != null) {
            for (String key : proOnlyKeys) {
                if (str.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always true on API 30 and later. On older versions the stored "coloredSysUi" flag decides,
     * and it defaults to false.
     */
    public static boolean isSysUiColored(Context context) {
        return Build.VERSION.SDK_INT >= 30 || getBoolean(context, "coloredSysUi", false);
    }

    /**
     * The default "0" matches the one exportSettings uses, so reading and exporting agree on an
     * unset effect.
     */
    public static String getTileBgEffect(Context context) {
        return getString(context, "tileBgEffect", "0");
    }
}
