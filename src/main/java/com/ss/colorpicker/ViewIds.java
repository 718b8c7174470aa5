package com.ss.colorpicker;

import com.android.cts.squarehomepro.R;

/**
 * View ids inside the color picker's dialog and swatch layouts (ColorPickerLayouts).
 */
public final class ViewIds {
    public static final int planeFrame = R.id.planeFrame;
    public static final int hueFrame = R.id.hueFrame;
    public static final int alphaFrame = R.id.alphaFrame;
    public static final int newColor = R.id.newColor;
    public static final int oldColor = R.id.oldColor;
    public static final int hexEdit = R.id.hexEdit;
    public static final int recentColors = R.id.recentColors;
    public static final int swatch = R.id.swatch;
}
