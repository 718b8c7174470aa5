/*
 * Deferred task: running it calls reload on the stored callback.
 */
package com.android.cts.squarehomepro;

public final class CallbackRunnable implements Runnable {
	public final ReloadCallback task;

	public CallbackRunnable(ReloadCallback task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.reload();
	}
}
