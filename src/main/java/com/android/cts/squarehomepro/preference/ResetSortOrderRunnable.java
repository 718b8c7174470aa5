/*
 * Runnable that calls stopListening on the reset sort order preference it holds, so that call can
 * be run as a task.
 */
package com.android.cts.squarehomepro.preference;

public final class ResetSortOrderRunnable implements Runnable {
    public ResetSortOrderRunnable(ResetSortOrderPreference resetSortOrderPreference) {
    	preference = resetSortOrderPreference;
    }
    public final ResetSortOrderPreference preference;

    @Override
    public final void run() {
        preference.stopListening();
    }
}
