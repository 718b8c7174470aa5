/*
 * Exposes one view id from the app's generated resource class.
 */
package com.ss.iconpack;

import com.android.cts.squarehomepro.R;

public final class MiscIds {
	public final static int miscId = R.id.activitypicker_right;
}
