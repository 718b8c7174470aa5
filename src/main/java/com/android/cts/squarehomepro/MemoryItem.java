package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Circle tile showing how much of the RAM is in use (saved type 16).
 */
public class MemoryItem extends CircleWidgetTile {
	public MemoryItem(Context context) {
		super(context);
	}

	static Drawable loadIcon(Context context, JSONObject widgetJson) {
		return CircleWidgetTile.loadIcon(context, widgetJson);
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
