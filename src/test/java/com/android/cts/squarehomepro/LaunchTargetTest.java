package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch targets of a tile (the tap action of an analog clock tile, a paid feature): picked, saved with the tile, and launched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = LauncherAppsShadow.class)
public class LaunchTargetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private AppSorter page;
    private AnalogClockTile tile;
    private String mango;

    @Before
    public void setUp() throws Exception {
        mango = DrawerApps.add("com.example.mango", "Mango", 2000);
        // the clock tile runs its tap action only in the paid version
        Home.setPaid(context);
        Home.write(new File(context.getFilesDir(), "series"), "[\"p1\",\"_appdrawer\"]");
        Home.write(new File(context.getFilesDir(), "layout/p1"), "[{\"T\":9}]");
        activity = Home.start();
        page = Home.page(activity);
        tile = Home.tile(activity, AnalogClockTile.class);
    }

    /** Tile menu, Options, Tap action, then the row of the target menu. */
    private void chooseTapAction(String row) {
        Touch.press(activity, tile);
        Home.menuButton(R.id.btnOptions);
        Home.pick("Tap action");
        Home.pick(row);
    }

    private JSONObject savedTarget() throws Exception {
        page.runUpdate();
        return new JSONObject(AppSorter.loadLayout(context, "p1").getJSONObject(0).getString("t"));
    }

    /** Back closes the tile menu, then a tap on the tile. */
    private Intent tapTile() {
        activity.onBackPressed();
        Settle.run();
        Touch.tapOn(activity, tile);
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
        Home.pick("Compose");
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
        Home.pick("Applications");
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
            Home.pick(row);
            assertEquals(row, LauncherActionItem.create(picked[0]).getLabel(context).toString());
        }
    }
}
