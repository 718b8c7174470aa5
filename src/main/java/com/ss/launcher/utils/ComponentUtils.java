package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.UserHandle;

/**
 * Keys of launchable activities. A key is the short flattened component name; for an activity of
 * another user profile "#" and that user's id follow, e.g. "com.example/.Main#10".
 */
@TargetApi(21)
public class ComponentUtils {
	private static final char USER_SEPARATOR = '#';

	public static String flattenKey(ComponentName cn, UserHandle user) {
		if (cn == null)
			return null;
		String key = cn.flattenToShortString();
		if (!LauncherCompat.getInstance().isCurrentUser(user))
			key += USER_SEPARATOR + Integer.toString(getUserId(user));
		return key;
	}

	/**
	 * Null when the key names no component, or when that activity is not a launcher activity of
	 * the key's user (uninstalled, disabled, or the profile is gone).
	 */
	public static LaunchableItem createItemFromKey(Context context, String key) {
		ComponentName cn = getComponent(key);
		if (cn == null)
			return null;
		try {
			LauncherCompat compat = LauncherCompat.getInstance();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn);
			LauncherActivityInfo info = compat.getLauncherApps(context).resolveActivity(intent,
					compat.resolveUserHandle(getUser(key)));
			return info == null ? null : new LauncherActivityWrapper(info);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The activity's icon, or its app's icon when it has none, at the given density; null when
	 * neither exists or the activity cannot be found.
	 */
	public static Drawable loadIconForComponent(Context context, ComponentName cn, int density) {
		if (cn == null)
			return null;
		try {
			PackageManager pm = context.getPackageManager();
			ActivityInfo info = pm.getActivityInfo(cn, 0);
			int iconRes = info.getIconResource();
			if (iconRes == 0)
				return null;
			Resources res = pm.getResourcesForApplication(info.applicationInfo);
			return density > 0 ? res.getDrawableForDensity(iconRes, density, null) : res.getDrawable(iconRes, null);
		} catch (Exception e) {
			return null;
		}
	}

	static ComponentName getComponent(String key) {
		if (key == null)
			return null;
		int sep = key.indexOf(USER_SEPARATOR);
		return ComponentName.unflattenFromString(sep < 0 ? key : key.substring(0, sep));
	}

	/**
	 * Null (the current user) when the key has no user part.
	 */
	static UserHandle getUser(String key) {
		int sep = key == null ? -1 : key.indexOf(USER_SEPARATOR);
		if (sep < 0)
			return null;
		try {
			return getUserForId(Integer.parseInt(key.substring(sep + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A UserHandle parcels as its user id alone, as ShortcutInfoWrapper also relies on.
	 */
	static int getUserId(UserHandle user) {
		Parcel p = Parcel.obtain();
		try {
			UserHandle.writeToParcel(user, p);
			p.setDataPosition(0);
			return p.readInt();
		} finally {
			p.recycle();
		}
	}

	static UserHandle getUserForId(int userId) {
		Parcel p = Parcel.obtain();
		try {
			p.writeInt(userId);
			p.setDataPosition(0);
			return UserHandle.readFromParcel(p);
		} finally {
			p.recycle();
		}
	}
}
