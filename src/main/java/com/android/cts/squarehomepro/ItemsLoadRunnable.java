/*
 * Runnable that carries a JSONArray and, when run, passes it to the given
 * MainActivity.ItemsListener through onItemsLoaded.
 */
package com.android.cts.squarehomepro;

import org.json.JSONArray;

public final class ItemsLoadRunnable implements Runnable {

	public final MainActivity.ItemsListener listener;
    public final JSONArray items;

	public ItemsLoadRunnable(final MainActivity.ItemsListener listener, final JSONArray items) {
		this.listener = listener;
		this.items = items;
	}

	@Override
	public final void run() {
		listener.onItemsLoaded(items);
	}
}
