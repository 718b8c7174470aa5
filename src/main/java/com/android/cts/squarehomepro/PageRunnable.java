package com.android.cts.squarehomepro;

/**
 * When run, passes the stored index to the calendar tile's applyTextSize.
 */
public final class PageRunnable implements Runnable {
    public final TileCalendar listener;
    public final int index;

    public PageRunnable(TileCalendar TileCalendar, int i) {
        this.listener = TileCalendar;
        this.index = i;
    }

    @Override
    public final void run() {
        this.listener.applyTextSize(this.index);
    }
}
