package com.android.cts.squarehomepro.preference;

import com.ss.colorpicker.ColorPickerDialog;

public final class ColorPickedCallback implements ColorPickerDialog.OnColorSelectedListener {
    public ColorPickedCallback(TileBackgroundPreference tileBackgroundPreference) {
    	preference = tileBackgroundPreference;
    }
    public final TileBackgroundPreference preference;

    @Override
    public final void onColorSelected(int color) {
        preference.onMenuChoice(color);
    }
}
