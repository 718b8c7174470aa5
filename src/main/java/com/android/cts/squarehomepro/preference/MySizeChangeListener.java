/*
 * Shared-preference change listener that relays each change, with the SharedPreferences object and
 * the changed key, to the preference's onPreferenceChanged.
 */
package com.android.cts.squarehomepro.preference;

import android.content.SharedPreferences;

public final class MySizeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	public MySizeChangeListener(MySizePreference mySizePreference) {

		preference = mySizePreference;
	}

	public final MySizePreference preference;

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
		preference.onPreferenceChanged(sharedPreferences, str);
	}
}
