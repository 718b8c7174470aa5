/*
 * A preference row that opens the settings screen of a separate app when that app is installed,
 * and otherwise shows a not-installed dialog for its package. The check and the launch share one
 * component name parsed from a constant.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.CommonUtils;

public class EdgeGesturesPreference extends Preference {
    /**
     * In the "package/.Class" form, the leading dot makes the class name relative to the package.
     */
    private static final String componentStr = "com.ss.edgegestures/.SettingsActivity";
	public EdgeGesturesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onClick() {
        ComponentName componentName = ComponentName.unflattenFromString(componentStr);
        try {
            // Used only as an existence check: it throws NameNotFoundException when the component
            // is missing, which routes to the dialog.
            getContext().getPackageManager().getActivityInfo(componentName, 0);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CommonUtils.startActivityFromIntent(getContext(), intent, null);
        } catch(PackageManager.NameNotFoundException ex) {
            // The context is cast to Activity here, so this row must sit in an activity-hosted
            // screen.
            CommonUtils.showNotInstalledDialog((Activity) getContext(), componentName.getPackageName());
        }
    }
}
