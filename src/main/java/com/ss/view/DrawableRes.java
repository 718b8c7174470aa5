/*
 * Holds the drawable resource ids that ListPopup uses for its background and divider.
 */
package com.ss.view;

public final class DrawableRes {
    public static final int listBackground =    2131165569;
    public static final int checkIndicator =    2131165570;
    public static final int dividerDrawable =   2131165571;
}
