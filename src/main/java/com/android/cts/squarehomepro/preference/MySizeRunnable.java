/*
 * Runnable whose run calls releaseListener on the preference it was built with.
 */
package com.android.cts.squarehomepro.preference;

public final class MySizeRunnable implements Runnable {
	
	public MySizeRunnable(MySizePreference mySizePreference) {
		preference = mySizePreference;
	}
	
    public final MySizePreference preference;

    @Override
    public final void run() {

        preference.releaseListener();
    }
}
