/*
 * Panel item that points at an app by a string key held in componentName and saved under "c" in
 * JSON. Icon, label and launch resolve the key to an AppInfo through AppSettings2, and resolveItem
 * replaces the key with the item's package key when the two differ, so later lookups and saves use
 * the new key.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.launcher.utils.LauncherCompat;

import org.json.JSONException;
import org.json.JSONObject;

class AppShortcutItem extends PanelItem {

	/**
	 * Time the cached icon was loaded; getIcon compares it with the item's icon age.
	 */
	private long iconCacheTime;
	private String componentName;
	private Drawable cachedIcon;

	static AppShortcutItem fromAppEntry(LaunchableItem entry) {
		AppShortcutItem i = new AppShortcutItem();
		i.componentName = entry.getKey();
		return i;
	}

	static AppShortcutItem fromComponentName(String cn) {
		AppShortcutItem i = new AppShortcutItem();
		i.componentName = cn;
		return i;
	}
	
	@Override
	public boolean isAvailable(Context c) {
		return componentName != null;
	}
	
	@Override
	public void loadFrom(Context c, JSONObject o) {
		try {
			// Clear the cached icon so getIcon reloads for the new key; a missing "c" leaves the
			// item unavailable.
			cachedIcon = null;
			componentName = o.has("c") ? o.getString("c") : null;
		} catch (JSONException e) {
			// something wrong with the object
		}
	}
	
	@Override
	public Drawable getIcon(Context c) {
		AppInfo item = resolveItem(c);
		if (item != null) {
			// Reload when nothing is cached or when isIconOlderThan(iconCacheTime) is false; if
			// the key cannot be resolved, the last cached icon, possibly null, is returned.
			if (cachedIcon == null || !item.isIconOlderThan(iconCacheTime)) {
				cachedIcon = item.getIcon(c, true);
				iconCacheTime = System.currentTimeMillis();
			}
		}
		return cachedIcon;
	}
	
	@Override
	public CharSequence getLabel(Context c) {
		AppInfo item = resolveItem(c);
		return item != null ? item.getDisplayLabel(c) : c.getString(R.string.unknown);
	}

	@Override
	public int getType() {
		return 0;
	}
	
	@Override
	public boolean isResizable() {
		return componentName != null;
	}
	
	@Override
	public boolean launch(View v) {
		if (componentName != null) {
			Context c = v.getContext();
			Intent launchIntent = LauncherCompat.getInstance().parseLaunchIntent(componentName);
			// True only when the activity starts; on failure a missing package gets the
			// not-installed dialog, which needs the context to be an Activity, and false is
			// returned.
			if (CommonUtils.startActivityFromIntent(c, launchIntent, CommonUtils.getViewScreenRect(v)))
				return true;
			
			// check whether package is installed or not
			try {
				c.getPackageManager().getPackageInfo(launchIntent.getComponent().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				CommonUtils.showNotInstalledDialog((Activity) c, launchIntent.getComponent().getPackageName());
			}
		}
		return false;
	}
	
	@Override
	public void showAppDetails(Context c, Rect b) {
		LaunchableItem item = ComponentUtils.createItemFromKey(c, componentName);
		LauncherCompat.getInstance().openAppDetails(c, item.getComponentName(), item.getUser(), b, null);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject o = super.toJson();
		// Without a key only the base item's JSON is saved, so loadFrom reads the key back as
		// null.
		if (componentName != null) {
			try {
				o.put("c", componentName);
			} catch (JSONException ignored) {
			}
		}
		return o;
	}

	public LaunchableItem getAppEntry(Context c) {
		return componentName != null ? ComponentUtils.createItemFromKey(c, componentName) : null;
	}

	public String getComponentName() {
		return componentName;
	}

	public AppInfo resolveItem(Context c) {
		AppInfo item = AppSettings2.getInstance(c).findItem(componentName);
		if (item != null && !item.getPackageKey().equals(componentName)) {
			componentName = item.getPackageKey();
		}
		return item;
	}
}
