/*
 * Sets the tile size by letting the user choose how many tiles should fit across the screen. A
 * needle gauge offers 3 to 6 columns, or 3 to 8 rows in tablet mode, and starts at the current
 * ratio of screen length to tile size. On confirmation, applyTileSize divides the screen length by
 * the chosen count, stores the result in dip under "tileSize", and removes "oldTabletMode" and
 * "oldOrientation". computeTileScale and applyTileSize measure the screen length the same way, so
 * the gauge's starting value and the saved size agree.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.BaseTile;
import com.android.cts.squarehomepro.TitledDialogBuilder;
import com.ss.view.NeedleGaugeView;

public class TileSizeWizardPreference extends Preference {

    /**
     * Returns the tablet-mode screen length in pixels: the screen extent along the chosen
     * orientation, minus that orientation's stored top and bottom padding.
     */
    private static int computeTileSize(Activity activity) {
        final Point point = new Point();
        CommonUtils.getScreenSize(activity, point);

        int orientation = AppSettings.getInt(activity, "orientation", -1);
        boolean isPortrait;
        // Portrait is chosen only when orientation is 7, or when it is -1 and the device is
        // portrait by nature. Every other value counts as landscape.
        if (orientation != 7 && (orientation != -1 || !CommonUtils.isNaturallyPortrait(activity))) {
            isPortrait = false;
        } else {
            isPortrait = true;
        }

        // Portrait takes the longer side and landscape the shorter one, so the measurement is the
        // vertical extent in both cases. For example, a 1080×1920 portrait screen with 48 px top
        // and bottom padding gives 1920 − 96 = 1824.
        int screenLength = isPortrait ? Math.max(point.x, point.y) : Math.min(point.x, point.y);
        String key = isPortrait ? "tabletModePaddingP" : "tabletModePaddingL";
        Rect padding = PersistentPaddingPreference.loadPadding(activity, key);
        return screenLength - (padding.top + padding.bottom);
    }

    public static float computeTileScale(Activity activity) {
        int tileSize = BaseTile.getTileSize(activity);

        float scale;
        float maxScale;
        if (AppSettings.getBoolean(activity, "tabletMode", false)) {
            float screenLength = computeTileSize(activity);
            // Float division keeps the fraction, e.g. 1824 / 300 = 6.08.
            scale = screenLength / tileSize;
            maxScale = 8;
        } else {
            final Point point = new Point();
            CommonUtils.getScreenSize(activity, point);
            // Outside tablet mode the shorter side is always used, whatever the orientation.
            float screenLength = Math.min(point.x, point.y);
            scale = screenLength / tileSize;
            maxScale = 6;
        }

        // The result is clamped to between 3 and maxScale. For example, a 1080 px side with 200 px
        // tiles gives 5.4 and stays 5.4, while 100 px tiles give 10.8, which is clamped to 6.
        return Math.max(3, Math.min(scale, maxScale));
    }

    private int getInitialPosition() {
        // Truncation picks the whole count below, e.g. 5.4 becomes 5. The clamp in
        // computeTileScale uses the same tablet-mode bounds as the gauge range, so the position
        // always falls inside it.
        return (int)computeTileScale((Activity)getContext());
    }

    private void applyTileSize(NeedleGaugeView tuner, DialogInterface dialog, int option) {
        // The gauge range starts at 3, so the divisor is never zero.
        int tacc = (int)tuner.getPosition();
        int screenLength;
        if (AppSettings.getBoolean(getContext(), "tabletMode", false)) {
            screenLength = computeTileSize((Activity)getContext());

        } else {
            final Point point = new Point();
            CommonUtils.getScreenSize((Activity)getContext(), point);
            screenLength = Math.min(point.x, point.y);
        }

        // Integer division drops the remainder, e.g. 1080 / 7 = 154 px, so the tiles may fall
        // slightly short of the full length.
        int tileSize = screenLength / tacc;
        // The size is stored in dip, e.g. 216 px on a density-3 screen is saved as 72.
        AppSettings.setFloat(getContext(), "tileSize",
                CommonUtils.pxToDp(getContext(), tileSize));

        SharedPreferences pref = AppSettings.getPrefs(getContext());
        SharedPreferences.Editor ed = pref.edit();
        ed.remove("oldTabletMode");
        ed.remove("oldOrientation");
        ed.apply();

        Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
    }

    public void onWizardConfirmed(NeedleGaugeView tuner, DialogInterface dialog, int option) {
        applyTileSize(tuner, dialog, option);
    }

    public TileSizeWizardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        View child = View.inflate(context, R.layout.dlg_tile_size_wizard, null);
        NeedleGaugeView tuner = (NeedleGaugeView)child.findViewById(R.id.tuner);
        int maxValue;

        // Tablet mode counts rows up to 8, and the normal mode counts columns up to 6, matching
        // the maxScale values in computeTileScale.
        if (AppSettings.getBoolean(context, "tabletMode", false)) {
            TextView T = (TextView)child.findViewById(R.id.textMessage);
            T.setText(R.string.select_row_num);
            maxValue = 8;

        } else {
            TextView T = (TextView)child.findViewById(R.id.textMessage);
            T.setText(R.string.select_column_num);
            maxValue = 6;
        }

        tuner.setRange(3, maxValue, 1);
        tuner.setPosition(getInitialPosition());

        tuner.setOnClickListener(null);
        tuner.setClickable(false);

        AlertDialog.Builder builder = new TitledDialogBuilder(context);
        builder.setTitle(getTitle().toString()).setView(child);
        builder.setPositiveButton(android.R.string.ok, new TileSizeConfirmListener(this, tuner));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
