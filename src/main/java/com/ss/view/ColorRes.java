/*
 * Holds the color resource id that ListPopup uses for its divider in a light theme.
 */
package com.ss.view;

public final class ColorRes {
    public static final int dividerColor = 2131034182;
}
