package com.ss.widgetpicker;

import com.android.cts.squarehomepro.R;

/**
 * View ids inside the picker screen and grid item layouts (LayoutIds).
 */
public final class ViewIds {
    public static final int icon = R.id.icon;
    public static final int label = R.id.label;
    public static final int count = R.id.textCount;
    public static final int background = R.id.root;
    public static final int titleBar = R.id.textTitle;
    public static final int pager = R.id.pager;
    public static final int pageIndicator = R.id.pageIndicator;
}
