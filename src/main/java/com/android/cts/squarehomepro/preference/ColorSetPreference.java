/*
 * A list preference whose choice applies a colour set to 15 numbered tiles. Setting the value
 * writes tileBackground_n, tileTxtColor_n and removes tileIconColorFilter_n for each tile. The
 * colours come either from the current wallpaper or from a JSON asset file named by the chosen
 * value. Writes are staged in one editor and applied only if nothing failed. After that, the 15
 * tile preferences on the same screen refresh their previews.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.BitmapLoader;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.WallpaperHelper;
import com.ss.colorpicker.ColorPreference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorSetPreference extends MyListPreference {
	public ColorSetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected boolean isRadioVisible() {
        // The radio indicator is hidden, so entries act as one-off actions rather than a
        // remembered selection.
        return false;
    }

    @Override
    public void setValue(String value) {
        // The superclass persists the chosen value first; an error below does not roll it back.
        super.setValue(value);
        SharedPreferences.Editor preEditor = AppSettings.getPrefs(getContext()).edit();
        boolean anyError = false;

        if (TextUtils.equals(value, "from_wallpaper")) {
            Integer[] bgColors, fgColors;
            bgColors = new Integer[9];
            // extractColors fills at most 9 slots and leaves unused ones null.
            fgColors = new Integer[9];

            WallpaperHelper.extractColors(getContext(), bgColors, fgColors);

            int n;
            for (n=0; n<bgColors.length; ++n) {
                // The first null ends the list. For example, 5 extracted colours write tiles 0..4,
                // and the loop below clears tiles 5..14.
                if (bgColors[n] == null) break;
                preEditor.putString("tileBackground_" + n, BitmapLoader.toHexString(bgColors[n]));
                preEditor.putInt("tileTxtColor_" + n, fgColors[n]);
                preEditor.remove("tileIconColorFilter_" + n);
            }
            // Clear the remaining tile colors
            for (; n<15; ++n) {
                preEditor.remove("tileBackground_" + n);
                preEditor.remove("tileTxtColor_" + n);
                preEditor.remove("tileIconColorFilter_" + n);
            }
        } else {
        try {
            // The value is read as a path inside the app's assets, holding an object with "bg" and
            // "fg" string arrays.
            String json = CommonUtils.readStreamToString(getContext().getAssets().open(value));
            JSONObject root = new JSONObject(json);
            JSONArray bgColors = root.getJSONArray("bg");
            // Tiles beyond the array lengths keep their previous colours on this path; nothing is
            // cleared.
            for (int n=0; n<bgColors.length(); ++n) {
                int c = Color.parseColor(bgColors.getString(n));
                preEditor.putString("tileBackground_" + n, BitmapLoader.toHexString(c));
            }
            JSONArray fgColors = root.getJSONArray("fg");
            // Icon colour filters are removed only for tiles that get a text colour from "fg".
            for (int n=0; n<fgColors.length(); ++n) {
                int c = Color.parseColor(fgColors.getString(n));
                preEditor.putInt("tileTxtColor_" + n, c);
                preEditor.remove("tileIconColorFilter_" + n);
            }
        }catch(Exception ex) {
            // A missing asset, bad JSON or a colour Color.parseColor rejects lands here. Staged
            // writes from before the failure are then discarded, because apply is skipped.
            anyError = true;
            ex.printStackTrace();
        }
        }

        // Only a fully successful read commits the editor and refreshes the previews.
        if (anyError) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
        } else {
            preEditor.apply();
            PreferenceManager mgr = getPreferenceManager();
            // All 15 keys must exist in this screen with these types, or the casts and calls below
            // fail.
            for (int n=0; n<15; ++n) {
                TileBackgroundPreference bg = (TileBackgroundPreference) mgr.findPreference("tileBackground_" + n);
                bg.refreshPreview();
                ColorPreference tc = (ColorPreference) mgr.findPreference("tileTxtColor_" + n);
                tc.updateSwatch();
                ColorPreference ic = (ColorPreference) mgr.findPreference("tileIconColorFilter_" + n);
                ic.updateSwatch();
            }
            Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
        }
    }

}
