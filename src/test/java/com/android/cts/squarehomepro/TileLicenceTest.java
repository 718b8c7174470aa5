/*
 * Checks the licence gate on each kind listed in GATED. While unpaid, every such tile shows its
 * lock image, and a tap opens the purchase dialog without starting an activity. Once paid, the
 * lock is not visible and a tap opens no dialog. homeWithGatedTiles puts one tile of each kind on
 * the first page. tapAsksForPurchase taps a tile, runs pending fragment transactions, and
 * dismisses any dialog so the next tile starts clean.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence gates of tiles: the lock overlay and the purchase dialog while unpaid, open once paid. */
@RunWith(RobolectricTestRunner.class)
public class TileLicenceTest {
    /**
     * Each class must have a public constructor taking a Context, which the reflection below
     * calls.
     */
    private static final Class<?>[] GATED = {BatterySaverTile.class, MemoryItem.class, BackupItem.class,
            SdCardItem.class, AnalogClockTile.class, SystemMonitorTile.class, FlashlightTile.class, CompassTile.class,
            TileEventCalendar.class};

    private static MainActivity homeWithGatedTiles(boolean paid) throws Exception {
        MainActivity activity = Home.start();
        if (paid) Home.setPaid(activity);
        AppSorter page = Home.page(activity);
        // Reflection builds one tile of each kind in GATED order, each constructed with the
        // activity.
        for (Class<?> kind : GATED) page.addTile((BaseTile) kind.getConstructor(android.content.Context.class).newInstance(activity));
        Settle.run();
        return activity;
    }

    /** Taps the tile; true when the purchase dialog came up (it is closed again). */
    private static boolean tapAsksForPurchase(MainActivity activity, BaseTile tile) {
        tile.performClick();
        Settle.run();
        // Fragment commits are queued, so they are run here to make the dialog findable by its
        // tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PurchaseDlgFragment");
        if (dialog == null) return false;
        // Dismissed and flushed, so this tile's dialog is not found when the next tile is tapped.
        dialog.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        return true;
    }

    @Test
    public void unpaidGatedTilesShowTheLockAndAskForPurchase() throws Exception {
        MainActivity activity = homeWithGatedTiles(false);
        for (BaseTile tile : Home.tiles(Home.page(activity))) {
            String kind = tile.getClass().getSimpleName();
            assertEquals(kind, View.VISIBLE, tile.findViewById(R.id.imageLocked).getVisibility());
            shadowOf(activity).clearNextStartedActivities();
            assertTrue(kind, tapAsksForPurchase(activity, tile));
            // While unpaid, the dialog comes up and no activity starts.
            assertNull(kind, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void paidGatedTilesOpen() throws Exception {
        MainActivity activity = homeWithGatedTiles(true);
        for (BaseTile tile : Home.tiles(Home.page(activity))) {
            String kind = tile.getClass().getSimpleName();
            assertNotEquals(kind, View.VISIBLE, tile.findViewById(R.id.imageLocked).getVisibility());
            shadowOf(activity).clearNextStartedActivities();
            assertFalse(kind, tapAsksForPurchase(activity, tile));
            // A gauge opens the settings of what it shows.
            if (tile instanceof CircleWidgetTile) assertNotNull(kind, shadowOf(activity).getNextStartedActivity());
            // The memory tile's level text must read 75 once paid.
            if (tile instanceof MemoryItem) assertEquals("75", ((TextView) tile.findViewById(R.id.textLevel)).getText().toString());
        }
    }
}
