package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * ListPopup's overlay (a full-screen frame whose first child holds the title and the list) and its
 * row.
 */
public final class PopupLayouts {
    public static final int popupLayout = R.layout.l_kit_popupmenu;
    public static final int itemLayout = R.layout.l_kit_item_icon_text;
}
