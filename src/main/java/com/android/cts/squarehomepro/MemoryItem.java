package com.android.cts.squarehomepro;

import android.content.Context;

/**
 * Circle tile showing how much of the RAM is in use (saved type 16).
 */
public class MemoryItem extends CircleWidgetTile {
	public MemoryItem(Context context) {
		super(context);
	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_memory;
	}

	@Override
	protected int getValue() {
		return SystemUsageMonitor.getMemoryUsage(getContext());
	}

	@Override
	public int getType() {
		return 16;
	}
}
