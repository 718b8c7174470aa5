/*
 * Confirmation dialog that removes the stored background, text color and icon color filter for
 * tiles 0 to 14. It then asks the matching preferences elsewhere in the same hierarchy to redraw
 * their previews and swatches. Removal comes first, so the redraws can show the default values.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.ss.colorpicker.ColorPreference;

/**
 * Preference that lets the user reset tile background, text and icon colors.
 */
public class ResetTileStylesPreference extends DialogPreference {
    public ResetTileStylesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(null);
    }

    @Override
    protected View onCreateDialogView() {
        return CommonUtils.createMessageView(getContext(), getTitle(), getSummary());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            SharedPreferences pref = AppSettings.getPrefs(getContext());
            SharedPreferences.Editor ed = pref.edit();
            // Each index gives three keys, e.g. index 3 removes "tileBackground_3",
            // "tileTxtColor_3" and "tileIconColorFilter_3".
            for (int i = 0; i < 15; i++) {
                ed.remove("tileBackground_" + i);
                ed.remove("tileTxtColor_" + i);
                ed.remove("tileIconColorFilter_" + i);
            }
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // refreshes that follow can already see the removed keys.
            ed.apply();

            for (int i = 0; i < 15; i++) {
                // Each of the 45 lookups is cast and used without a null check. Every one of these
                // keys must therefore exist in the hierarchy with the expected preference type.
                TileBackgroundPreference p = (TileBackgroundPreference) findPreferenceInHierarchy(
                        "tileBackground_" + i);
                p.refreshPreview();

                ColorPreference cp = (ColorPreference) findPreferenceInHierarchy(
                        "tileTxtColor_" + i);
                cp.updateSwatch();

                cp = (ColorPreference) findPreferenceInHierarchy("tileIconColorFilter_" + i);
                cp.updateSwatch();
            }

            Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
        }
    }
}
