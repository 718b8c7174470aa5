package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * An activity that the launcher can start, for one user profile. getKey() is its
 * ComponentUtils.flattenKey().
 */
public interface LaunchableItem {
	UserHandle getUser();

	Drawable loadIcon(Context context, int density, boolean ignoreCache);

	ComponentName getComponentName();

	String getKey();

	CharSequence loadLabel2(Context context);

	boolean isSamePackage(CharSequence packageName, UserHandle user);

	ApplicationInfo getApplicationInfo();
}
