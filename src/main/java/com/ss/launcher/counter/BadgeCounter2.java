package com.ss.launcher.counter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One front for the counters: notifications (NotiListener), badge broadcasts (BadgeCounter), the
 * Samsung badge provider (BadgeCounter3) and the unread Gmail conversations. An instance starts
 * all of them and calls its listener, on the main thread, whenever a count may have changed.
 */
public class BadgeCounter2 {
	private static final String GMAIL_PACKAGE = "com.google.android.gm";
	private static final String GMAIL_INBOX = "^i";

	private final Context appContext;
	private final BadgeCounter.OnCountChangedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BadgeCounter badgeCounter;
	private volatile int gmailCount;

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS".equals(intent.getAction()))
				refreshGmailCount();
			listener.onCountChanged(context);
		}
	};

	private final Runnable notifyChanged = new Runnable() {
		@Override
		public void run() {
			listener.onCountChanged(appContext);
		}
	};

	public BadgeCounter2(Context context, BadgeCounter.OnCountChangedListener listener) {
		this.appContext = context.getApplicationContext();
		this.listener = listener;
		badgeCounter = new BadgeCounter(appContext, listener);
		BadgeCounter3.registerObserver(appContext, handler);

		IntentFilter filter = new IntentFilter("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS");
		filter.addAction("com.ss.launcher.counter.ACTION_ON_BIND_UNBIND");
		filter.addAction("com.ss.launcher.counter.ACTION_ON_UPDATE_SEC_BADGE_COUNTS");
		if (Build.VERSION.SDK_INT >= 33)
			appContext.registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			appContext.registerReceiver(updateReceiver, filter);

		try {
			appContext.getContentResolver().registerContentObserver(Uri.parse("content://" + GMAIL_PACKAGE), true,
					new ContentObserver(handler) {
						@Override
						public void onChange(boolean selfChange) {
							refreshGmailCount();
						}
					});
		} catch (Exception e) {
			// no Gmail provider on this device
		}
		refreshGmailCount();
	}

	/**
	 * Reads the unread conversations of every Gmail inbox again, in the background; the listener
	 * is called when the sum changed. Needs the accounts and Gmail's provider permission, and
	 * reads 0 without them.
	 */
	public void refreshGmailCount() {
		new Thread() {
			@Override
			public void run() {
				int count = queryGmailCount();
				if (count != gmailCount) {
					gmailCount = count;
					handler.post(notifyChanged);
				}
			}
		}.start();
	}

	private int queryGmailCount() {
		int total = 0;
		Account[] accounts;
		try {
			accounts = AccountManager.get(appContext).getAccountsByType("com.google");
		} catch (Exception e) {
			return 0;
		}
		for (Account account : accounts) {
			Uri labels = Uri.parse("content://" + GMAIL_PACKAGE + "/" + Uri.encode(account.name) + "/labels");
			try (Cursor cursor = appContext.getContentResolver().query(labels,
					new String[] { "canonicalName", "numUnreadConversations" }, null, null, null)) {
				while (cursor != null && cursor.moveToNext()) {
					if (GMAIL_INBOX.equals(cursor.getString(0))) {
						total += cursor.getInt(1);
						break;
					}
				}
			} catch (Exception e) {
				// no permission or no provider
			}
		}
		return total;
	}

	/**
	 * Unread Gmail conversations in all inboxes.
	 */
	public int getCount() {
		return gmailCount;
	}

	/**
	 * Whether the key (ComponentUtils.flattenKey) names Gmail's conversation list, the activity
	 * that shows getCount().
	 */
	public boolean isGmailConversationActivity(String key) {
		if (key == null)
			return false;
		int sep = key.indexOf('#');
		ComponentName cn = ComponentName.unflattenFromString(sep < 0 ? key : key.substring(0, sep));
		return cn != null && GMAIL_PACKAGE.equals(cn.getPackageName()) && cn.getClassName().contains("ConversationListActivity");
	}

	/**
	 * The count that the app itself published, by badge broadcast or the Samsung badge provider;
	 * 0 when it published none.
	 */
	public int getBadgeCount(ComponentName cn) {
		String key = cn.flattenToShortString();
		return Math.max(0, Math.max(badgeCounter.getCount(key), BadgeCounter3.getBadgeCount(key)));
	}

	public int getNotificationCount(ComponentName cn, UserHandle user) {
		return NotiListener.getNotificationCount(cn.getPackageName(), user);
	}

	/**
	 * The newest notification of the package for the user; with ignoreSilent, ongoing, system and
	 * group-summary ones are skipped.
	 */
	public static StatusBarNotification findNotification(String packageName, UserHandle user, boolean ignoreSilent) {
		return NotiListener.findNotification(packageName, user, ignoreSilent);
	}

	public static int fetchNotifications(ComponentName cn, UserHandle user, List<StatusBarNotification> notifications,
			boolean groupOnly, boolean nonOngoingOnly) {
		return NotiListener.collectNotifications(cn, user, notifications, groupOnly, nonOngoingOnly);
	}

	public static void cancelNotification(StatusBarNotification notification) {
		NotiListener.dismissNotification(notification);
	}

	/**
	 * Dismisses every clearable notification of the app.
	 */
	public static void cancelAllNotifications(ComponentName cn, UserHandle user) {
		List<StatusBarNotification> notifications = new ArrayList<>();
		fetchNotifications(cn, user, notifications, false, true);
		for (StatusBarNotification sbn : notifications)
			cancelNotification(sbn);
	}

	public static boolean hasContentIntent(StatusBarNotification notification) {
		if (notification == null)
			return false;
		Notification n = notification.getNotification();
		return n != null && n.contentIntent != null;
	}

	/**
	 * Sends the notification's content intent, as a tap on it in the shade does. False when
	 * NotiListener is not connected or sending failed.
	 */
	public static boolean isMatchingNotification(StatusBarNotification notification) {
		return NotiListener.openNotification(notification);
	}

	/**
	 * The lookup key of the contact with this phone number, or null.
	 */
	public static String getLookupKey(Context context, String number) {
		if (TextUtils.isEmpty(number))
			return null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY },
				null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			// no contacts permission
		}
		return null;
	}
}
