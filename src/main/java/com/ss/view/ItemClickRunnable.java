/*
 * Delivers the stored click to the caller's listener once the exit animation of the popup has
 * finished.
 */
package com.ss.view;

class ItemClickRunnable implements Runnable {
    final DelayedItemClick item;

    ItemClickRunnable(DelayedItemClick item) {
        this.item = item;
    }

    @Override
    public void run() {
        item.wrapper.listener.onItemClick(item.parent, item.view, item.position, item.id);
    }
}
