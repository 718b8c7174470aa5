/*
 * A check box preference that stays off while the permissions from getRequiredPermissions are
 * missing. In that case both the persisted value and the XML default read as false. Turning the
 * box on first asks the activity's PermissionHelper for the permissions; only a grant lets the
 * normal toggle happen and calls onPermissionGranted. The context must be a MyPreferencesActivity.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.android.cts.squarehomepro.MyPreferencesActivity;
import com.android.cts.squarehomepro.PermissionHelper;

public abstract class PermissionPreference extends CheckBoxPreference {

	PermissionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract String[] getRequiredPermissions();

	/**
	 * Hook run after a granted request has toggled the box; it is empty by default.
	 */
	protected void onPermissionGranted() {

	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {

		PermissionHelper permissionHelper = ((MyPreferencesActivity) getContext()).getPermissionHelper();
		if (permissionHelper != null) {
			// Without the permissions, a stored true is reported as false; a null helper skips
			// this check.
			if (!permissionHelper.hasPermissions(getRequiredPermissions())) {
				return false;
			}
		}
		return super.getPersistedBoolean(defaultReturnValue);
	}

	@Override
	protected void onClick() {

		PermissionHelper permissionHelper = ((MyPreferencesActivity) getContext()).getPermissionHelper();
		boolean checked = isChecked();

		// Only turning the box on needs permissions. Unchecking, or checking when the permissions
		// are already granted, toggles directly.
		if (!checked && !permissionHelper.hasPermissions(getRequiredPermissions())) {

			permissionHelper.requestPermissions(getRequiredPermissions(), new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					PermissionPreference.super.onClick();

					onPermissionGranted();
				}

				@Override
				public void onDenied() {
					// The denial message names only the first required permission.
					Toast.makeText(getContext(), "Permission denied: " + PermissionHelper.loadPermissionLabel(getContext(), getRequiredPermissions()[0]), Toast.LENGTH_LONG)
							.show();
				}
			});
		} else {
			super.onClick();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		PermissionHelper permissionHelper = ((MyPreferencesActivity) getContext()).getPermissionHelper();

		if (permissionHelper != null) {
			if (!permissionHelper.hasPermissions(getRequiredPermissions())) {
				return Boolean.FALSE;
			}
		}
		return super.onGetDefaultValue(a, index);
	}
}
