/*
 * Click listener that asks the stored CloudSyncHelper to show its main menu for whichever view was
 * clicked.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickCallback implements View.OnClickListener {
    public final CloudSyncHelper contactsView;

    public ViewClickCallback(CloudSyncHelper contactsView) {
        this.contactsView = contactsView;
    }

    @Override
    public final void onClick(View view) {
        this.contactsView.showMainMenuFor(view);
    }
}
