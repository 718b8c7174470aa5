/*
 * Stands between the popup's ListView and the caller's click listener. With a listener, it
 * disables the list and posts a DelayedItemClick 250 ms later, which dismisses the popup and then
 * calls the listener. Without a listener, a click only dismisses the popup.
 */
package com.ss.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ItemClickWrapper implements AdapterView.OnItemClickListener {
    final AdapterView.OnItemClickListener listener;
    final ListView listView;

    ItemClickWrapper(AdapterView.OnItemClickListener listener, ListView listView) {
        this.listener = listener;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // Block further clicks and let the selection show briefly before dismissing
            listView.setEnabled(false);
            // The click arguments are copied into the runnable because the listener is called only
            // after the delay and the exit animation.
            Runnable r = new DelayedItemClick(this, parent, view, position, id);
            parent.postDelayed(r, 250);
        } else {
            // No listener means the click only closes the popup, with no delay.
            ListPopup.dismissView(null, 0);
        }
    }
}
