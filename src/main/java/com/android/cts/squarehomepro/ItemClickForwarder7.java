/*
 * Item click listener that forwards each click, with adapter view, clicked view, position and id,
 * to onSortItemClick of the stored CloudSyncHelper.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder7 implements AdapterView.OnItemClickListener
{
    public final CloudSyncHelper contactsView;

    public ItemClickForwarder7(CloudSyncHelper contactsView)
    {
        this.contactsView = contactsView;
    }

    public final void onItemClick(AdapterView adapterView, View view, int i, long l)
    {
        this.contactsView.onSortItemClick(adapterView, view, i, l);
    }
}
