/*
 * Robolectric tests that open the settings, enter a screen by its title and click preferences by
 * key through the SettingsTest helpers. They check what each click stores in the app's shared
 * preferences and which dialog, toast or activity follows. Home.answer fills a dialog field and
 * presses a button, and Home.confirm accepts a confirmation. The tests cover the password flow,
 * pro-only preferences while unpaid, the colour picker, and the tile colour sets with their reset.
 */
package com.android.cts.squarehomepro.preference;

import static com.android.cts.squarehomepro.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.Home;
import com.android.cts.squarehomepro.MyPreferencesActivity;
import com.android.cts.squarehomepro.PurchaseActivity;
import com.android.cts.squarehomepro.R;
import com.ss.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences of the settings screens, clicked as the user clicks them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the settings write, read back to check each click.
     */
    private final SharedPreferences prefs = AppSettings.getPrefs(c);

    @Test
    public void passwordIsSetCheckedAndRemoved() {
        // The password is a pro-only preference, so the app is marked paid first.
        Home.setPaid(c);
        MyPreferencesActivity a = open().get();
        PreferenceFragment f = openScreen(a, R.string.behavior_n_ui);
        clickPref(f, "password");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editPassword)).setText("abc");
        ((EditText) d.findViewById(R.id.editConfirm)).setText("abd");
        // While the two fields differ, OK stays disabled.
        assertFalse(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Home.answer(d, R.id.editConfirm, "abc", DialogInterface.BUTTON_POSITIVE);
        // Only the text's hashCode is stored, as a decimal string, never the password itself.
        assertEquals(Integer.toString("abc".hashCode()), prefs.getString("password", null));

        // changing it asks for the old one first
        clickPref(f, "password");
        Dialog ask = ShadowDialog.getLatestDialog();
        // With a password set, a click first asks for the old one, and a wrong answer gives the
        // toast.
        Home.answer(ask, R.id.editPassword, "abd", DialogInterface.BUTTON_POSITIVE);
        assertEquals(c.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        // After a wrong answer the same dialog is still the latest, so no new-password dialog
        // followed.
        assertSame(ask, ShadowDialog.getLatestDialog());

        clickPref(f, "password");
        Home.confirm(R.id.editPassword, "abc");
        d = ShadowDialog.getLatestDialog();
        // The right old password leads to the dialog for the new one, with its confirm field.
        assertNotNull(d.findViewById(R.id.editConfirm));
        // An empty new password removes the key instead of storing a hash of "".
        Home.answer(d, R.id.editPassword, "", DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("password"));
    }

    /** A pro-only preference clicked while unpaid opens the purchase dialog and keeps its value. */
    @Test
    public void proOnlyPreferencesAskForPurchase() {
        // Each row pairs a settings screen's title with keys on that screen that are pro-only.
        Object[][] table = {
                {R.string.behavior_n_ui, new String[] {"menuLock", "darkTheme", "slopedScroll", "password", "pageLabelTypeface"}},
                {R.string.size_n_style, new String[] {"tileFgEffect", "dividerTxtAlignment"}},
                {R.string.key_and_gestures, new String[] {"u"}},
        };
        MyPreferencesActivity a = null;
        for (Object[] row : table) {
            a = open().get();
            PreferenceFragment f = openScreen(a, (Integer) row[0]);
            for (String key : (String[]) row[1]) {
                // The value may be null when the key was never stored; it must be the same after
                // the click.
                Object before = prefs.getAll().get(key);
                clickPref(f, key);
                Dialog d = ShadowDialog.getLatestDialog();
                // The purchase dialog is recognised by its title; the key is passed as the
                // assertion message.
                assertEquals(key, c.getString(R.string.support_dev), Home.text(d, R.id.textTitle));
                assertEquals(key, before, prefs.getAll().get(key));
                d.dismiss();
            }
        }
        // Pressing negative on the last purchase dialog must start nothing.
        Home.answer(ShadowDialog.getLatestDialog(), 0, null, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        a = open().get();
        clickPref(openScreen(a, R.string.behavior_n_ui), "menuLock");
        Home.confirm();
        // Confirming the purchase dialog starts PurchaseActivity.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void colorPickerStoresThePick() {
        PreferenceFragment f = openScreen(open().get(), R.string.size_n_style);
        clickPref(f, "tileTxtColor_3");
        ColorPickerDialog d = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.hexEdit)).setText("80123456");
        d.findViewById(R.id.newColor).performClick();
        assertEquals(0x80123456, prefs.getInt("tileTxtColor_3", 0));
        // Picking the new colour closes the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void colorSetAndResetWriteTheTileColors() {
        // A stale icon filter is stored first, so the test can show that applying a set clears it.
        prefs.edit().putInt("tileIconColorFilter_2", 0xff00ff00).apply();
        PreferenceFragment f = openScreen(open().get(), R.string.size_n_style);
        bindAll(f);
        clickPref(f, "colorSet");
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Row 1 of the set list is chosen; the expected colours below are that set's values.
        Home.clickRow(list, 1);
        assertEquals(c.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("#FF1E88E5", prefs.getString("tileBackground_0", null));
        assertEquals("#FF212121", prefs.getString("tileBackground_14", null));
        assertEquals(0xffffffff, prefs.getInt("tileTxtColor_14", 0));
        assertFalse(prefs.contains("tileIconColorFilter_2"));

        // The filter is written again, so the reset must remove it as well.
        prefs.edit().putInt("tileIconColorFilter_2", 0xff00ff00).apply();
        clickPref(f, "ResetTileStylesPreference");
        Home.confirm();
        // After the reset, no background, text colour or icon filter key of any tile index may
        // remain.
        for (String k : prefs.getAll().keySet()) {
            assertFalse(k, k.matches("tile(Background|TxtColor|IconColorFilter)_\\d+"));
        }
    }
}
