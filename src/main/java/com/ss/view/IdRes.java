package com.ss.view;

import com.android.cts.squarehomepro.R;

/**
 * View ids the notifications panel looks up: the panel's title and the views of a list row
 * (LayoutRes.listItem).
 */
public final class IdRes {
    public static final int panelTitle = R.id.textTitle;
    public static final int title = R.id.text;
    public static final int subtitle = R.id.text2;
    public static final int icon = R.id.icon;
}
