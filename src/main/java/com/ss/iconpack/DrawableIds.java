package com.ss.iconpack;

// These are the icons used in the current implementation
public final class DrawableIds {
	/**
	 * Fixed drawable resource ids; each must equal the id the matching drawable gets in the build.
	 */
	public static final int defaultIcon = 2131558408;

	/**
	 * Shown in {@link AppPickerPreference} footer as link to icon packs.
	 */
	public static final int footerIcon = 2131558409;

	/**
	 * Shown in {@link AppPickerPreference} header to select default launcher
	 * icons.
	 */
	public static final int headerIcon = 2131558410;
}
