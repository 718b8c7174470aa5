package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * Animation resource ids. ListPopup loads enterAnim and exitAnim from here.
 * The build's aapt keeps type 0x01 for attr, so these are R fields, not the literal anim ids.
 */
public final class AnimRes {
    public static final int defaultAnim = R.anim.l_kit_list_item;
    public static final int enterAnim =   R.anim.l_kit_enter_popup_menu;
    public static final int exitAnim =    R.anim.l_kit_exit_popup_menu;
}
