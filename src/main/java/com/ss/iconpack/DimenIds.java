package com.ss.iconpack;

// These are the dimensions used by the code in the library
public final class DimenIds {
	/**
	 * Fixed dimension resource ids; each must equal the id the matching resource gets in the
	 * build.
	 */
	public static final int itemSpacing = 2131099762;

	public static final int itemPadding = 2131099763;

	public static final int textMargin = 2131099764;

	/**
	 * Padding around all list items of {@link AppPickerPreference}.
	 */
	public static final int padding = 2131099765;
}
