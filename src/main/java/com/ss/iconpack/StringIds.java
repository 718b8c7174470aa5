package com.ss.iconpack;

import com.android.cts.squarehomepro.R;

/**
 * Texts of the icon pack picker. summaryFormat takes the scan progress in percent.
 */
public final class StringIds {
    public static final int summaryFormat = R.string.l_ip_summary_format;
    public static final int headerText = R.string.l_ip_header_text;
    public static final int footerText = R.string.l_ip_footer_text;
    public static final int pickIconPack = R.string.l_ip_pick_icon_pack;
}
