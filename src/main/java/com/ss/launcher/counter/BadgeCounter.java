package com.ss.launcher.counter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

public class BadgeCounter {
    private HashMap<String, Integer> counts = new HashMap<>();
    private BroadcastReceiver badgeCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String cn = new ComponentName(intent.getStringExtra("badge_count_package_name"), intent.getStringExtra("badge_count_class_name")).flattenToShortString();
                int count = intent.getIntExtra("badge_count", 0);

                if (!counts.containsKey(cn) || counts.get(cn) != count) {
                    counts.put(cn, count);
                    if (listener != null)
                        listener.onCountChanged(context);
                }
            } catch (Exception e) {
            }
        }
    };
    private BroadcastReceiver pnameCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pn = intent.getStringExtra("PNAME");
            int count = intent.getIntExtra("COUNT", 0);

            if (!counts.containsKey(pn) || counts.get(pn) != count) {
                counts.put(pn, count);
                if (listener != null)
                    listener.onCountChanged(context);
            }
        }
    };
    private BroadcastReceiver classCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String cn = new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("class")).flattenToShortString();
                int count = intent.getIntExtra("count", 0);

                if (!counts.containsKey(cn) || counts.get(cn) != count) {
                    counts.put(cn, count);
                    if (listener != null)
                        listener.onCountChanged(context);
                }
            } catch (NullPointerException e) {
            }
        }
    };
    private BroadcastReceiver htcCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cn = intent.getStringExtra("com.htc.launcher.extra.COMPONENT");
            int count = intent.getIntExtra("com.htc.launcher.extra.COUNT", 0);

            if (!counts.containsKey(cn) || counts.get(cn) != count) {
                counts.put(cn, count);
                if (listener != null)
                    listener.onCountChanged(context);
            }
        }
    };
    private BroadcastReceiver sonyCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cn;
            int count;

            try {
                cn = new ComponentName(
                        intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME"),
                        intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME")
                ).flattenToShortString();

                count = 0;

                try {
                    count = Integer.parseInt(intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
                } catch (Exception ignore) {
                }
            } catch (NullPointerException e) {
                return;
            }

            if (!counts.containsKey(cn) || counts.get(cn) != count) {
                counts.put(cn, count);
                if (listener != null)
                    listener.onCountChanged(context);
            }
        }
    };
    private OnCountChangedListener listener;

    public BadgeCounter(Context context, OnCountChangedListener listener) {
        this.listener = listener;

        context.registerReceiver(badgeCountReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        context.registerReceiver(pnameCountReceiver, new IntentFilter("org.adw.launcher.counter.SEND"));
        context.registerReceiver(classCountReceiver, new IntentFilter("com.anddoes.launcher.COUNTER_CHANGED"));
        context.sendBroadcast(new Intent("com.anddoes.launcher.UPDATE_COUNTER"));
        context.registerReceiver(htcCountReceiver, new IntentFilter("com.htc.launcher.action.SET_NOTIFICATION"));
        context.registerReceiver(sonyCountReceiver, new IntentFilter("com.sonyericsson.home.action.UPDATE_BADGE"));
    }

    public int getCount(String packageName) {
        if (counts.containsKey(packageName))
            return counts.get(packageName);
        else {
            ComponentName cn = ComponentName.unflattenFromString(packageName);

            if (counts.containsKey(cn.getPackageName()))
                return counts.get(cn.getPackageName());
        }

        return -1;
    }

    public void unregister(Context context) {
        listener = null;

        context.unregisterReceiver(badgeCountReceiver);
        context.unregisterReceiver(pnameCountReceiver);
        context.unregisterReceiver(classCountReceiver);
        context.unregisterReceiver(htcCountReceiver);
        context.unregisterReceiver(sonyCountReceiver);
    }

    public interface OnCountChangedListener {
        void onCountChanged(Context context);
    }
}
