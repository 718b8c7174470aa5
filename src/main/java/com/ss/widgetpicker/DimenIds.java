/*
 * Resource ids for the picker's cell size, icon size and text size dimensions.
 */
package com.ss.widgetpicker;

public final class DimenIds {
	public static final int cellHeight = 2131099779;
	public static final int cellWidth = 2131099780;
	public static final int iconSize = 2131099777;
	public static final int textSize = 2131099778;
}
