/*
 * Tracks battery level percent, charging status, temperature and presence from the system battery
 * broadcast, and runs a listener when level, status or temperature changes. Values stay at their
 * defaults (level 0, status 1) until register has run and a broadcast arrives. The icon getters
 * map the cached level to drawable buckets. unregister must be given a context with the same
 * application context that register used.
 */
package com.android.cts.squarehomepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BatteryMonitor {
    private int level = 0;
    private boolean present;
    private Runnable listener;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Presence is refreshed on each broadcast but does not by itself count as a change for
            // the listener.
            BatteryMonitor.this.present = intent.getBooleanExtra("present", true);
            boolean changed = false;
            int temperature = intent.getIntExtra("temperature", 0);
            if (temperature != BatteryMonitor.this.temperature) {
                BatteryMonitor.this.temperature = temperature;
                changed = true;
            }
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // The update is skipped when the extras are missing or scale is zero, which guards the
            // division. For example, level 45 of scale 50 gives 90, and 199 of 200 rounds down to
            // 99.
            if (level >= 0 && scale > 0) {
                level = (level * 100) / scale;
                if (level != BatteryMonitor.this.level) {
                    BatteryMonitor.this.level = level;
                    changed = true;
                }
            }
            // The level variable is reused here for the status extra, which defaults to 1 when
            // absent.
            level = intent.getIntExtra("status", 1);
            if (BatteryMonitor.this.status != level) {
                BatteryMonitor.this.status = level;
                changed = true;
            }
            // The listener runs at most once per broadcast, after all fields are updated, so it
            // reads a consistent state.
            if (changed && BatteryMonitor.this.listener != null) {
                BatteryMonitor.this.listener.run();
            }
        }
    };
    private int status = 1;
    private int temperature = 0;

    BatteryMonitor(Runnable listener) {
        this.listener = listener;
    }

    int getLevel() {
        return this.level;
    }

    int getIcon() {
        int icon;
        // Buckets by lower bound. For example, 75 picks the 60 icon, while 29 or the initial 0
        // picks the 20 icon; only exactly 100 shows full.
        int level = getLevel();
        if (level == 100) {
            icon = R.drawable.ic_battery_full;
        } else if (level >= 90) {
            icon = R.drawable.ic_battery_90;
        } else if (level >= 80) {
            icon = R.drawable.ic_battery_80;
        } else if (level >= 60) {
            icon = R.drawable.ic_battery_60;
        } else if (level >= 50) {
            icon = R.drawable.ic_battery_50;
        } else if (level >= 30) {
            icon = R.drawable.ic_battery_30;
        } else {
            icon = R.drawable.ic_battery_20;
        }
        return icon;
    }

    int getChargingIcon() {
        int icon;
        // Uses the same buckets as getIcon, only with the charging variants.
        int level = getLevel();
        if (level == 100) {
            icon = R.drawable.ic_battery_charging_full;
        } else if (level >= 90) {
            icon = R.drawable.ic_battery_charging_90;
        } else if (level >= 80) {
            icon = R.drawable.ic_battery_charging_80;
        } else if (level >= 60) {
            icon = R.drawable.ic_battery_charging_60;
        } else if (level >= 50) {
            icon = R.drawable.ic_battery_charging_50;
        } else if (level >= 30) {
            icon = R.drawable.ic_battery_charging_30;
        } else {
            icon = R.drawable.ic_battery_charging_20;
        }
        return icon;
    }

    int getStatus() {
        return this.status;
    }

    boolean isPresent() {
        return this.present;
    }

    void register(Context context) {
        // Registers through the application context, so the registration is not tied to the passed
        // component. The battery broadcast is sticky, so the current state arrives right after
        // registering.
        context.getApplicationContext().registerReceiver(this.receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    void unregister(Context context) {
        context.getApplicationContext().unregisterReceiver(this.receiver);
    }
}
