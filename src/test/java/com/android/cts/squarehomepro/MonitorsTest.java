package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The system monitor tile (RAM, storage, battery) and the battery tile, fed by the device's numbers. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "series"))) {
            w.write("[\"p1\"]");
        }
        new File(app.getFilesDir(), "layout").mkdirs();
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "layout/p1"))) {
            w.write("[{\"T\":8,\"O\":0,\"X\":0,\"W\":2,\"H\":2,\"r\":true,\"s\":true,\"b\":true,\"bp\":true},"
                    + "{\"T\":10,\"O\":2,\"X\":0,\"W\":2,\"H\":2}]");
        }
    }

    /** The sticky battery broadcast as the system sends it, level out of a scale of 50. */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 50)
                .putExtra("status", status).putExtra("present", true));
    }

    /** Lets the tiles' once-a-second refresh run. */
    private static void aSecondLater() {
        Settle.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static <T extends View> T tile(MainActivity activity, Class<T> type) {
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.getPageAt(0)).getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChildAt(i))) return type.cast(page.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int percent(View tile, int id) {
        return ReflectionHelpers.getField(tile.findViewById(id), "value");
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    private static int storageUsage(Context context) {
        long total = 0, free = 0;
        for (File dir : context.getExternalFilesDirs(null)) {
            total += dir.getTotalSpace();
            free += dir.getFreeSpace();
        }
        return 100 - (int) (free * 100 / total);
    }

    @Test
    public void tilesShowMemoryStorageAndBatteryAndFollowTheBattery() {
        AppSettings.setBoolean(app, "PurchaseManager.savedResult", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        aSecondLater();
        SystemMonitorTile monitor = tile(activity, SystemMonitorTile.class);
        BatterySaverTile saver = tile(activity, BatterySaverTile.class);
        assertEquals(75, percent(monitor, R.id.percentRAM));
        assertEquals(storageUsage(app), percent(monitor, R.id.percentStorage), 1);
        assertEquals(90, percent(monitor, R.id.percentBattery));
        assertEquals(app.getString(R.string.battery) + " 90%", text(monitor, R.id.textBattery));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.imageCharging).getVisibility());
        assertEquals("90", text(saver, R.id.textLevel));

        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        aSecondLater();
        assertEquals(app.getString(R.string.battery) + " 20%", text(monitor, R.id.textBattery));
        assertEquals(View.INVISIBLE, monitor.findViewById(R.id.imageCharging).getVisibility());
        assertEquals("20", text(saver, R.id.textLevel));
    }

    @Test
    public void unpaidTilesShowNoNumbers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.run();
        SystemMonitorTile monitor = tile(activity, SystemMonitorTile.class);
        assertEquals(0, percent(monitor, R.id.percentRAM));
        assertEquals(View.GONE, monitor.findViewById(R.id.textBattery).getVisibility());
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.imageLocked).getVisibility());
        assertEquals("50", text(tile(activity, BatterySaverTile.class), R.id.textLevel));
    }
}
