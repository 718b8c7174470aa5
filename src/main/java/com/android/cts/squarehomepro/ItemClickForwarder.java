/*
 * AdapterView item-click listener that forwards each click, with all four arguments unchanged, to
 * SearchInitialsPanel's onItemClick method of the same shape.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder implements AdapterView.OnItemClickListener{
    public final SearchInitialsPanel owner;
    public ItemClickForwarder(SearchInitialsPanel owner){
        this.owner = owner;
    }
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id){
        owner.onItemClick(parent, view, position, id);
    }
}
