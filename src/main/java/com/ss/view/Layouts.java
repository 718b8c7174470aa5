package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * Row and dialog layouts of the view kit, used by the choice and slider preferences.
 */
public final class Layouts {
    public static final int radioItem = R.layout.l_kit_item_icon_text;
    public static final int checkItem = R.layout.l_kit_item_icon_check;
    public static final int valueDialog = R.layout.l_kit_dlg_edit_number;
}
