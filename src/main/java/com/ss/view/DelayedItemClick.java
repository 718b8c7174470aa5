/*
 * Carries one list click from ItemClickWrapper through its 250 ms wait. When run, it starts the
 * popup's dismissal and passes an ItemClickRunnable as the action, so the click is delivered only
 * after the exit animation ends.
 */
package com.ss.view;

import android.view.View;
import android.widget.AdapterView;

class DelayedItemClick implements Runnable {
    final ItemClickWrapper wrapper;
    final AdapterView parent;
    final View view;
    final int position;
    final long id;

    DelayedItemClick(ItemClickWrapper wrapper, AdapterView parent, View view, int position, long id) {
        this.wrapper = wrapper;
        this.parent = parent;
        this.view = view;
        this.position = position;
        this.id = id;
    }

    @Override
    public void run() {
        // If the popup was already dismissed during the wait, dismissView returns false, the
        // action is dropped and the click is never delivered.
        ListPopup.dismissView(new ItemClickRunnable(this), 0);
    }
}
