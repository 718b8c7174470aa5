package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.TestLauncherActivityInfo;
import android.os.Process;
import android.view.View;
import android.widget.GridView;

import com.ss.launcher.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the drawer tests: installs launcher activities, reads and drives the drawer. */
final class DrawerApps {
    private DrawerApps() {
    }

    /** Adds an installed app with one launcher activity, as the package manager and LauncherApps report it; returns its item key. */
    static String add(String pkg, String label, long installTime) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        info.activities = new ActivityInfo[]{activity};
        info.firstInstallTime = installTime;
        info.lastUpdateTime = installTime;
        shadowOf(context.getPackageManager()).installPackage(info);
        LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        shadowOf(la).addActivity(Process.myUserHandle(), new TestLauncherActivityInfo(context, activity, Process.myUserHandle()));
        return ComponentUtils.flattenKey(new ComponentName(pkg, activity.name), Process.myUserHandle());
    }

    /** Installs an app while the launcher runs and tells it, as the system does; waits until the model (which reloads on a worker) has it. */
    static ComponentName install(String pkg, String label) {
        String key = add(pkg, label, System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageAdded(pkg);
        Settle.until(() -> AppSettings2.getInstance(context).getItem(key) != null);
        return ComponentName.unflattenFromString(key);
    }

    static AppDrawerView drawer(MainActivity activity) {
        for (int i = 0; i < activity.getPageCount(); i++)
            if (activity.getPageAt(i) instanceof AppDrawerView) {
                activity.showPageAt(i, false);
                Settle.run();
                return (AppDrawerView) activity.getPageAt(i);
            }
        throw new AssertionError("no drawer page");
    }

    /** The labels of the items the drawer shows, in order (section headers as "[x]"). */
    static List<String> labels(AppDrawerView drawer) {
        List<String> out = new ArrayList<>();
        GridView grid = drawer.getGridView();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object o = grid.getAdapter().getItem(i);
            if (o instanceof AppInfo) out.add(((AppInfo) o).getDisplayLabel(drawer.getContext()).toString());
            else if (o != null) out.add("[" + o + "]");
        }
        return out;
    }

    static int position(AppDrawerView drawer, String label) {
        int p = labels(drawer).indexOf(label);
        if (p < 0) throw new AssertionError("no item " + label + " in " + labels(drawer));
        return p;
    }

    /** The cell of the item on screen. */
    static View cell(AppDrawerView drawer, String label) {
        GridView grid = drawer.getGridView();
        return grid.getChildAt(position(drawer, label) - grid.getFirstVisiblePosition());
    }

    static void tap(AppDrawerView drawer, String label) {
        int p = position(drawer, label);
        drawer.getGridView().performItemClick(cell(drawer, label), p, p);
        Settle.run();
    }

    /** Presses the item past the long-press time and lifts the finger: its tile menu opens. */
    static void press(AppDrawerView drawer, String label) {
        Touch.press(drawer.getActivity(), cell(drawer, label));
    }

    /** Ticks the items with these labels in the open item chooser, then its OK. */
    static void choose(String... labels) {
        GridView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        for (String label : labels) {
            View cell = (View) Home.find(chooser, label).getParent().getParent();
            int p = chooser.getPositionForView(cell);
            chooser.performItemClick(cell, p, p);
        }
        Home.confirm();
    }
}
