/*
 * Click listener that passes each click on its view straight to the hidden-groups row holder's own
 * onClick.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ListenerClickForwarder implements View.OnClickListener {
    public final HiddenGroupsView.GroupViewHolder listener;

    public ListenerClickForwarder(HiddenGroupsView.GroupViewHolder holder) {
        this.listener = holder;
    }

    @Override
    public final void onClick(View view) {
        this.listener.onClick(view);
    }
}
