/*
 * Item click listener bound to one AppDrawerView and one AppInfo. Each click forwards that item,
 * together with the parent, view, position and id, to owner.onDeleteOption.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener2 implements AdapterView.OnItemClickListener {

	public final AppDrawerView owner;
	public final AppInfo item;

	public ItemClickListener2(final AppDrawerView owner, final AppInfo item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		owner.onDeleteOption(item, parent, view, position, id);
	}
}
