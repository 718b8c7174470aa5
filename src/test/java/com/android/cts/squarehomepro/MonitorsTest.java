/*
 * Builds a page with a system monitor tile and a battery tile from a written series and layout,
 * sends sticky battery broadcasts, and reads back what the tiles display. setUp() writes the files
 * and a first battery state before any activity starts, so the tiles find them when the page
 * loads. Each test then starts the activity itself, paid or not, and lets the tiles' once-a-second
 * refresh run before reading the numbers. percent() reads the private value field of a percentage
 * view by reflection; text() reads a TextView's shown text.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The system monitor tile (RAM, storage, battery) and the battery tile, fed by the device's numbers. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A page of a system monitor and a battery tile; the battery charging at 90 %. The device (Home.start) has 4 GB, 1 GB free. */
    @Before
    public void setUp() throws Exception {
        // A level of 45 on a scale of 50 is the 90 % that the paid test expects.
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        Home.write(new File(app.getFilesDir(), "series"), "[\"p1\"]");
        // Two 2x2 tiles, which the tests find as SystemMonitorTile and BatterySaverTile; the first
        // also carries the r, s, b and bp flags.
        Home.write(new File(app.getFilesDir(), "layout/p1"), "[{\"T\":8,\"O\":0,\"X\":0,\"W\":2,\"H\":2,\"r\":true,\"s\":true,\"b\":true,\"bp\":true},"
                + "{\"T\":10,\"O\":2,\"X\":0,\"W\":2,\"H\":2}]");
    }

    /** The sticky battery broadcast as the system sends it, level out of a scale of 50. */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 50)
                .putExtra("status", status).putExtra("present", true));
    }

    /** Lets the tiles' once-a-second refresh run. */
    private static void aSecondLater() {
        Settle.run();
        // Idles for 1100 ms, a little more than a second, so that one refresh tick has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static int percent(View tile, int id) {
        return ReflectionHelpers.getField(tile.findViewById(id), "value");
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    /**
     * Works out the expected storage use over every external files directory. For example, 100 GB
     * total and 25 GB free give 100 - 25 = 75. The integer division drops fractions, so the
     * assertion allows a difference of 1.
     */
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
        Home.setPaid(app);
        MainActivity activity = Home.start();
        aSecondLater();
        SystemMonitorTile monitor = Home.tile(activity, SystemMonitorTile.class);
        BatterySaverTile saver = Home.tile(activity, BatterySaverTile.class);
        assertEquals(75, percent(monitor, R.id.percentRAM));
        assertEquals(storageUsage(app), percent(monitor, R.id.percentStorage), 1);
        assertEquals(90, percent(monitor, R.id.percentBattery));
        assertEquals(app.getString(R.string.battery) + " 90%", text(monitor, R.id.textBattery));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.imageCharging).getVisibility());
        assertEquals("90", text(saver, R.id.textLevel));

        // A level of 10 out of 50 is 20 %. Discharging must hide the charging image as INVISIBLE,
        // not GONE.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        aSecondLater();
        assertEquals(app.getString(R.string.battery) + " 20%", text(monitor, R.id.textBattery));
        assertEquals(View.INVISIBLE, monitor.findViewById(R.id.imageCharging).getVisibility());
        assertEquals("20", text(saver, R.id.textLevel));
    }

    @Test
    public void unpaidTilesShowNoNumbers() {
        MainActivity activity = Home.start();
        SystemMonitorTile monitor = Home.tile(activity, SystemMonitorTile.class);
        // Unpaid, the RAM percentage stays 0, the battery text is gone and the lock image shows.
        // The battery tile shows 50, not the 90 that the paid test reads.
        assertEquals(0, percent(monitor, R.id.percentRAM));
        assertEquals(View.GONE, monitor.findViewById(R.id.textBattery).getVisibility());
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.imageLocked).getVisibility());
        assertEquals("50", text(Home.tile(activity, BatterySaverTile.class), R.id.textLevel));
    }
}
