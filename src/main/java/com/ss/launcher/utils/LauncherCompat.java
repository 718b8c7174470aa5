/*
 * Builds intents for apps in any user profile and starts them, sending cross-profile launcher
 * intents through LauncherApps and all others through the context. It also opens app details,
 * falling back to the settings page, and asks for uninstalls. For app shortcuts,
 * queryShortcutInfos feeds getMenuShortcuts, which filters and orders the list; hasShortcuts and
 * the popup in showShortcuts both read that same list. Unpinning reads the currently pinned set
 * through queryPinned, then writes a reduced set back with pinShortcuts. The single shared
 * instance holds no state, so every call fetches system services from the context it is given.
 */
package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ss.view.ListPopup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launching, app details, uninstall and app shortcuts through LauncherApps, for every user
 * profile. A null UserHandle always means the current user.
 */
@TargetApi(21)
public class LauncherCompat {
	private static final String TAG = "LauncherCompat";
	private static LauncherCompat instance;

	/**
	 * Created lazily on first use; synchronized, so concurrent first calls get the same object.
	 */
	public static synchronized LauncherCompat getInstance() {
		if (instance == null)
			instance = new LauncherCompat();
		return instance;
	}

	public LauncherApps getLauncherApps(Context context) {
		return (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
	}

	public boolean isCurrentUser(UserHandle user) {
		return user == null || user.equals(Process.myUserHandle());
	}

	/**
	 * LauncherApps calls need a concrete handle, so null becomes this process's own user.
	 */
	public UserHandle resolveUserHandle(UserHandle user) {
		return user == null ? Process.myUserHandle() : user;
	}

	/**
	 * The store page of the package: the Amazon store when amazon is set, else the market, which
	 * googlePlay pins to the Play Store app when it is installed. Falls back to the web page when
	 * no app handles the store link.
	 */
	public Intent createMarketIntent(Context context, String packageName, boolean googlePlay, boolean amazon) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(amazon ? "amzn://apps/android?p=" + packageName
				: "market://details?id=" + packageName));
		PackageManager pm = context.getPackageManager();
		if (googlePlay && !amazon) {
			try {
				// Throws NameNotFoundException when the Play Store is missing, which skips
				// setPackage.
				pm.getPackageInfo("com.android.vending", 0);
				intent.setPackage("com.android.vending");
			} catch (PackageManager.NameNotFoundException e) {
				// no Play Store: any market app may handle it
			}
		}
		// The check runs after setPackage, so a pinned store that cannot handle the link also
		// falls back to the https page.
		if (pm.resolveActivity(intent, 0) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(amazon ? "https://www.amazon.com/gp/mas/dl/android?p=" + packageName
					: "https://play.google.com/store/apps/details?id=" + packageName));
		}
		return intent;
	}

	public Intent createLaunchIntent(ComponentName cn, UserHandle user) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The user extra is added only for other profiles; startActivitySafely reads it back
		// through getUser to choose its route.
		if (!isCurrentUser(user))
			intent.putExtra(Intent.EXTRA_USER, user);
		return intent;
	}

	/**
	 * The launch intent for a ComponentUtils key, or null when the key names no component.
	 */
	public Intent parseLaunchIntent(String key) {
		ComponentName cn = ComponentUtils.getComponent(key);
		return cn == null ? null : createLaunchIntent(cn, ComponentUtils.getUser(key));
	}

	public UserHandle getUser(Intent intent) {
		// An intent without the extra yields null and so counts as the current user.
		return intent == null ? null : (UserHandle) intent.getParcelableExtra(Intent.EXTRA_USER);
	}

	public boolean isLauncherIntent(Intent intent) {
		// Matches the shape createLaunchIntent builds; an intent carrying data is not treated as a
		// plain launch.
		return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
				&& intent.getComponent() != null && intent.getData() == null;
	}

	/**
	 * Launcher intents of another profile start through LauncherApps, anything else through the
	 * context. Returns false instead of throwing when nothing could be started.
	 */
	public boolean startActivitySafely(Context context, Intent intent, Rect sourceBounds) {
		if (intent == null)
			return false;
		try {
			UserHandle user = getUser(intent);
			// startMainActivity receives only the component, user and bounds, so any other extras
			// of such an intent are not passed on.
			if (!isCurrentUser(user) && isLauncherIntent(intent)) {
				getLauncherApps(context).startMainActivity(intent.getComponent(), user, sourceBounds, null);
			} else {
				intent.setSourceBounds(sourceBounds);
				// A non-activity context throws when asked to start an activity without NEW_TASK.
				if (!(context instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Cannot start " + intent, e);
			return false;
		}
	}

	/**
	 * On any exception, the fallback opens the package's settings page, which uses neither the
	 * user nor opts.
	 */
	public void openAppDetails(Context context, ComponentName cn, UserHandle user, Rect sourceBounds, Bundle opts) {
		try {
			getLauncherApps(context).startAppDetailsActivity(cn, resolveUserHandle(user), sourceBounds, opts);
		} catch (Exception e) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", cn.getPackageName(), null));
			intent.setSourceBounds(sourceBounds);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void uninstallPackage(Activity activity, String packageName, UserHandle user) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
		if (!isCurrentUser(user))
			intent.putExtra(Intent.EXTRA_USER, user);
		// ACTION_DELETE is not a launcher intent, so it goes through the context even for another
		// profile, carrying the user only as an extra.
		startActivitySafely(activity, intent, null);
	}

	/**
	 * Dynamic and manifest shortcuts of the activity, and its pinned ones too when includePinned.
	 * Null below API 25 or when this app may not read shortcuts (it is not the default home).
	 */
	@TargetApi(25)
	public List<ShortcutInfo> queryShortcutInfos(Context context, ComponentName cn, UserHandle user, boolean includePinned) {
		if (Build.VERSION.SDK_INT < 25 || cn == null)
			return null;
		try {
			LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
			query.setPackage(cn.getPackageName());
			query.setActivity(cn);
			// getMenuShortcuts passes false, so the menu never lists pinned-only shortcuts.
			query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
					| (includePinned ? LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED : 0));
			return getLauncherApps(context).getShortcuts(query, resolveUserHandle(user));
		} catch (SecurityException | IllegalStateException e) {
			return null;
		}
	}

	public boolean hasShortcuts(Context context, ComponentName cn, UserHandle user) {
		// Reads the same enabled, ordered list the popup shows, so true means showShortcuts would
		// show something.
		return !getMenuShortcuts(context, cn, user).isEmpty();
	}

	public void showShortcutMenu(Context context, Activity activity, View anchor, CharSequence title, ComponentName cn,
			UserHandle user, ShortcutListener listener) {
		showShortcuts(context, activity, anchor, title, cn, user, null, null, listener, null);
	}

	/**
	 * Lists the extra entries first, then the app's shortcuts. Returns false, showing nothing, when
	 * the app has no shortcuts.
	 */
	public boolean showShortcutChooser(Context context, Activity activity, View anchor, CharSequence title, ComponentName cn,
			UserHandle user, ShortcutChooserListener listener, Object[] extraIcons, String[] extraLabels) {
		return showShortcuts(context, activity, anchor, title, cn, user, extraIcons, extraLabels, null, listener);
	}

	private boolean showShortcuts(Context context, Activity activity, View anchor, CharSequence title, ComponentName cn,
			UserHandle user, Object[] extraIcons, String[] extraLabels, final ShortcutListener menuListener,
			final ShortcutChooserListener chooserListener) {
		List<ShortcutInfo> shortcuts = getMenuShortcuts(context, cn, user);
		if (shortcuts.isEmpty())
			return false;

		// Rows hold the extras first, then the shortcuts. With 2 extra labels and 3 shortcuts
		// there are 5 rows, and a tap on row 3 selects items[1].
		final int extras = extraLabels == null ? 0 : extraLabels.length;
		final LaunchItem[] items = new LaunchItem[shortcuts.size()];
		Object[] icons = new Object[extras + items.length];
		CharSequence[] labels = new CharSequence[extras + items.length];
		for (int i = 0; i < extras; i++) {
			// extraLabels sets the count; a missing or short extraIcons array leaves null icons.
			icons[i] = extraIcons != null && i < extraIcons.length ? extraIcons[i] : null;
			labels[i] = extraLabels[i];
		}
		int density = context.getResources().getDisplayMetrics().densityDpi;
		for (int i = 0; i < items.length; i++) {
			items[i] = new ShortcutInfoWrapper(shortcuts.get(i));
			icons[extras + i] = items[i].getBadgedIcon(context, density);
			labels[extras + i] = items[i].getShortLabel();
		}

		ListPopup.showList(context, activity, anchor, title, icons, labels, 0, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu passes no extras and the chooser passes no menuListener, so each path
				// reaches only its own listener.
				if (position < extras)
					chooserListener.onItemSelected(position);
				else if (menuListener != null)
					menuListener.onShortcutSelected(items[position - extras]);
				else
					chooserListener.onShortcutSelected(items[position - extras]);
			}
		});
		return true;
	}

	/**
	 * Enabled shortcuts, manifest ones first, each group by rank.
	 */
	private List<ShortcutInfo> getMenuShortcuts(Context context, ComponentName cn, UserHandle user) {
		// Returns an empty list rather than null, so callers can call isEmpty directly.
		List<ShortcutInfo> result = new ArrayList<>();
		if (Build.VERSION.SDK_INT < 25)
			return result;
		List<ShortcutInfo> list = queryShortcutInfos(context, cn, user, false);
		if (list == null)
			return result;
		for (ShortcutInfo info : list)
			if (info.isEnabled())
				result.add(info);
		// Manifest shortcuts come before dynamic ones, then ascending rank within each group.
		// Example: dynamic rank 0, manifest rank 2 and manifest rank 1 sort as manifest 1,
		// manifest 2, dynamic 0. Collections.sort is stable, so equal ranks keep query order.
		Collections.sort(result, new Comparator<ShortcutInfo>() {
			@Override
			@TargetApi(25)
			public int compare(ShortcutInfo a, ShortcutInfo b) {
				if (a.isDeclaredInManifest() != b.isDeclaredInManifest())
					return a.isDeclaredInManifest() ? -1 : 1;
				return Integer.compare(a.getRank(), b.getRank());
			}
		});
		return result;
	}

	/**
	 * Reads a pinned shortcut stored by LaunchItem.toJson(); null when it is no longer there.
	 */
	public LaunchItem parseShortcut(Context context, JSONObject json) {
		return Build.VERSION.SDK_INT >= 25 ? ShortcutInfoWrapper.fromJson(context, json) : null;
	}

	/**
	 * Drops the shortcut from this launcher's pinned shortcuts of its package, keeping the others.
	 */
	@TargetApi(25)
	public void unpinShortcut(Context context, LaunchItem shortcut) {
		// Without an activity there is no package whose pinned set could be rewritten.
		if (Build.VERSION.SDK_INT < 25 || shortcut.getActivity() == null)
			return;
		String packageName = shortcut.getActivity().getPackageName();
		UserHandle user = resolveUserHandle(shortcut.getUser());
		try {
			LauncherApps launcherApps = getLauncherApps(context);
			List<String> ids = new ArrayList<>();
			// pinShortcuts replaces this launcher's whole pinned set for the package, so the kept
			// ids are rebuilt from the current pins minus this one. An id that was not pinned
			// leaves the set unchanged.
			for (ShortcutInfo info : queryPinned(launcherApps, packageName, user))
				if (!info.getId().equals(shortcut.getId()))
					ids.add(info.getId());
			launcherApps.pinShortcuts(packageName, ids, user);
		} catch (SecurityException | IllegalStateException e) {
			Log.w(TAG, "Cannot unpin " + shortcut.getId(), e);
		}
	}

	/**
	 * Unpins every shortcut this launcher holds, in every profile.
	 */
	@TargetApi(25)
	public void unpinAllShortcuts(Context context) {
		if (Build.VERSION.SDK_INT < 25)
			return;
		LauncherApps launcherApps = getLauncherApps(context);
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		// Each profile has its own try, so a failure in one does not skip the rest.
		for (UserHandle user : userManager.getUserProfiles()) {
			try {
				Set<String> packages = new HashSet<>();
				// A null package queries all packages; each distinct package then gets an empty
				// pinned set.
				for (ShortcutInfo info : queryPinned(launcherApps, null, user))
					packages.add(info.getPackage());
				for (String packageName : packages)
					launcherApps.pinShortcuts(packageName, new ArrayList<String>(), user);
			} catch (SecurityException | IllegalStateException e) {
				Log.w(TAG, "Cannot unpin shortcuts of " + user, e);
			}
		}
	}

	@TargetApi(25)
	private List<ShortcutInfo> queryPinned(LauncherApps launcherApps, String packageName, UserHandle user) {
		LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
		if (packageName != null)
			query.setPackage(packageName);
		query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
		List<ShortcutInfo> list = launcherApps.getShortcuts(query, user);
		// A null result becomes an empty list, so the loops above can iterate without a check.
		return list == null ? new ArrayList<ShortcutInfo>() : list;
	}

	public interface ShortcutListener {
		/**
		 * Receives the ShortcutInfoWrapper of the tapped row.
		 */
		void onShortcutSelected(LaunchItem item);

		void onIconSelected(int position);
	}

	public interface ShortcutChooserListener {
		void onShortcutSelected(LaunchItem item);

		/**
		 * Receives the index into extraLabels of the tapped extra row.
		 */
		void onItemSelected(int index);
	}
}
