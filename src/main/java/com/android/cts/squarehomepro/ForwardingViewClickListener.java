/*
 * Click listener that forwards every click, with its view, to the BackupManagementActivity click
 * handler captured at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ForwardingViewClickListener implements View.OnClickListener {
    public final BackupManagementActivity.ClickHandler handler;

    public ForwardingViewClickListener(BackupManagementActivity.ClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        handler.onClick(view);
    }
}
