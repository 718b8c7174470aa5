/*
 * Exercises AppSettings under Robolectric against the app's own preferences. It covers settings
 * exported to JSON and imported back, the defaults and legacy conversions written on a home start,
 * pro-only booleans that read as their default until paid, and the prompt shown when tablet mode
 * or orientation changed. Each test writes the shared SharedPreferences with commit() so the
 * values are stored before the code under test reads them. The dialog tests go through
 * startAfterChange, which seeds the stored state, starts the home and checks the dialog message
 * before a button is clicked.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** AppSettings: export and import, first-run defaults, the pro-only gate and the tablet-mode prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same preferences object the code under test reads and writes, so every assertion sees what
     * AppSettings stored.
     */
    private final SharedPreferences prefs = AppSettings.getPrefs(context);

    @Test
    public void exportedSettingsImportBack() throws Exception {
        // One value of each stored type (long, float, boolean, and a string holding JSON), so the
        // round trip is checked per type.
        prefs.edit().putLong("frt", 1000L).putFloat("tileSize", 80f).putBoolean("hideStatus", true)
                .putString("keyBack", "{\"x\":1}").commit();
        JSONObject exported = AppSettings.exportSettings(context);
        // The package name is written under "pkg" so that import can refuse settings from another
        // app.
        assertEquals(context.getPackageName(), exported.getString("pkg"));

        // Before the import: a differing tileSize to be overwritten, an unknown key "stale" to be
        // left alone, and a known key "d1" that the export lacks and that must be removed.
        prefs.edit().clear().putFloat("tileSize", 120f).putString("stale", "kept").putString("d1", "{}").commit();
        assertTrue(AppSettings.importSettings(context, exported));
        assertEquals(1000L, prefs.getLong("frt", 0));
        assertEquals(80f, prefs.getFloat("tileSize", 0), 0f);
        assertTrue(prefs.getBoolean("hideStatus", false));
        assertEquals("{\"x\":1}", prefs.getString("keyBack", null));
        // Besides copying values, import marks the setup wizard as already shown.
        assertTrue(prefs.getBoolean("wizardShown", false));
        // A known key that the file leaves out is removed; keys it does not know stay.
        assertFalse(prefs.contains("d1"));
        assertEquals("kept", prefs.getString("stale", null));
    }

    @Test
    public void importRejectsForeignPackageAndNeedsFirstRunTime() throws Exception {
        JSONObject exported = AppSettings.exportSettings(context);
        // A foreign "pkg" makes import throw ImportException rather than return false.
        exported.put("pkg", "org.example.other");
        try {
            AppSettings.importSettings(context, exported);
            fail("foreign settings imported");
        } catch (AppSettings.ImportException expected) {
        }

        exported.put("pkg", context.getPackageName());
        // Without "frt" the import returns false and writes nothing, so the 55.0 tileSize is not
        // stored.
        exported.remove("frt");
        exported.put("tileSize", 55.0);
        assertFalse(AppSettings.importSettings(context, exported));
        assertFalse(prefs.contains("tileSize"));

        // A first-run time in the future is taken as 0.
        exported.put("frt", System.currentTimeMillis() + 86400000L);
        // Here the "frt" value lies one day (86400000 ms) after now, and import stores 0 instead.
        assertTrue(AppSettings.importSettings(context, exported));
        assertEquals(0L, prefs.getLong("frt", -1));
        // The JSON double 55.0 is stored as the float 55.
        assertEquals(55f, prefs.getFloat("tileSize", 0), 0f);
    }

    @Test
    public void firstStartSeedsDefaultsOnce() throws Exception {
        // On the first start "frt", the device model and the default values are written.
        Home.start();
        assertTrue(prefs.contains("frt"));
        assertEquals(Build.MODEL, prefs.getString("model", null));
        // The default keyMenu is the JSON of LauncherActionItem 3.
        assertEquals(LauncherActionItem.create(3).toJson().toString(), prefs.getString("keyMenu", null));
        // A phone held upright gets sensor portrait (7).
        assertEquals("7", prefs.getString("orientation", null));
        assertTrue(prefs.contains("tabletModePaddingP"));

        // A later start keeps what the user set, and converts the legacy orientation 1 to 7.
        prefs.edit().putString("keyMenu", "{}").putString("orientation", "1").commit();
        // Stored "model" now matches, so this start converts but does not seed again.
        Home.start();
        assertEquals("{}", prefs.getString("keyMenu", null));
        assertEquals("7", prefs.getString("orientation", null));
    }

    @Test
    public void legacyTabletPaddingMovesToBothOrientations() throws Exception {
        // A stored model equal to the device's makes this a later start, so only the padding
        // conversion applies.
        prefs.edit().putString("model", Build.MODEL).putBoolean("tabletMode", true)
                .putString("tabletModePadding", "[10,20,12,30]").commit();
        Home.start();
        // The old four-value padding is copied to both the P and L keys; index 0 is checked in
        // portrait and index 2 in landscape, each within 0.5.
        assertEquals(10f, (float) new org.json.JSONArray(prefs.getString("tabletModePaddingP", "[]")).optDouble(0), 0.5f);
        assertEquals(12f, (float) new org.json.JSONArray(prefs.getString("tabletModePaddingL", "[]")).optDouble(2), 0.5f);
    }

    @Test
    public void proOnlySettingsReadAsDefaultUntilPaid() {
        // All three are stored true while unpaid; only hideScrollBar is gated.
        prefs.edit().putBoolean("tabletMode", true).putBoolean("hideScrollBar", true).putBoolean("hideStatus", true).commit();
        MainActivity activity = Home.start();
        // The pager is the first child of the series frame.
        PagedScrollView pager = (PagedScrollView) ((android.view.ViewGroup) activity.getSeriesFrame()).getChildAt(0);
        // The scroll bar stays on because hideScrollBar reads as its default false while unpaid,
        // whereas hideStatus returns its stored true.
        assertTrue(pager.isHorizontalScrollBarEnabled());
        assertFalse(AppSettings.getBooleanPref(context, "hideScrollBar", false));
        assertTrue(AppSettings.getBooleanPref(context, "hideStatus", false));

        // Paid: the stored value counts.
        Home.setPaid(context);
        assertTrue(AppSettings.getBooleanPref(context, "hideScrollBar", false));
        // The home is started again so it reads the now counted hideScrollBar.
        activity = Home.start();
        pager = (PagedScrollView) ((android.view.ViewGroup) activity.getSeriesFrame()).getChildAt(0);
        assertFalse(pager.isHorizontalScrollBarEnabled());
    }

    /** A start after tabletMode (or, in tablet mode, the orientation) changed asks whether to lay the home out anew. */
    private AlertDialog startAfterChange(boolean oldTabletMode, String orientation, int message) {
        // A matching model, wizardShown true and firstRunOn10004 false make this a normal later
        // start; oldTabletMode against tabletMode true, and oldOrientation 6 against the given
        // orientation, decide which prompt shows.
        prefs.edit().putString("model", Build.MODEL).putBoolean("wizardShown", true).putBoolean("firstRunOn10004", false)
                .putBoolean("oldTabletMode", oldTabletMode).putBoolean("tabletMode", true)
                .putInt("oldOrientation", 6).putString("orientation", orientation).commit();
        Home.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(message), ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
        return dialog;
    }

    private AlertDialog startWithTabletModeFlipped() {
        // Old false against new true with orientation "6" equal to oldOrientation 6, so only the
        // mode flip triggers, with the message tablet_mode_changed.
        return startAfterChange(false, "6", R.string.tablet_mode_changed);
    }

    @Test
    public void orientationChangeInTabletModeAsksAgain() {
        // Both modes true and orientation "7" against the stored 6 gives orientation_changed;
        // confirming stores 7 as an int in oldOrientation, while "orientation" itself is a string.
        startAfterChange(true, "7", R.string.orientation_changed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(7, prefs.getInt("oldOrientation", 0));
    }

    @Test
    public void tabletModeChangeConfirmedAppliesTabletLayout() {
        startWithTabletModeFlipped().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertTrue(prefs.getBoolean("oldTabletMode", false));
        assertTrue(prefs.contains("tabletModePaddingP"));
        // Confirming writes the tablet paddings and sets tileSize to AppSettings.cellSize.
        assertEquals(AppSettings.cellSize, prefs.getFloat("tileSize", 0), 0f);
    }

    @Test
    public void tabletModeChangeDeclinedKeepsLayout() {
        // Declining still records oldTabletMode true, so the change counts as seen, but writes no
        // tablet padding.
        startWithTabletModeFlipped().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Settle.run();
        assertTrue(prefs.getBoolean("oldTabletMode", false));
        assertFalse(prefs.contains("tabletModePaddingP"));
        // Acknowledged: the next start does not ask again.
        ShadowDialog.reset();
        Home.start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
