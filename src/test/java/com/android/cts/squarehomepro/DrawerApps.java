package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.TestLauncherActivityInfo;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.PopupIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test helper for the drawer tests: installs launcher activities, starts the home, reads and drives the drawer. */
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

    /** Starts the home as the process does: the Application's model first, then the activity. Singletons of an earlier test are dropped. */
    static MainActivity start() {
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(Folder.class, "cache").clear();
        ReflectionHelpers.setStaticField(ListPopup.class, "overlayView", null);
        ReflectionHelpers.setStaticField(MenuLayout.class, "instance", null);
        AppSettings2.getInstance(RuntimeEnvironment.getApplication());
        // a touch screen: windows are in touch mode, as after the first touch on a device
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.run();
        return activity;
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
        int[] xy = center(cell(drawer, label));
        longPress(drawer.getActivity(), xy);
        touch(drawer.getActivity(), MotionEvent.ACTION_UP, xy);
    }

    static int[] center(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new int[]{xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2};
    }

    /** A touch event given to the activity at a point of the screen. */
    static void touch(Activity activity, int action, int[] xy) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        Settle.run();
    }

    /** A touch held down past the long-press time. */
    static void longPress(Activity activity, int[] xy) {
        touch(activity, MotionEvent.ACTION_DOWN, xy);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        Settle.run();
    }

    /** Taps a button of the open tile menu. */
    static void menuButton(int id) {
        MenuLayout.getInstance().findViewById(id).performClick();
        Settle.run();
    }

    /** Taps the positive button of the latest dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
    }

    /** Taps the row of the open list popup that has this label. */
    static void pick(String label) {
        View overlay = ReflectionHelpers.getStaticField(ListPopup.class, "overlayView");
        ListView list = overlay.findViewById(PopupIds.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Settle.run();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The view in the tree that shows this text or is tagged with it, or null. */
    static View find(View root, String text) {
        if (text.equals(root.getTag()) || root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** A tap (down and up) on the middle of the view, through the activity. */
    static void tapOn(Activity activity, View view) {
        int[] xy = center(view);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        Settle.run();
    }
}
