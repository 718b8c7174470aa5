package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * Dimensions of the view kit: the padding around dialog lists and the size of the check mark that
 * stands in for a drawable that failed to load.
 */
public final class Dimens {
    public static final int dialogPadding = R.dimen.l_kit_dialog_padding;
    public static final int popupStyleCheck = R.dimen.l_kit_popup_style_check;
}
