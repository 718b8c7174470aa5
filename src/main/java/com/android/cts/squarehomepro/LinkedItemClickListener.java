package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

import java.util.LinkedList;

/**
 * Forwards item clicks to BaseTile.handleMenuItem2 together with the captured LinkedList, which is held by
 * reference, not copied.
 */
public final class LinkedItemClickListener implements AdapterView.OnItemClickListener {
    public final BaseTile owner;
    public final LinkedList items;

    public LinkedItemClickListener(BaseTile b, LinkedList c) {
        this.owner = b;
        this.items = c;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.owner.handleMenuItem2(this.items, adapterView, view, i, j);
    }
}
