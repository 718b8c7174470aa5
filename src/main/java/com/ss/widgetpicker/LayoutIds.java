/*
 * Layout resource ids for the picker screen and for each grid item.
 */
package com.ss.widgetpicker;

public final class LayoutIds {
	public static final int pickerLayout = 2131427425;
	public static final int widgetItem = 2131427424;
}
