/*
 * Runnable that calls resetLongPressEvent on the stored AppDrawerView, so the reset can be posted.
 */
package com.android.cts.squarehomepro;

public final class ViewRefreshTask implements Runnable {

	public final AppDrawerView target;

	public ViewRefreshTask(AppDrawerView appDrawerScreen) {
		this.target = appDrawerScreen;
	}

	@Override
	public final void run() {
		target.resetLongPressEvent();
	}
}
