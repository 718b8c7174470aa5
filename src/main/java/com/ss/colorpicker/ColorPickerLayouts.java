package com.ss.colorpicker;

/**
 * Layout resource ids used by the color picker.
 */
public final class ColorPickerLayouts {
    /**
     * Raw layout resource ids, passed to setContentView and setWidgetLayoutResource.
     */
    public static final int dialogLayout = 2131427406;
    public static final int widgetLayout = 2131427407;
}
