/*
 * Resolves icons for tile targets, launches them and lets the user pick new ones. Targets are
 * stored as strings in four forms: JSON text starting with "{" for a PanelItem, "_i:" followed by
 * an intent URI, "_l:" followed by a launcher action number, and otherwise a component or app key.
 * loadTargetIcon and launchTarget test these prefixes in the same order, while releaseJsonTarget
 * acts only on the JSON form. Picking starts at showTargetMenu. onTargetMenuItemClick then opens
 * an application or shortcut picker, shows the launcher action menu, or reports null. The picker
 * results are turned into PanelItems by onApplicationPicked and onShortcutPicked, and handed to a
 * TargetCallback.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.result.ResultHost;

import com.android.cts.squarehomepro.compat.SettingsCompat;
import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.launcher.utils.LaunchItem;
import com.ss.view.ListPopup;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class LaunchTargetHelper {
	/**
	 * Receives the chosen PanelItem. onTargetMenuItemClick passes null for any icon other than the
	 * application, shortcut and launcher ones.
	 */
	interface TargetCallback {
		public void onResult(PanelItem value);
	}
	public interface StringCallback {
		public void onResult(String value);
	}

	/**
	 * Non-JSON targets are ignored, and parse or release failures are silently dropped.
	 */
	public static void releaseJsonTarget(Context context, String targetData) {
		if (targetData != null && targetData.startsWith("{")) {
			try {
				PanelItem.fromJson(context, new JSONObject(targetData)).release(context);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Returns null for a null target or when no icon is found, and swallows JSON and intent
	 * errors. A non-numeric "_l:" suffix still throws NumberFormatException from Integer.parseInt.
	 */
	public static Drawable loadTargetIcon(Context context, String target) {
		Drawable icon = null;

		if (target == null) return null;

		if (target.startsWith("{")) {
			try {
				icon = PanelItem.fromJson(context, new JSONObject(target)).getIcon(context);
			} catch (Exception e) {	// ignored

			}
		} else if (target.startsWith("_i:")) {
			PackageManager pm = context.getPackageManager();

			try {
				// substring(3) strips the three-character prefix, so "_i:" followed by a URI
				// parses just the URI.
				Intent intent = Intent.parseUri(target.substring(3), 0);
				icon = pm.getActivityIcon(intent);
			} catch (Exception e) {
				// ignore
			}
		} else if (target.startsWith("_l:")) {
			icon = LauncherActionItem.create(Integer.parseInt(target.substring(3))).getIcon(context);
		} else {
			// A plain key is tried with the exact getItem lookup first, and with findItem only
			// when that returns null.
			AppSettings2 manager = AppSettings2.getInstance(context);
			AppInfo item = manager.getItem(target);

			if (item == null) {
				item = manager.findItem(target);
			}
			if (item != null) {
				icon = item.getIcon(context, true);
			}
		}

		return icon;
	}

	/**
	 * Does nothing unless the tile belongs to a MainActivity. Panels launch through a
	 * ConditionalTask, and every other form is reduced to an intent. pendingIntent is used only
	 * when that yields no intent, for example with a null target or an unparsable "_i:" URI.
	 */
	static void launchTarget(final BaseTile tile, String targetData, final Intent pendingIntent) {
		Context context = tile.getContext();
		
		if (!(context instanceof MainActivity)) return;
		
		MainActivity activity = (MainActivity)context;
		Intent intent = null;
		boolean isInstalled = false;
		
		if (targetData != null && targetData.startsWith("{")) {	// panel
			try {
				PanelItem panel = PanelItem.fromJson(activity, new JSONObject(targetData));

				// The last argument is the panel's own availability, where other targets pass
				// isInstalled.
				activity.animatePageLaunch(tile, new ConditionalTask(panel, tile), panel.isAvailable(activity));
			} catch (Exception e) {
				Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
			}
			return;
		}
		
		if (targetData != null) {
			if (targetData.startsWith("_i:")) {
				try {
					intent = Intent.parseUri(targetData.substring(3), 0);
				} catch (URISyntaxException e) {
					intent = null;
				}
			} else if (targetData.startsWith("_l:")) {
				// Launcher actions run on the tile at once, with no page launch animation and no
				// fallback to pendingIntent.
				final int no = Integer.parseInt(targetData.substring(3));

				LauncherActionItem.create(no).launch(tile);

				return;
			} else {
				// Plain targets here must be a flattened package/class name, since the result's
				// package name is read right away.
				ComponentName cn = ComponentName.unflattenFromString(targetData);

				try {
					// Only checks that the package exists. A missing package shows the
					// not-installed dialog and launches nothing, not even pendingIntent.
					activity.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					CommonUtils.showNotInstalledDialog(activity, cn.getPackageName());
					return;
				}
				intent = LauncherCompat.getInstance().createLaunchIntent(cn, null);
				isInstalled = true;
			}
		}
		
		// A parsed "_i:" intent reaches animatePageLaunch with isInstalled false, whereas a
		// component or the fallback pendingIntent passes true.
		if (intent == null && pendingIntent != null) {
			intent = pendingIntent;
			isInstalled = true;
		}
		
		if (intent != null) {
			activity.animatePageLaunch(tile, new ResultIntentAction(tile, intent), isInstalled);
		}
	}

	static boolean launchPanel(PanelItem panel, BaseTile tile) {
		return panel.launch(tile);
	}

	/**
	 * Starts the intent from the tile's on-screen rectangle and returns CommonUtils' success flag.
	 */
	static boolean launchIntent(BaseTile tile, Intent intent) {
		return CommonUtils.startActivityFromIntent(tile.getContext(), intent, CommonUtils.getViewScreenRect(tile));
	}

	/**
	 * Only RESULT_OK is handled, so any other result produces no callback. data must carry the
	 * picked component and the user that LauncherCompat reads from it.
	 */
	static void onApplicationPicked(final TargetCallback callback, ResultHost host, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			ComponentName component = data.getComponent();
			UserHandle user = LauncherCompat.getInstance().getUser(data);

			// Apps with shortcuts get a chooser that lists the app's shortcuts plus one extra
			// launch_app entry. If the chooser cannot be shown, the plain app item at the end is
			// delivered instead.
			if (LauncherCompat.getInstance().hasShortcuts(host.getActivity2(), component, user)) {
				final AppInfo item = AppSettings2.getInstance(host.getActivity2()).getItem(ComponentUtils.flattenKey(component, user));
				CharSequence label = item.getLabel(host.getActivity2());
				Object[] icons = { item.loadIcon(host.getActivity2(), false) };
				String[] texts = { host.getActivity2().getString(R.string.launch_app) };

				// offers the app's shortcuts along with launching the app itself
				if (LauncherCompat.getInstance().showShortcutChooser(host.getActivity2(), host.getActivity2(), null, label, component, user,
						new LauncherCompat.ShortcutChooserListener() {
					@Override
					public void onShortcutSelected(LaunchItem shortcut) {
						callback.onResult(PinnedShortcutItem.create(shortcut));
					}

					@Override
					public void onItemSelected(int index) {
						// Any onItemSelected index yields the app itself, keyed by its package
						// key.
						callback.onResult(AppShortcutItem.fromComponentName(item.getPackageKey()));
					}
				}, icons, texts)) {
					return;
				}
			}
			callback.onResult(AppShortcutItem.fromComponentName(ComponentUtils.flattenKey(component, user)));
		}
	}

	/**
	 * A pin request in data takes priority. When fromPinRequest returns null, data is read through
	 * ShortcutItem.fromShortcut. A SecurityException shows a failure toast and sends no result.
	 */
	static void onShortcutPicked(TargetCallback callback, ResultHost host, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			PanelItem item;

			try {
				item = PinnedShortcutItem.fromPinRequest(data);
			} catch (SecurityException e) {
				Toast.makeText(host.getActivity2(), R.string.failed, Toast.LENGTH_LONG).show();
				return;
			}
			callback.onResult(item == null ? ShortcutItem.fromShortcut(host.getActivity2(), data, false) : item);
		}
	}

	static void onLauncherActionPicked(TargetCallback callback, int action) {
		callback.onResult(LauncherActionItem.create(action));
	}

	/**
	 * Chooses the action by the icon at position, not by the position itself. ic_android opens the
	 * application picker, ic_shortcut the shortcut picker, and ic_launcher_white the launcher
	 * action menu, whose pick reaches the callback through IndexListener. Any other icon reports
	 * null.
	 */
	static void onTargetMenuItemClick(Integer[] icons, ResultHost host, TargetCallback callback, AdapterView parent, View view, int position, long id) {
		int iconId = icons[position];
		Intent intent;
		int titleId;
		ResultHost.ResultCallback listener;

		if (iconId != R.drawable.ic_android) {
			if (iconId == R.drawable.ic_launcher_white) {
				LauncherActionItem.showLauncherActionMenu(host.getActivity2(), new IndexListener(callback));
				return;
			}
			if (iconId != R.drawable.ic_shortcut) {
				callback.onResult(null);
				return;
			}
			intent = new Intent(host.getActivity2(), PickShortcutActivity.class);
			Activity activity = host.getActivity2();
			titleId = R.string.shortcut;
			// The picker receives its title in the standard EXTRA_TITLE extra.
			intent.putExtra("android.intent.extra.TITLE", activity.getString(R.string.shortcut));
			listener = new ActivityResultForwarder2(callback);
		} else {
			intent = new Intent(host.getActivity2(), PickApplicationActivity.class);
			Activity activity = host.getActivity2();
			titleId = R.string.application;
			intent.putExtra("android.intent.extra.TITLE", activity.getString(R.string.application));
			listener = new ActivityResultForwarder(callback);
		}
		host.startActivityWithCallback(intent, titleId, listener);
	}

	/**
	 * Null stays null, and other items become JSON text that starts with "{", the form
	 * releaseJsonTarget reads.
	 */
	static void forwardAsString(StringCallback callback, PanelItem item) {
		callback.onResult(item == null ? null : item.toJson().toString());
	}

	/**
	 * Entry 0 of the string array is replaced by defaultTitle, so the row with the cancel icon
	 * shows the caller's default label. Icons and texts must stay index-aligned, because the click
	 * listener receives icons and onTargetMenuItemClick reads icons[position].
	 */
	@SuppressLint("NonConstantResourceId")
	static void showTargetMenu(final ResultHost host, final TargetCallback callback, String title, String defaultTitle) {
		Resources res = host.getActivity2().getResources();
		Integer[] iconItems = new Integer[] { R.drawable.ic_cancel, R.drawable.ic_android, R.drawable.ic_shortcut, R.drawable.ic_launcher_white };
		String[] menuItems = res.getStringArray(R.array.menu_pick_target_with_default_entries);

		menuItems[0] = defaultTitle;
		Integer[] icons = SettingsCompat.asIntegerArray(host.getActivity2(), iconItems);
		String[] texts = SettingsCompat.asStringArray(host.getActivity2(), menuItems);

		ListPopup.showListWithChoice(host.getActivity2(),
			host.getActivity2(),
			null,
			title, icons, texts,
			null, 1,
			0,
			res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding),
			false, 0,
			new MenuItemClickListener(icons, host, callback),
			null);
	}

	/**
	 * The same menu for callers that store targets as strings. Their StringCallback is wrapped in
	 * a ResultCallbackForwarder.
	 */
	public static void showTargetMenuWithDefault(ResultHost sourceInfo, String title, String defaultTitle, StringCallback callback) {
		showTargetMenu(sourceInfo, new ResultCallbackForwarder(callback), title, defaultTitle);
	}
}
