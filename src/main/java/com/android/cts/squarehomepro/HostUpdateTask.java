/*
 * Runnable that calls TileCalendar's static refresh on the stored calendar tile.
 */
package com.android.cts.squarehomepro;

public final class HostUpdateTask implements Runnable {

	public final TileCalendar target;

	public HostUpdateTask(TileCalendar calendarTile) {
		this.target = calendarTile;
	}

	@Override
	public final void run() {
		TileCalendar.refresh(target);
	}
}
