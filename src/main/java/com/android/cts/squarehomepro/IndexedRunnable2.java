/*
 * Captures a scroll view and an index so that running it later passes both to
 * AppSorter.access$100.
 */
package com.android.cts.squarehomepro;

public final class IndexedRunnable2 implements Runnable {
	public final PagedScrollView2 target;
	public final int index;

	public IndexedRunnable2(PagedScrollView2 target, int index) {
		this.target = target;
		this.index = index;
	}

	@Override
	public final void run() {
		AppSorter.access$100(target, index);
	}

}
