/*
 * Deferred task holding a view; running it hands that view to the activity's onPopupDismiss.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewRunnable2 implements Runnable {
	public final MainActivity activity;
	public final View view;

	public ViewRunnable2(MainActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		activity.onPopupDismiss(view);
	}
}
