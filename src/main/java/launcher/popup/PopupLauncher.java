/*
 * Checks a fixed package's signature and version, and starts the intent that LauncherCompat builds
 * for it.
 */
package launcher.popup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ss.launcher.utils.LauncherCompat;

public class PopupLauncher {
	/**
	 * Returns -2 when the first signature's hash differs from the expected value, -1 when the
	 * package is missing or its version code is below 20100, and 0 otherwise.
	 */
	public static int getPopupVersionStatus(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.ss.popupWidget", PackageManager.GET_SIGNATURES);
			if (1790584079 != pi.signatures[0].hashCode())
				// signature does not match
				return -2;

			if (pi.versionCode < 20100)
				return -1;

			return 0;

		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static void launchPopup(Context context) {
		final String installer = context.getPackageManager()
				.getInstallerPackageName(context.getPackageName());
		
		Intent i;
    	// The intent variant is chosen by whether the installer package name contains a fixed
    	// marker.
    	if (installer != null && installer.contains("amazon"))
    		i = LauncherCompat.getInstance().createMarketIntent(context, "com.ss.popupWidget", false, true);
    	else
    		i = LauncherCompat.getInstance().createMarketIntent(context, "com.ss.popupWidget", true, false);

    	// NEW_TASK is needed because the context may not be an activity; a failed start is only
    	// logged.
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
