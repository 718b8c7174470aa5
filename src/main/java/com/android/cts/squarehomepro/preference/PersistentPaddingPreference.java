/*
 * Stores four padding values as a JSON array of dip numbers in shared preferences, converting
 * pixels to dip when saving and dip to pixels when reading. The static savePadding and loadPadding
 * work on any key: savePadding writes through an editor the caller supplies, and loadPadding reads
 * the default shared preferences. The instance overrides serve the PaddingPreference base class
 * through this preference's own persisted string. Every reader and writer relies on the same array
 * order: left, top, right, bottom at indexes 0 to 3. allowsTextInput reports false to the base
 * class.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preference that lets the user pick a dimension. It only requests padding.
 * <p>
 * Preference values is stored as JSON array of JSON numbers. The unit is dip.
 */
public class PersistentPaddingPreference extends PaddingPreference {
    /**
     * Puts the string into the caller's editor but neither applies nor commits it, so the caller
     * must do that afterwards. On a JSONException nothing is put, and only the stack trace is
     * printed.
     */
    public static void savePadding(Context context, SharedPreferences.Editor ed, String key,
            int left, int top, int right, int bottom) {
        JSONArray arr = new JSONArray();
        try {
            arr.put(CommonUtils.pxToDp(context, left));
            arr.put(CommonUtils.pxToDp(context, top));
            arr.put(CommonUtils.pxToDp(context, right));
            arr.put(CommonUtils.pxToDp(context, bottom));
            ed.putString(key, arr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an all-zero Rect when the key is absent. If a JSONException is thrown partway
     * through, the sides assigned before it keep their values and the rest stay 0.
     */
    public static Rect loadPadding(Context context, String key) {
        Rect padding = new Rect();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String arrString = pref.getString(key, null);
        if (arrString != null) {
            try {
                JSONArray arr = new JSONArray(arrString);
                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel,
                // e.g. 2.6 px becomes 3 instead of 2.
                padding.left = (int) (CommonUtils.dpToPx(context, (float) arr.getDouble(0)) + 0.5f);
                padding.top = (int) (CommonUtils.dpToPx(context, (float) arr.getDouble(1)) + 0.5f);
                padding.right = (int) (CommonUtils.dpToPx(context, (float) arr.getDouble(2)) + 0.5f);
                padding.bottom = (int) (CommonUtils.dpToPx(context, (float) arr.getDouble(3)) + 0.5f);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return padding;
    }

    public PersistentPaddingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean allowsTextInput() {
        return false;
    }

    @Override
    protected int getPaddingBottom() {
        // Any exception while parsing the persisted string or reading index 3 leaves the result at
        // 0.
        int result = 0;
        try {
            JSONArray arr = new JSONArray(getPersistedString(null));
            // Index 3 holds bottom, matching the order setPadding writes.
            result = Math.round(CommonUtils.dpToPx(getContext(), (float)arr.getDouble(3)));
        } catch (Exception e) {
            // ignored
        }

        return result;
    }

    @Override
    protected int getPaddingLeft() {
        int result = 0;
        try {
            JSONArray arr = new JSONArray(getPersistedString(null));
            result = Math.round(CommonUtils.dpToPx(getContext(), (float)arr.getDouble(0)));
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    protected int getPaddingRight() {
        int result = 0;
        try {
            JSONArray arr = new JSONArray(getPersistedString(null));
            result = Math.round(CommonUtils.dpToPx(getContext(), (float)arr.getDouble(2)));
        } catch (Exception e) {
            // ignored
        }

        return result;
    }

    @Override
    protected int getPaddingTop() {
        int result = 0;
        try {
            JSONArray arr = new JSONArray(getPersistedString(null));
            result = Math.round(CommonUtils.dpToPx(getContext(), (float)arr.getDouble(1)));
        } catch (Exception e) {
            // ignored
        }

        return result;
    }

    @Override
    protected void setPadding(int left, int top, int right, int bottom) {
        JSONArray arr = new JSONArray();
        try {
            // Values are kept in dip, so the stored padding keeps its physical size when the
            // screen density differs.
            arr.put(CommonUtils.pxToDp(getContext(), left));
            arr.put(CommonUtils.pxToDp(getContext(), top));
            arr.put(CommonUtils.pxToDp(getContext(), right));
            arr.put(CommonUtils.pxToDp(getContext(), bottom));

            // The string is written under this preference's own key, which is the key the
            // getPadding overrides read back.
            persistString(arr.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
