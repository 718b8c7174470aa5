package com.ss.launcher.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.android.cts.squarehomepro.R;

/**
 * Whether this app is the default home app, and the dialog that asks the user to make it so.
 */
public class HomeUtils {

	public static boolean isDefaultHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
	}

	public static void showSetHomeDialog(final Activity activity, AlertDialog.Builder builder) {
		builder.setTitle(R.string.set_default_home);
		builder.setMessage(R.string.set_default_home_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestDefaultHome(activity);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * The home role request from API 29, else the system's home settings, else the home chooser
	 * that the system shows while no default home is set.
	 */
	private static void requestDefaultHome(Activity activity) {
		if (Build.VERSION.SDK_INT >= 29) {
			RoleManager roleManager = activity.getSystemService(RoleManager.class);
			if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
				activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), R.string.set_default_home);
				return;
			}
		}
		Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
		if (intent.resolveActivity(activity.getPackageManager()) == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		LauncherCompat.getInstance().startActivitySafely(activity, intent, null);
	}
}
