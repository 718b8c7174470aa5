package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Circle tile showing how much of the removable storage (SD card) is in use (saved type 18). It
 * opens the memory card settings.
 */
public class SdCardItem extends CircleWidgetTile {
	public SdCardItem(Context context) {
		super(context);
	}

	@Override
	protected Intent getDefaultIntent() {
		return new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_sd_card;
	}

	@Override
	protected int getValue() {
		return SystemUsageMonitor.getExternalStorageUsage(getContext());
	}

	@Override
	public int getType() {
		return 18;
	}
}
