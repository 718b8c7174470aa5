/*
 * Deferred task: running it makes the pager restore its adapter.
 */
package com.android.cts.squarehomepro;

public final class PagerRunnable implements Runnable {
	public final MainMenuViewPager pager;

	public PagerRunnable(MainMenuViewPager pager) {
		this.pager = pager;
	}

	@Override
	public final void run() {
		pager.restoreAdapter();
	}
}
