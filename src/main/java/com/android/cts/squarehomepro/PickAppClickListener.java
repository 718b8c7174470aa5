/*
 * Click listener that forwards every click, together with the clicked view, to onCancelClick on
 * the PickApplicationActivity it was built with.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class PickAppClickListener implements View.OnClickListener {

	public final PickApplicationActivity activity;

	public PickAppClickListener(final PickApplicationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		activity.onCancelClick(view);
	}
}
