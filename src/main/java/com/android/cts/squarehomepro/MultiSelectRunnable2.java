/*
 * Runnable that, when run, passes the held layout to the static MultiSelectItemLayout.reload.
 */
package com.android.cts.squarehomepro;

public final class MultiSelectRunnable2 implements Runnable {

	public final MultiSelectItemLayout layout;

	public MultiSelectRunnable2(final MultiSelectItemLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void run() {
		MultiSelectItemLayout.reload(layout);
	}
}
