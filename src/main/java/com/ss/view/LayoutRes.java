package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * A list row with an icon, a title and a subtitle (ids in IdRes).
 */
public final class LayoutRes {
    public static final int listItem = R.layout.l_kit_item_icon_title;
}
