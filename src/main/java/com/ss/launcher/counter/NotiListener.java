package com.ss.launcher.counter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.display.TaskQueue;

import java.util.LinkedList;
import java.util.List;

@TargetApi(18)
public class NotiListener extends NotificationListenerService {
	private static final boolean isLollipop = Build.VERSION.SDK_INT >= 21;
	
	private static NotiListener instance;
	private static StatusBarNotification[] activeNotifications;
	private static LinkedList<CharSequence> smsPackages, dialerPackages;
	private static long lastUpdateTime, minUpdateInterval;
    private TaskQueue throttle = new TaskQueue();
    private StringBuffer digitBuffer;
    
    private TaskQueue.Task updateCallback = new TaskQueue.Task() {
    	private boolean changed;
    	
		@Override
		public void execute() {
			if (lastUpdateTime + minUpdateInterval <= System.currentTimeMillis()) {
				try {
					activeNotifications = getActiveNotifications();
				} catch (Exception e) {
					activeNotifications = null;
				}
				lastUpdateTime = System.currentTimeMillis();
				changed = true;
				needsRefresh = false;
			} else
				changed = false;
		}
		
		@Override
		public void run() {
			if (changed)
				sendBroadcast(new Intent("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS"));
		}
	};
	private boolean needsRefresh;
	private Handler handler = new Handler();

	static void refreshAppLists() {
		if (instance != null) {
			dialerPackages = instance.getDialerPackages();
			smsPackages = instance.getSmsPackages();
		} else
			smsPackages = dialerPackages = null;
	}

	static void dismissNotification(StatusBarNotification info) {
		if (instance != null) {
			if (Build.VERSION.SDK_INT < 21)
				instance.cancelNotification(info.getPackageName(), info.getTag(), info.getId());
			else
				instance.cancelNotification(info.getKey());
		}
	}
	
    private static int countSamePackageNotifications(StatusBarNotification sbn, StatusBarNotification[] notifications) {
    	int count = 0;
    	
    	for (StatusBarNotification osbn : notifications)
			if (isLollipop ? (TextUtils.equals(sbn.getPackageName(), osbn.getPackageName()) && TextUtils.equals(sbn.getGroupKey(), osbn.getGroupKey())) : TextUtils.equals(sbn.getPackageName(), osbn.getPackageName()))
				count++;
    	
    	return count;
    }

    private static boolean isSameUser(UserHandle user1, UserHandle user2) {
    	return user1 != null ? user1.equals(user2) : user2 == null;
    }

    private int getBadgeCount(StatusBarNotification sbn) {
		final Notification notification = sbn.getNotification();

        if (Build.VERSION.SDK_INT >= 23) 
        	return Math.max(1, notification.number);
        else {
        	boolean isViber = false;
        	
        	if (!sbn.getPackageName().equals("com.whatsapp")) {
        		isViber = sbn.getPackageName().equals("com.viber.voip");
        		
        		if (!isViber)
        			return Math.max(1, notification.number);
        	}
        	
        	if (notification.number >= 1)
        		return notification.number;
        	
        	// No number given: read the count from the text of the notification's layout
        	try {
        		RemoteViews view = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
        		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	ViewGroup layout = (ViewGroup) view.apply(getApplicationContext(), null);
        		String text = findBadgeText(layout);
        		
        		if (isViber)
        			return Integer.parseInt(text);
        		else {
        			int count = 1;
        			
        			if (digitBuffer == null)
        				digitBuffer = new StringBuffer();
        			else
        				digitBuffer.delete(0, digitBuffer.length());
        			
	        		// Take the largest number found in the text
	        		if (text != null) {
	                	for (int i = 0 ; i < text.length(); i++) {
	                		char c = text.charAt(i);
	                		
	                		if (Character.isDigit(c))
	                			digitBuffer.append(c);
	                		else if (digitBuffer.length() > 0) {
	                			int n = Integer.parseInt(digitBuffer.toString());
	                			
	                			count = Math.max(n, count);
	                			digitBuffer.delete(0, digitBuffer.length());
	                		}
	                	}
	        		}
	        		
	        		if (digitBuffer.length() > 0) {
	        			int n = Integer.parseInt(digitBuffer.toString());
	        			
	        			count = Math.max(n, count);
	        		}
	        		
	        		return count;
        		}
        	} catch (Exception e) {
        	}
            
            return Math.max(1, notification.number);
        }
	}

	static StatusBarNotification findNotification(CharSequence packageName, UserHandle user, boolean ignoreSilent) {
		StatusBarNotification result = null;
		
		if (instance != null)
			try {
				StatusBarNotification[] activeNotifications = NotiListener.activeNotifications;
				
				if (activeNotifications != null) {
					for (int i = 0; i < activeNotifications.length; i++) {
						StatusBarNotification sbn = activeNotifications[i];
						
						if (TextUtils.equals(sbn.getPackageName(), packageName)) {
							if (isLollipop && !isSameUser(sbn.getUser(), user))
								continue;
							
							if (ignoreSilent && shouldIgnore(sbn, activeNotifications))
								continue;
							
							if (result == null || sbn.getPostTime() > result.getPostTime())
								result = sbn;
						}
					}
					
					// Calls of the system dialer may be posted by the telecom service
					if (result == null && isDialerPackage(packageName))
						result = findNotification("com.android.server.telecom", user, ignoreSilent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		
		return result;
	}

	protected static int getNotificationCount(CharSequence packageName, UserHandle user) {
        int count = 0;
        
        if (instance != null) {
	        StatusBarNotification[] activeNotifications = NotiListener.activeNotifications;

	        if (activeNotifications != null) {
		        for (int i = 0; i < activeNotifications.length; i++) {
		            try {
		            	StatusBarNotification sbn = activeNotifications[i];
		            	
		                if (TextUtils.equals(sbn.getPackageName(), packageName)) {
		                	if (isLollipop && !isSameUser(sbn.getUser(), user))
		                		continue;
		                    
		                	if (!shouldIgnore(sbn, activeNotifications))
		                		count += instance.getBadgeCount(sbn);
		                }
		            } catch (Exception e) {
		            }
		        }
	        
		        // Calls of the system dialer may be posted by the telecom service
		        if (count == 0 && isDialerPackage(packageName))
		        	count = getNotificationCount("com.android.server.telecom", user);
	        }
        }
        
        return count;
    }

	static int collectNotifications(ComponentName cn, UserHandle user, List<StatusBarNotification> collection, boolean groupOnly, boolean nonOngoingOnly) {
		try {
			int count = 0;
			StatusBarNotification[] activeNotifications = NotiListener.activeNotifications;
			
			if (activeNotifications != null) {
				for (StatusBarNotification sbn : activeNotifications) {
					if (nonOngoingOnly && !sbn.isClearable())
						continue;
					
					if (groupOnly && isGroupSummary(sbn))
						if (countSamePackageNotifications(sbn, activeNotifications) > 1)
							continue;

					if (isLollipop && !isSameUser(sbn.getUser(), user))
						continue;
					
					if (sbn.getPackageName().equals(cn.getPackageName())) {
						if (collection != null)
							collection.add(sbn);
						
						count++;
					}
				}
			}

			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private LinkedList<CharSequence> getSmsPackages() {
        LinkedList<CharSequence> packages = new LinkedList<>();
        Intent i = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:000"));
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        
        if (packages.size() == 0)
	        for (ResolveInfo info : infos)
	            if (info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null) {
	            	String pkg = info.activityInfo.applicationInfo.packageName;
	            	
	            	if (!packages.contains(pkg))
	            		packages.add(pkg);
	            }
	
	    return packages;
	}
	
	private LinkedList<CharSequence> getDialerPackages() {
		LinkedList<CharSequence> packages = new LinkedList<>();
        Intent i = new Intent(Intent.ACTION_DIAL);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);

        if (packages.size() == 0)
	        for (ResolveInfo info : infos)
	            if (info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null) {
	            	if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
		            	String pkg = info.activityInfo.applicationInfo.packageName;
		            	
		            	if (!packages.contains(pkg))
		            		packages.add(pkg);
	            	}
	            }
	
	    return packages;
	}
	
	private String findBadgeText(ViewGroup layout) {
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			View child = layout.getChildAt(i);

			if (child instanceof TextView) {
				String text = ((TextView) child).getText().toString();

				if (!TextUtils.isEmpty(text))
					return text;
			} else if (child instanceof ViewGroup) {
				String text = findBadgeText((ViewGroup) child);
				
				if (text != null)
					return text;
			}
		}
		
		return null;
	}
	private static boolean isMediaSession(StatusBarNotification notification) {
		return Build.VERSION.SDK_INT >= 21 && notification.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION) != null;
	}
    
	public static boolean isConnected() {
    	return instance != null;
    }
    
    private static boolean isDialerPackage(CharSequence packageName) {
    	return dialerPackages != null && dialerPackages.contains(packageName);
    }
    
	public static boolean hasNotificationBadge(CharSequence packageName) {
		return Build.VERSION.SDK_INT >= 23	&&
				(
						isDialerPackage(packageName) ||
						isSmsPackage(packageName) ||
						TextUtils.equals("com.google.android.gm", packageName)
				)
		;
	}
	private static boolean isGroupSummary(StatusBarNotification sbn) {
		return Build.VERSION.SDK_INT >= 20 && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY;
	}
	
	private static boolean isAndroidSystem(StatusBarNotification sbn) {
		if ("android".equals(sbn.getPackageName()))
			return true;
		
		return false;
	}
	private static boolean isSmsPackage(CharSequence packageName) {
    	return smsPackages != null && smsPackages.contains(packageName);
    }
	
	static boolean openNotification(StatusBarNotification info) {
		if (instance != null)
			try {
				info.getNotification().contentIntent.send();
				
				if ((info.getNotification().flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL)
					dismissNotification(info);
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return false;
	}

	private static boolean shouldIgnore(StatusBarNotification notification, StatusBarNotification[] notifications) {
		return !notification.isClearable()	||
				isAndroidSystem(notification) ||
				(isGroupSummary(notification) && countSamePackageNotifications(notification, notifications) > 1) ||
				(Build.VERSION.SDK_INT < 23 && notification.getNotification().icon == 0)
				;
	}

	@Override
	public IBinder onBind(Intent intent) {
		instance = this;
		refreshAppLists();
		sendBroadcast(new Intent("com.ss.launcher.counter.ACTION_ON_BIND_UNBIND"));
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				needsRefresh = true;
				throttle.add(updateCallback);
			}
		}, 1000);
		
		Log.d("NotiListener", "onBind called!");
		return super.onBind(intent);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		if ((sbn.isClearable() || isMediaSession(sbn)) && !isAndroidSystem(sbn)) {
			needsRefresh = true;
			throttle.add(updateCallback);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if ((sbn.isClearable() || isMediaSession(sbn)) && !isAndroidSystem(sbn)) {
			needsRefresh = true;
			throttle.add(updateCallback);
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		needsRefresh = true;
		throttle.add(updateCallback);
		Log.d("NotiListener", "onRebind called!");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		throttle.remove(updateCallback);
		instance = null;
		refreshAppLists();
		activeNotifications = null;
		sendBroadcast(new Intent("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS"));
		sendBroadcast(new Intent("com.ss.launcher.counter.ACTION_ON_BIND_UNBIND"));
		Log.d("NotiListener", "onUnbind called!");
		return super.onUnbind(intent);
	}

}
