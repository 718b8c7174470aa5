/*
 * Circle widget tile whose value is the battery level from a BatteryMonitor and whose icon
 * switches to the monitor's charging icon while the status is charging. The monitor is registered
 * on attach and unregistered on detach, so it is listened to only while the tile is in a window.
 * The default intent opens battery saver settings.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public class BatterySaverTile extends CircleWidgetTile {
	public BatterySaverTile(Context context) {
		super(context);
	}

	private BatteryMonitor batteryState = new BatteryMonitor(null);

	static Drawable loadIcon(Context context, JSONObject widgetJson) {
		return CircleWidgetTile.loadIcon(context, widgetJson);
	}

	@Override
	protected Intent getDefaultIntent() {
		// The battery saver settings action exists only from API 22, so older devices fall back to
		// the general settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
		} else {
			return new Intent(Settings.ACTION_SETTINGS);
		}
	}

	@Override
	protected int getIcon() {
		if (batteryState.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
			return batteryState.getChargingIcon();
		} else {
			return batteryState.getIcon();
		}
	}

	@Override
	public int getType() {
		return 10;
	}

	@Override
	protected int getValue() {
		return batteryState.getLevel();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		batteryState.register(getContext());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		batteryState.unregister(getContext());
	}
}
