/*
 * Runnable that calls onResetLayout on the held CloudSyncHelper when run.
 */
package com.android.cts.squarehomepro;

public final class ViewRefreshRunnable implements Runnable {

	public final CloudSyncHelper target;

	public ViewRefreshRunnable(final CloudSyncHelper target) {
		this.target = target;
	}

	@Override
	public final void run() {
		target.onResetLayout();
	}
}
