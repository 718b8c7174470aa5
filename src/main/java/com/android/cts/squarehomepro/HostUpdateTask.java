package com.android.cts.squarehomepro;

/**
 * Runnable that refreshes the held calendar tile through CalendarTile.refresh.
 */
public final class HostUpdateTask implements Runnable {

	public final CalendarTile target;

	public HostUpdateTask(CalendarTile calendarTile) {
		this.target = calendarTile;
	}

	@Override
	public final void run() {
		CalendarTile.refresh(target);
	}
}
