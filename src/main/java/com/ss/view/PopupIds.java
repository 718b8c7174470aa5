/*
 * Maps the view ids used inside the list popup's layouts onto the app's generated resource ids, so
 * popup code can refer to them through these constants.
 */
package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * View ids inside ListPopup's layouts (PopupLayouts).
 */
public final class PopupIds {
    public static final int title = R.id.textTitle;
    public static final int list = R.id.listMenu;
    public static final int radioButton = R.id.radioButton1;
    public static final int icon = R.id.icon;
    public static final int text = R.id.text;
    public static final int subtext = R.id.text2;
}
