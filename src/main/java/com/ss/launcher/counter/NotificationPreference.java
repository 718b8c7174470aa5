package com.ss.launcher.counter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.android.cts.squarehomepro.R;

/**
 * Shows whether NotiListener has notification access. A click does not toggle it: a dialog
 * leads to the system screen where the user grants or revokes the access, and the check follows
 * NotiListener binding and unbinding.
 */
public class NotificationPreference extends CheckBoxPreference {
	private final BroadcastReceiver bindReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setChecked(isAccessGranted());
		}
	};
	private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == getContext())
				unregisterBindReceiver();
		}
	};
	private boolean receiverRegistered;

	public NotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
	}

	protected AlertDialog.Builder createDialogBuilder() {
		return new AlertDialog.Builder(getContext());
	}

	private boolean isAccessGranted() {
		return NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains(getContext().getPackageName());
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		setChecked(isAccessGranted());
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter("com.ss.launcher.counter.ACTION_ON_BIND_UNBIND");
			if (Build.VERSION.SDK_INT >= 33)
				getContext().registerReceiver(bindReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				getContext().registerReceiver(bindReceiver, filter);
			if (getContext() instanceof Activity)
				((Activity) getContext()).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
			receiverRegistered = true;
		}
	}

	private void unregisterBindReceiver() {
		if (receiverRegistered) {
			getContext().unregisterReceiver(bindReceiver);
			if (getContext() instanceof Activity)
				((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onPrepareForRemoval() {
		unregisterBindReceiver();
		super.onPrepareForRemoval();
	}

	@Override
	protected void onBindView(View view) {
		boolean granted = isAccessGranted();
		if (granted != isChecked())
			setChecked(granted);
		super.onBindView(view);
	}

	@Override
	protected void onClick() {
		AlertDialog.Builder builder = createDialogBuilder();
		builder.setTitle(getTitle());
		builder.setMessage(R.string.l_lk_noti_access_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAccessSettings();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void openAccessSettings() {
		Context context = getContext();
		Intent intent;
		if (Build.VERSION.SDK_INT >= 30) {
			intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
			intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
					new ComponentName(context, NotiListener.class).flattenToString());
			if (intent.resolveActivity(context.getPackageManager()) == null)
				intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		} else {
			intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
		}
	}
}
