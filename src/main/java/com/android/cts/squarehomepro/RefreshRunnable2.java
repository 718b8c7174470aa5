/*
 * Runnable that calls triggerAutoScroll on the held FolderView2 when run.
 */
package com.android.cts.squarehomepro;

public final class RefreshRunnable2 implements Runnable {

	public final FolderView2 target;

	public RefreshRunnable2(final FolderView2 target) {
		this.target = target;
	}

	@Override
	public final void run() {
		target.triggerAutoScroll();
	}
}
