/*
 * Stores a color as a persisted int preference and shows it as a swatch in the preference row.
 * Opening it starts ColorPickerDialog with the stored color, or the default when none is stored. A
 * confirmed pick is persisted and the swatch is redrawn.
 */
package com.ss.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A preference that allows the user to choose a color.
 */
public class ColorPreference extends DialogPreference {
    /**
     * Weak, so the preference doesn't keep a row view alive after the list drops it; updateSwatch
     * skips a cleared reference.
     */
    private WeakReference<ImageView> swatchRef;
    private int defaultColor = 0xFF000000;

    public ColorPreference(Context context, AttributeSet attr) {
        super(context, attr);

        parseDefaultValue(attr);
        setWidgetLayoutResource(ColorPickerLayouts.widgetLayout);
    }

    public ColorPreference(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        parseDefaultValue(attr);
        setWidgetLayoutResource(ColorPickerLayouts.widgetLayout);
    }
    
    /**
     * Takes the first defaultValue attribute. A value starting with @ is read as a color resource
     * id from the digits after it; anything else goes to Color.parseColor, for example #FF0000.
     */
    private void parseDefaultValue(AttributeSet attr) {
        if (attr == null) {
            return;
        }

        for (int i = 0; i < attr.getAttributeCount(); i++) {
            if (attr.getAttributeName(i).equals("defaultValue")) {
                String value = attr.getAttributeValue(i);
                if (value.startsWith("@")) {
                    defaultColor = getContext().getResources()
                            .getColor(Integer.parseInt(value.substring(1)));
                } else {
                    defaultColor = Color.parseColor(value);
                }
                break;
            }
        }
    }

    public void updateSwatch() {
        if (swatchRef != null && swatchRef.get() != null) {
            swatchRef.get().setImageDrawable(
                    new ColorDrawable(getPersistedInt(defaultColor)));
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        // Display the swatch
        ImageView swatch = (ImageView) view.findViewById(ViewIds.swatch);
        swatchRef = new WeakReference<ImageView>(swatch);
        
        updateSwatch();
    }
    
    @Override
    protected void showDialog(Bundle state) {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(),
                new ColorPickerDialog.OnColorSelectedListener() {

                    @Override
                    public void onColorSelected(int color) {
                        // The color is persisted before updateSwatch runs, so the swatch reads the
                        // new value.
                        persistInt(color);
                        updateSwatch();
                    }
                }, getPersistedInt(defaultColor));
        dialog.show();
    }
}
