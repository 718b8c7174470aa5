package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.PopupIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts the home and other activities, finds tile pages and tiles, drives popups, menus and dialogs. */
public final class Home {
    private Home() {
    }

    /**
     * Starts the process and the home, as after a boot: the Application makes the model from the
     * apps and settings there are now. The device has a touch screen and 4 GB, a quarter free.
     */
    static ActivityController<MainActivity> launch() {
        TestApplication.start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // windows are in touch mode, as after the first touch on a device
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        return launch(MainActivity.class, null);
    }

    static MainActivity start() {
        return launch().get();
    }

    /** Starts an activity with the intent the program sends, in the process of the test (started first if it is not yet). */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        TestApplication.startOnce();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Settle.run();
        return controller;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /** The first tile page of the home. */
    static AppSorter page(MainActivity activity) {
        for (int i = 0; i < activity.getPageCount(); i++) {
            View page = activity.getPageAt(i);
            if (page instanceof ListHolder) return (AppSorter) ((ViewGroup) page).getChildAt(0);
        }
        throw new AssertionError("no tile page");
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

    /** The first tile of this kind on the first tile page. */
    static <T extends BaseTile> T tile(MainActivity activity, Class<T> type) {
        for (BaseTile tile : tiles(page(activity))) if (type.isInstance(tile)) return type.cast(tile);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first view of the tree, the root included, that is of this type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** The first view of the tree that shows this text or is tagged with it, or null. */
    static View find(View root, String text) {
        for (View v : views(root)) {
            if (text.equals(v.getTag()) || v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The window opened last over the activity (a popup menu or panel). */
    static View topWindow(Activity activity) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return windows.get(windows.size() - 1);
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

    /** Taps a button of the open tile menu. */
    static void menuButton(int id) {
        MenuLayout.getInstance().findViewById(id).performClick();
        Settle.run();
    }

    /** Taps the row at this position of a list or grid. */
    public static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        Settle.run();
    }

    /** Taps the positive button of the latest dialog. */
    public static void confirm() {
        confirm(0, null);
    }

    /** Types into the field of the latest dialog and taps its positive button. */
    public static void confirm(int editId, String typed) {
        answer(ShadowDialog.getLatestDialog(), editId, typed, AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the dialog's field (when editId is not 0) and presses one of its buttons. */
    public static void answer(Dialog d, int editId, String typed, int button) {
        if (editId != 0) ((EditText) d.findViewById(editId)).setText(typed);
        ((AlertDialog) d).getButton(button).performClick();
        Settle.run();
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A paid install, written as the purchase check stores its result. */
    public static void setPaid(Context context) {
        AppSettings.setBoolean(context, "PurchaseManager.savedResult", true);
    }

    /** Makes the device define the permission, as every device defines the platform ones. */
    static void definePermission(String name) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
