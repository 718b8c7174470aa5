/*
 * Resource id of the fallback icon shown when a package cannot be resolved.
 */
package com.ss.widgetpicker;

public final class DrawableIds {
	public static final int defaultIcon = 2131165574;
}
