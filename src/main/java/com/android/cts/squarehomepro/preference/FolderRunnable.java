/*
 * Runnable that calls detachListener on the preference with the activity captured at construction.
 * Both references are final, so the pair is fixed when the task is created.
 */
package com.android.cts.squarehomepro.preference;

import com.android.cts.squarehomepro.MyPreferencesActivity;

public final class FolderRunnable implements Runnable {

	public FolderRunnable(FolderPreference folderPreference,
			MyPreferencesActivity myPreferencesActivity) {
		preference = folderPreference;
		activity = myPreferencesActivity;
	}

	public final FolderPreference preference;
	public final MyPreferencesActivity activity;

	@Override
	public final void run() {
		preference.detachListener(activity);
	}
}
