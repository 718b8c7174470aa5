/*
 * Request code for the bind dialog, matched in onActivityResult.
 */
package com.ss.widgetpicker;

public final class RequestCodes {
	public static final int pickWidget = 2131624289;
}
