package com.ss.launcher.counter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Set;

/**
 * Keeps badge counts read from the "com.sec.badge" provider. Keys are short flattened component
 * names.
 */
public class BadgeCounter3 {
	private static final Uri BADGE_URI = Uri.parse("content://com.sec.badge/apps");
	private static HashMap<String, Integer> badgeCounts = new HashMap<>();
	private static boolean badgeSupported;
	private static ContentObserver badgeObserver;
	private static Context appContext;
	private static BadgeUpdater badgeUpdater = new BadgeUpdater();
	private static Thread updateThread;

	/**
	 * Returns -1 when the provider was never readable, the name is null, its prefix is not listed,
	 * or no count is stored.
	 */
	public static int getBadgeCount(String flattenCN) {

		// 지원목록관리
		String[] supportedList = new String[] {"com.android.email/", "com.samsung.android.email",
				"com.sds.mysinglesquare", "com.facebook.katana"};

		boolean foundInSupportedList = false;

		if (badgeSupported && flattenCN != null) {
			for (String packName : supportedList) {
				if (flattenCN.startsWith(packName)) {
					foundInSupportedList = true;
					break;
				}
			}
		}

		if (foundInSupportedList) {
			Integer count = badgeCounts.get(flattenCN);
			return count != null ? count : -1;
		} else return -1;
	}

	public static void registerObserver(Context context, Handler handler) {
		String manufacturer = Build.MANUFACTURER;
		// Only runs on devices whose manufacturer is "samsung", ignoring case.
		if (manufacturer == null || "samsung".compareToIgnoreCase(manufacturer) != 0) return;

		appContext = context;
		startUpdate(handler);

		badgeObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				startUpdate(handler);
			}
		};

		try {
			context.getContentResolver().registerContentObserver(BADGE_URI, true, badgeObserver);
		} catch (Exception e) {
			// On failure unregisterObserver does nothing, but the first query has already been
			// started.
			badgeObserver = null;
		}
	}

	public static void unregisterObserver() {
		if (badgeObserver != null) {
			appContext.getContentResolver().unregisterContentObserver(badgeObserver);
			badgeObserver = null;
		}
	}

	/**
	 * Each change starts a new thread. Only the most recently started thread clears updateThread
	 * and posts the update broadcast; older ones finish silently.
	 */
	private static void startUpdate(final Handler handler) {
		updateThread = new Thread() {
			@Override
			public void run() {
				badgeUpdater.queryBadges();
				if (updateThread == this) {// 백그라운드작업 다 끝나고
					updateThread = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (appContext != null) {
								Intent intent = new Intent("com.ss.launcher.counter.ACTION_ON_UPDATE_SEC_BADGE_COUNTS");
								appContext.sendBroadcast(intent);
							}
						}
					});
				}
			}
		};

		try {
			updateThread.start();
		} catch (NullPointerException e) {
		}
	}

	private static class BadgeUpdater {
		void queryBadges() {
			synchronized (this) {	// 먼저호출한 쪽이 끝나기를 기다려야한다.
				Set<String> keys = badgeCounts.keySet();
				// Known counts are reset to zero first, so apps missing from the query read 0
				// instead of a stale count. Replacing values does not change the key set during
				// iteration.
				for (String key : keys)	// 일단 모두 ZERO
					badgeCounts.put(key, 0);

				Cursor cursor;
				try {
					cursor = appContext.getContentResolver().query(BADGE_URI, null, null, null, null);
				} catch (Exception x) {
					// If the query fails, every count stays zeroed and badgeSupported is left as
					// it was.
					return;
				}
				if (cursor != null) {
					badgeSupported = true;

					try {
						if (!cursor.moveToFirst()) return;
						else cursor.moveToPosition(-1);

						while (cursor.moveToNext()) {
							// Columns 1, 2 and 3 are read as package name, class name and count.
							String packageName = cursor.getString(1);
							String clsName = cursor.getString(2);
							String flatCN = new ComponentName(packageName, clsName).flattenToShortString();
							int count = cursor.getInt(3);

							badgeCounts.put(flatCN, count);
						}
					} catch (Exception x) {
					} finally {
						cursor.close();
					}
				}
			}
		}
	}
}
