/*
 * Holds style resource ids as integer constants for the popup views.
 */
package com.ss.view;

public final class StyleRes {
    public static final int popupStyle =        2131099766;
    public static final int popupStyleAlt =     2131099767;
    public static final int popupStyleCheck =   2131099772;
}
