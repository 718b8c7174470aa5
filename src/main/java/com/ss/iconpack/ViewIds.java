package com.ss.iconpack;

import com.android.cts.squarehomepro.R;

/**
 * View ids inside the icon pack layouts (LayoutIds).
 */
public final class ViewIds {
    public static final int appLabel = R.id.text;
    public static final int appIcon = R.id.icon;
    public static final int widgetIcon = R.id.imageView;
    public static final int title = R.id.textTitle;
    public static final int empty = R.id.textEmpty;
    public static final int list = R.id.listView;
    public static final int grid = R.id.gridView;
}
