package com.ss.colorpicker;

import com.android.cts.squarehomepro.R;

/**
 * Dimensions of the color picker dialog.
 */
public final class DimenIds {
    public static final int selectorRadius = R.dimen.l_cp_selector_radius;
    public static final int maxDialogSize = R.dimen.l_cp_max_dialog_size;
    public static final int sideBarWidth = R.dimen.l_cp_side_bar_width;
    public static final int framePadding = R.dimen.l_cp_frame_padding;
    public static final int frameMargin = R.dimen.l_cp_frame_margin;
}
