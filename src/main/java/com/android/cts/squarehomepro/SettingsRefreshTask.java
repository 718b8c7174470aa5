package com.android.cts.squarehomepro;

/**
 * Runnable that calls refresh on the held AppSettings2 when run.
 */
public final class SettingsRefreshTask implements Runnable {

	public final AppSettings2 settings;

	public SettingsRefreshTask(AppSettings2 settings) {
		this.settings = settings;
	}

	@Override
	public final void run() {
		settings.refresh();
	}
}
