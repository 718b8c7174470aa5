/*
 * Wraps a ShortcutInfo as a LaunchItem and stores it as a small JSON object. Key "a" holds the
 * activity's short component string, "u" holds the int read from the parcelled UserHandle (written
 * only for a non-current user), and "i" holds the shortcut id. fromJson reverses this: it rebuilds
 * the UserHandle from that int, queries the component's shortcuts through LauncherCompat and picks
 * the one whose id matches. Launching and badged icons go through LauncherApps.
 */
package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.UserHandle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(25)
public class ShortcutInfoWrapper implements LaunchItem {
	private ShortcutInfo shortcutInfo;

	public ShortcutInfoWrapper(ShortcutInfo shortcutInfo) {
		this.shortcutInfo = shortcutInfo;
	}

	@Override
	public UserHandle getUser() {
		return shortcutInfo.getUserHandle();
	}

	@Override
	public ComponentName getActivity() {
		return shortcutInfo.getActivity();
	}

	@Override
	public String getId() {
		return shortcutInfo.getId();
	}

	/**
	 * Returns null on any exception (including a missing "a" or "i"), on a null list, or when no
	 * id matches. Without "u", the query is made with a null user.
	 */
	protected static ShortcutInfoWrapper fromJson(Context context, JSONObject json) {
		try {
			ComponentName cn = ComponentName.unflattenFromString(json.getString("a"));
			UserHandle user;
			if(json.has("u")) {
				// Mirrors toJson: the stored int is written, the position is rewound, and the
				// parcel is read back as a UserHandle.
				Parcel p = Parcel.obtain();
				p.setDataPosition(0);
				p.writeInt(json.getInt("u"));
				p.setDataPosition(0);
				user = UserHandle.readFromParcel(p);
				p.recycle();
			} else
				user = null;
			List<ShortcutInfo> list = LauncherCompat.getInstance().queryShortcutInfos(context,
					cn, user, true);
			if(list != null) {
				String id = json.getString("i");
				for (ShortcutInfo info : list) {
					if (info.getId().equals(id))
						return new ShortcutInfoWrapper(info);
				}
			}
		} catch(Exception e) {}
		return null;
	}

	@Override
	public void startShortcut(Context context, View sourceBounds) {
		LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

		Rect bounds = null;
		// Bounds are the view's on-screen rectangle: a 100x80 view at (20, 300) gives Rect(20,
		// 300, 120, 380). A null view passes null bounds.
		if(sourceBounds != null) {
			int[] pos = new int[2];
			sourceBounds.getLocationOnScreen(pos);
			bounds = new Rect(pos[0], pos[1],
					pos[0] + sourceBounds.getWidth(), pos[1] + sourceBounds.getHeight());
		}
		try {
			launcherApps.startShortcut(shortcutInfo, bounds, null);
		} catch(Exception e) {
			// Any launch failure is shown to the user as a long toast with the exception message.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public CharSequence getShortLabel() {
		return shortcutInfo.getShortLabel();
	}

	@Override
	public Drawable getBadgedIcon(Context context, int density) {
		// Any failure while loading the icon yields null rather than an exception.
		try {
			LauncherApps launcherApps = LauncherCompat.getInstance().getLauncherApps(context);
			return launcherApps.getShortcutBadgedIconDrawable(shortcutInfo, density);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("a", shortcutInfo.getActivity().flattenToShortString());
			UserHandle user = shortcutInfo.getUserHandle();
			// Shortcuts of the current user leave out "u", so fromJson queries them with a null
			// user.
			if(!LauncherCompat.getInstance().isCurrentUser(user)) {
				Parcel p = Parcel.obtain();
				p.setDataPosition(0);
				UserHandle.writeToParcel(user, p);
				p.setDataPosition(0);
				// The first int of the parcelled handle is the value stored under "u".
				int userId = p.readInt();
				p.recycle();
				json.put("u", userId);
			}
			json.put("i", shortcutInfo.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
