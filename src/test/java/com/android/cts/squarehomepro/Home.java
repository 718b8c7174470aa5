package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.PopupIds;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test helper for the tile tests: starts the home, finds its first tile page, drives list popups. */
final class Home {
    private Home() {
    }

    /** Starts the home afresh; the singletons of an earlier test, bound to its context, are dropped. */
    static MainActivity start() {
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        ReflectionHelpers.setStaticField(ListPopup.class, "overlayView", null);
        ReflectionHelpers.setStaticField(MenuLayout.class, "instance", null);
        // A device reports its memory: 4 GB, a quarter free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.run();
        return activity;
    }

    /** The first tile page of the home. */
    static AppSorter page(MainActivity activity) {
        return (AppSorter) ((ViewGroup) activity.getPageAt(0)).getChildAt(0);
    }

    /** The tiles on the page, the add tile left out. */
    static List<BaseTile> tiles(AppSorter page) {
        List<BaseTile> out = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof BaseTile && child != page.grid) out.add((BaseTile) child);
        }
        return out;
    }

    /** The view and every view below it. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The list of the open ListPopup, or null when none is open. */
    static ListView popup() {
        View overlay = ReflectionHelpers.getStaticField(ListPopup.class, "overlayView");
        return overlay == null ? null : (ListView) overlay.findViewById(PopupIds.list);
    }

    /** Taps the row of the open ListPopup whose label is the given text. */
    static void pick(String label) {
        ListView list = popup();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Settle.run();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the add tile of the page and picks the row of the add menu. */
    static void add(AppSorter page, String row) {
        page.grid.performClick();
        Settle.run();
        pick(row);
    }

    /** A paid install, written as the purchase check stores its result. */
    static void setPaid(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PurchaseManager.savedResult", true).commit();
    }

    /** Installs a launcher activity and tells the launcher, as the system does. */
    static ComponentName installApp(Context context, String pkg, String label) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(info,
                new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle());
        Constructor<LauncherActivityInfo> ctor = LauncherActivityInfo.class.getDeclaredConstructor(Context.class,
                LauncherActivityInfoInternal.class);
        ctor.setAccessible(true);
        LauncherApps apps = context.getSystemService(LauncherApps.class);
        shadowOf(apps).addActivity(Process.myUserHandle(), ctor.newInstance(context, internal));
        shadowOf(apps).notifyPackageAdded(pkg);
        // The launcher reloads its app list on a worker thread.
        for (int i = 0; i < 50 && AppSettings2.getInstance(context).getItem(cn.flattenToShortString()) == null; i++) {
            Settle.run();
        }
        return cn;
    }
}
