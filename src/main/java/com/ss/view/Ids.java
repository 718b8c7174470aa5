package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * View ids inside the view kit's row and dialog layouts (l_kit_item_icon_text,
 * l_kit_item_icon_check, l_kit_dlg_edit_number).
 */
public final class Ids {
    public static final int icon = R.id.icon;
    public static final int title = R.id.text;
    public static final int summary = R.id.text2;
    public static final int radioButton = R.id.radioButton1;
    public static final int checkBox = R.id.check;
    public static final int editValue = R.id.editValue;
    public static final int gaugeView = R.id.tuner;
}
