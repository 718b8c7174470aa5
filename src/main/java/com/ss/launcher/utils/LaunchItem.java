/*
 * Contract for a launchable shortcut: its owner profile, target activity and id, launching from a
 * source view, its short label, its badged icon, and its JSON form.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.View;

import org.json.JSONObject;

public interface LaunchItem {
	UserHandle getUser();

	ComponentName getActivity();

	String getId();

	void startShortcut(Context context, View sourceBounds);

	CharSequence getShortLabel();

	Drawable getBadgedIcon(Context context, int density);

	JSONObject toJson();
}
