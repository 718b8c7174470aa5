/*
 * Runnable that, when run, passes the held ViewGroup to the static MainActivity.relayoutPages.
 */
package com.android.cts.squarehomepro;

import android.view.ViewGroup;

public final class LayoutRunnable2 implements Runnable {

	public final ViewGroup layout;

	public LayoutRunnable2(final ViewGroup layout) {
		this.layout = layout;
	}

	@Override
	public final void run() {
		MainActivity.relayoutPages(layout);
	}
}
