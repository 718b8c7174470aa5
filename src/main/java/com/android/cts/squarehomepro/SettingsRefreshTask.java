package com.android.cts.squarehomepro;

/**
 * Runnable that calls refresh on the held AppDataManager when run.
 */
public final class SettingsRefreshTask implements Runnable {

	public final AppDataManager settings;

	public SettingsRefreshTask(AppDataManager settings) {
		this.settings = settings;
	}

	@Override
	public final void run() {
		settings.refresh();
	}
}
