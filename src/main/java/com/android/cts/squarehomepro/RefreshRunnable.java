/*
 * Runnable that calls showQueryErrorAgain on the stored CloudSyncHelper when run.
 */
package com.android.cts.squarehomepro;

public final class RefreshRunnable implements Runnable {
    public final CloudSyncHelper contactsView;

    public RefreshRunnable(CloudSyncHelper contactsView) {
        this.contactsView = contactsView;
    }

    @Override
    public final void run() {
        this.contactsView.showQueryErrorAgain();
    }
}
