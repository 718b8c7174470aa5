/*
 * Runnable that calls execute on the stored LoadTask.
 */
package com.android.cts.squarehomepro;

public final class LoadTaskRunner implements Runnable {

	public final LoadTask task;

	public LoadTaskRunner(LoadTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.execute();
	}
}
