/*
 * Runnable that passes the stored FrameLayout to a MainActivity.Attacher's attach method, so the
 * attach can be posted to run later.
 */
package com.android.cts.squarehomepro;

import android.widget.FrameLayout;

public final class ContainerAttachTask implements Runnable {

	public final MainActivity.Attacher owner;
	public final FrameLayout container;

	public ContainerAttachTask(MainActivity.Attacher owner, FrameLayout container) {
		this.owner = owner;
		this.container = container;
	}

	@Override
	public final void run() {
		owner.attach(container);
	}
}
