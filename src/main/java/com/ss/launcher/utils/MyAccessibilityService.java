package com.ss.launcher.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.android.cts.squarehomepro.R;

/**
 * Accessibility service through which the launcher performs global actions, such as opening the
 * notification or quick settings panel, where the status bar service cannot be reached. It asks
 * for no events; it only has to be enabled by the user.
 */
public class MyAccessibilityService extends AccessibilityService {
	private static MyAccessibilityService instance;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		instance = this;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		instance = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// The service's configuration subscribes to no event types.
	}

	@Override
	public void onInterrupt() {
		// Nothing runs that could be interrupted: global actions complete at once.
	}

	/**
	 * Performs the global action (AccessibilityService.GLOBAL_ACTION_*) when the service is
	 * enabled. Otherwise the user is asked to enable it in the accessibility settings.
	 */
	public static void performGlobalActionOrPrompt(final Activity activity, int action) {
		MyAccessibilityService service = instance;
		if (service != null && service.performGlobalAction(action)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.accessibility_service_prompt)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
