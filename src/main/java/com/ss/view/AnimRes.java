package com.ss.view;

/**
 * Animation resource ids. ListPopup loads enterAnim and exitAnim from here.
 */
public final class AnimRes {
    public static final int defaultAnim = 2130772029;
    public static final int enterAnim =   2130772030;
    public static final int exitAnim =    2130772031;
}
