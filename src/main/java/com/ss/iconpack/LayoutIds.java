package com.ss.iconpack;

import com.android.cts.squarehomepro.R;

/**
 * Layouts of the icon pack picker: the preference's icon widget, a row with an app icon and label,
 * and PickIconActivity's screen.
 */
public final class LayoutIds {
    public static final int widgetLayout = R.layout.l_ip_layout_image_view;
    public static final int pickerItem = R.layout.l_ip_item_app;
    public static final int pickIcon = R.layout.l_ip_pick_icon;
}
