package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards item clicks to the static LauncherActionItem.access$100. The listener goes first,
 * followed by all click arguments unchanged.
 */
public final class ItemClickForwarder4 implements AdapterView.OnItemClickListener {
    public final LauncherActionItem.ActionListener owner;

    public ItemClickForwarder4(final LauncherActionItem.ActionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        LauncherActionItem.access$100(this.owner, adapterView, view, n, n2);
    }
}
