package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

/** Launch targets of a tile (the tap action of an analog clock tile, a paid feature): picked, saved with the tile, and launched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = LaunchTargetTest.ShortcutHost.class)
public class LaunchTargetTest {
    /** Test shadow: the system's shortcut host, holding the shortcuts the test adds. Robolectric answers only queries that ask for dynamic and pinned shortcuts, and starts none. */
    @Implements(LauncherApps.class)
    public static class ShortcutHost extends ShadowLauncherApps {
        @Implementation
        @Override
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
            int flags = ReflectionHelpers.getField(query, "mQueryFlags");
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            List<ShortcutInfo> out = super.getShortcuts(query, user);
            query.setQueryFlags(flags);
            return out;
        }

        @Implementation
        @Override
        protected void startShortcut(ShortcutInfo info, Rect bounds, Bundle options) {
            RuntimeEnvironment.getApplication().startActivity(info.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private AppSorter page;
    private View tile;
    private String mango;

    @Before
    public void setUp() throws Exception {
        mango = DrawerApps.add("com.example.mango", "Mango", 2000);
        // the clock tile runs its tap action only in the paid version: written as the purchase check stores its result
        AppSettings.setBoolean(context, "PurchaseManager.savedResult", true);
        File files = context.getFilesDir();
        java.nio.file.Files.write(new File(files, "series").toPath(), "[\"p1\",\"_appdrawer\"]".getBytes());
        new File(files, "layout").mkdirs();
        java.nio.file.Files.write(new File(files, "layout/p1").toPath(), "[{\"T\":9}]".getBytes());
        activity = DrawerApps.start();
        page = (AppSorter) ((ViewGroup) activity.getPageAt(0)).getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof AnalogClockTile) tile = page.getChildAt(i);
    }

    /** Tile menu, Options, Tap action, then the row of the target menu. */
    private void chooseTapAction(String row) {
        DrawerApps.longPress(activity, DrawerApps.center(tile));
        DrawerApps.touch(activity, MotionEvent.ACTION_UP, DrawerApps.center(tile));
        DrawerApps.menuButton(R.id.btnOptions);
        DrawerApps.pick("Tap action");
        DrawerApps.pick(row);
    }

    private JSONObject savedTarget() throws Exception {
        page.runUpdate();
        return new JSONObject(AppSorter.loadLayout(context, "p1").getJSONObject(0).getString("t"));
    }

    /** Back closes the tile menu, then a tap on the tile. */
    private Intent tapTile() {
        activity.onBackPressed();
        Settle.run();
        DrawerApps.tapOn(activity, tile);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void answer(Activity host, Intent data) {
        Intent request = shadowOf(host).getNextStartedActivity();
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, data);
        Settle.run();
    }

    @Test
    public void applicationTarget() throws Exception {
        chooseTapAction("Application");
        answer(activity, new Intent().setComponent(new ComponentName("com.example.mango", "com.example.mango.Main")));
        JSONObject saved = savedTarget();
        assertEquals(0, saved.getInt("T"));
        assertEquals(mango, saved.getString("c"));
        assertEquals("com.example.mango.Main", tapTile().getComponent().getClassName());
    }

    /** An app with shortcuts offers them when picked; the chosen one is saved as a pinned-shortcut target and started. */
    @Test
    public void pinnedShortcutTarget() throws Exception {
        ShortcutInfo compose = new ShortcutInfo.Builder(context.createPackageContext("com.example.mango", 0), "compose").setShortLabel("Compose")
                .setActivity(new ComponentName("com.example.mango", "com.example.mango.Main"))
                .setIntent(new Intent("com.example.COMPOSE")).build();
        shadowOf(context.getSystemService(LauncherApps.class)).addDynamicShortcut(compose);
        chooseTapAction("Application");
        answer(activity, new Intent().setComponent(new ComponentName("com.example.mango", "com.example.mango.Main")));
        DrawerApps.pick("Compose");
        JSONObject saved = savedTarget();
        assertEquals(3, saved.getInt("T"));
        assertEquals("compose", saved.getJSONObject("s").getString("i"));
        assertEquals("com.example.COMPOSE", tapTile().getAction());
    }

    /** A legacy shortcut from the shortcut picker is saved with its intent and label and started on a tap. */
    @Test
    public void shortcutTarget() throws Exception {
        chooseTapAction("Shortcut");
        answer(activity, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.DIAL"))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Dial"));
        JSONObject saved = savedTarget();
        assertEquals(2, saved.getInt("T"));
        assertEquals("Dial", saved.getString("l"));
        assertEquals("com.example.DIAL", tapTile().getAction());
    }

    /** A launcher action is saved by its number and run on a tap: "Applications" shows the drawer page. */
    @Test
    public void launcherActionTarget() throws Exception {
        chooseTapAction("Launcher action");
        DrawerApps.pick("Applications");
        JSONObject saved = savedTarget();
        assertEquals(1, saved.getInt("T"));
        assertEquals(6, saved.getInt("i"));
        tapTile();
        assertEquals(1, activity.getVisiblePageStart());
    }

    /** Each of the 15 rows of the launcher action menu gives the action that bears its label. */
    @Test
    public void launcherActionMenuRowsMatchActions() {
        String[] rows = context.getResources().getStringArray(R.array.menu_launcher_action_entries);
        assertEquals(15, rows.length);
        final int[] picked = new int[1];
        for (String row : rows) {
            LauncherActionItem.showLauncherActionMenu(activity, action -> picked[0] = action);
            Settle.run();
            DrawerApps.pick(row);
            assertEquals(row, LauncherActionItem.create(picked[0]).getLabel(context).toString());
        }
    }
}
