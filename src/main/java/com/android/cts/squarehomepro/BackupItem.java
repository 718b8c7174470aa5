package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Circle tile showing how much of the internal storage is in use (saved type 17). It opens the
 * internal storage settings.
 */
public class BackupItem extends CircleWidgetTile {
	public BackupItem(Context context) {
		super(context);
	}

	@Override
	protected Intent getDefaultIntent() {
		return new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_backup;
	}

	@Override
	protected int getValue() {
		return SystemUsageMonitor.getInternalStorageUsage(getContext());
	}

	@Override
	public int getType() {
		return 17;
	}
}
