/*
 * Adapts a LauncherActivityInfo to LaunchableItem, passing user, component, label and application
 * info straight through. Icon loading picks one of three sources: a dynamic calendar icon, the
 * ComponentUtils icon, or the system icon at the requested density. The key combines component and
 * user through ComponentUtils.flattenKey.
 */
package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import app.icon.calendar.CalendarIconProvider;
import app.icon.calendar.GoogleCalendarIconProvider;
import app.icon.calendar.TeslaCalendarIconProvider;
import com.android.cts.squarehomepro.DrawableFilter;

@TargetApi(21)
public class LauncherActivityWrapper implements LaunchableItem {
	private LauncherActivityInfo activityInfo;

	public LauncherActivityWrapper(LauncherActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}
	
	@Override
	public UserHandle getUser() {
		return activityInfo.getUser();
	}

	/**
	 * When ignoreCache is true, the Google calendar metadata check runs before the Tesla one, and
	 * the chosen provider is returned with DrawableFilter.INSTANCE as its transformer. Otherwise
	 * ComponentUtils is skipped and the system icon is used. When ignoreCache is false, the
	 * ComponentUtils icon is used, and the system icon only when that returns null.
	 */
	@Override
	public Drawable loadIcon(Context context, int density, boolean ignoreCache) {
		// An init load (ignoreCache) keeps live icons: an app's own per-day calendar icon, in the
		// icon shape.
		if (ignoreCache) {
			ComponentName cn = activityInfo.getComponentName();
			try {
				// If the activity can't be found, the exception is swallowed and loading continues
				// with the system icon.
				ActivityInfo ai = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				CalendarIconProvider calendar = GoogleCalendarIconProvider.hasDynamicIconMeta(ai) ? new GoogleCalendarIconProvider(context, cn, density)
						: TeslaCalendarIconProvider.hasDynamicIconMeta(ai) ? new TeslaCalendarIconProvider(context, cn, density) : null;
				if (calendar != null) {
					calendar.setTransformer(DrawableFilter.INSTANCE);
					return calendar;
				}
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		Drawable icon = ignoreCache ? null : ComponentUtils.loadIconForComponent(context, activityInfo.getComponentName(), density);
		if(icon == null) icon = activityInfo.getIcon(density);
		return icon;
	}

	@Override
	public ComponentName getComponentName() {
		return activityInfo.getComponentName();
	}

	@Override
	public String getKey() {
		return ComponentUtils.flattenKey(activityInfo.getComponentName(), activityInfo.getUser());
	}

	@Override
	public CharSequence loadLabel2(Context context) {
		return activityInfo.getLabel();
	}

	/**
	 * The given user is normalized by LauncherCompat before comparing, and both package and user
	 * must match. A non-String CharSequence never equals the String package name, so a
	 * StringBuilder holding the same text returns false.
	 */
	@Override
	public boolean isSamePackage(CharSequence packageName, UserHandle user) {
		final LauncherCompat launcherCompat = LauncherCompat.getInstance();
		user = launcherCompat.resolveUserHandle(user);
		return activityInfo.getComponentName().getPackageName().equals(packageName)
				&& activityInfo.getUser().equals(user);
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		return activityInfo.getApplicationInfo();
	}
}
