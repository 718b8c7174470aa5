/*
 * A permission-gated check box that requires contact read access plus a second permission string.
 * After a grant, it calls AppSettings2's updateUnreadGmails and marks MainActivity for recreation.
 */
package com.android.cts.squarehomepro.preference;

import android.Manifest;
import android.content.Context;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.MainActivity;

public class UnreadGmailsPreference extends PermissionPreference {

	public UnreadGmailsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] getRequiredPermissions() {
		return new String[] { Manifest.permission.READ_CONTACTS, "com.google.android.gm.permission.READ_CONTENT_PROVIDER", };
	}

	@Override
	protected void onPermissionGranted() {
		super.onPermissionGranted();

		AppSettings2.getInstance(getContext()).updateUnreadGmails();
		MainActivity.markForRecreate();
	}
}
