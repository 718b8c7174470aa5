/*
 * Robolectric test of the quick setup wizard. start opens the settings, clicks the wizard's header
 * row and launches the activity from the intent that the settings started. page finds a wizard
 * page among the attached fragments by its class. The test walks all six pages with the right-hand
 * button, checking the settings each page writes. It then opens the wizard again to see the size
 * page read its stored value back.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.android.cts.squarehomepro.preference.MyCheckBoxPreference;
import com.android.cts.squarehomepro.preference.TileStylePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick setup wizard, started from its settings header, paged with its own buttons. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * The application context whose shared preferences the wizard writes.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    static <T extends Fragment> T page(WizardActivity a, Class<T> type) {
        // A ViewPager keeps neighbouring pages attached, so this finds any attached page, not only
        // the one shown. The first fragment of the type wins; no match throws.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("page not shown: " + type.getSimpleName());
    }

    /** Opens settings and clicks the quick setup wizard header; starts the activity that sends. */
    static WizardActivity start() {
        MyPreferencesActivity settings = SettingsTest.open().get();
        Home.clickRow(settings.getListView(), SettingsTest.headerPos(settings, R.string.quick_setup_wizard));
        // The wizard is started from the exact intent that the settings activity sent, so its
        // extras and component are the real ones.
        return Home.start(WizardActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void wizardPagesWriteTheSettings() {
        SharedPreferences prefs = AppSettings.getPrefs(c);
        WizardActivity a = start();
        // Opening the wizard at all marks it as shown.
        assertTrue(prefs.getBoolean("wizardShown", false));
        ViewPager pager = a.findViewById(R.id.pager);
        Button next = a.findViewById(R.id.btnRight);
        page(a, WizardActivity.WelcomeFragment.class);
        assertEquals(a.getString(R.string.start), next.getText().toString());

        next.performClick();
        Settle.run();
        assertEquals(1, pager.getCurrentItem());
        WizardActivity.TileBackgroundFragment bg = page(a, WizardActivity.TileBackgroundFragment.class);
        // Each background image writes two settings at once, the tile effect and the wallpaper
        // mode.
        bg.getView().findViewById(R.id.imageView2).performClick();
        assertEquals("2", prefs.getString("tileBgEffect", null));
        assertEquals("1", prefs.getString("wallpaper", null));
        bg.getView().findViewById(R.id.imageView0).performClick();
        assertEquals("0", prefs.getString("tileBgEffect", null));
        assertEquals("0", prefs.getString("wallpaper", null));

        next.performClick();
        Settle.run();
        // Back from page 2 returns to page 1 instead of leaving the wizard.
        a.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        Settle.run();
        RadioGroup sizes = page(a, WizardActivity.TileSizeFragment.class).getView().findViewById(R.id.radioGroup);
        Point screen = new Point();
        CommonUtils.getScreenSize(a, screen);
        // the page checks the stored size if it fits 3 or 4 columns: choose the other one first
        int[] columns = sizes.getCheckedRadioButtonId() == R.id.radioButton4 ? new int[] {3, 4} : new int[] {4, 3};
        for (int n : columns) {
            sizes.check(n == 3 ? R.id.radioButton3 : R.id.radioButton4);
            // The expected size is the shorter screen side divided by the column count (integer
            // division), converted to dp. For example, 1080 px / 4 = 270 px gives about 102.9 dp
            // at density 2.625.
            assertEquals(CommonUtils.pxToDp(a, Math.min(screen.x, screen.y) / n), prefs.getFloat("tileSize", 0), 0.01f);
        }

        next.performClick();
        Settle.run();
        PreferenceFragment live = page(a, WizardActivity.NotificationPrefsFragment.class);
        // The notification page must build its own checkbox preference type, not the platform one.
        assertEquals(MyCheckBoxPreference.class, live.findPreference("thirdPartyCounter").getClass());
        // Binding every preference view catches any that fails to inflate or bind.
        SettingsTest.bindAll(live);
        next.performClick();
        Settle.run();
        PreferenceFragment drawer = page(a, WizardActivity.AppDrawerPrefsFragment.class);
        assertEquals(TileStylePreference.class, drawer.findPreference("appdrawerTileStyle").getClass());
        SettingsTest.bindAll(drawer);

        next.performClick();
        Settle.run();
        // Five clicks from page 0 reach the last page, index 5, whose button reads "done".
        assertEquals(5, pager.getCurrentItem());
        assertEquals(a.getString(R.string.done), next.getText().toString());
        page(a, WizardActivity.FaqFragment.class);
        next.performClick();
        // "Done" on the last page finishes the wizard.
        assertTrue(a.isFinishing());

        // opened again, the size page reads the stored size back
        a = start();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
        Settle.run();
        sizes = page(a, WizardActivity.TileSizeFragment.class).getView().findViewById(R.id.radioGroup);
        // The stored size is the one checked last, columns[1], so that radio button must come back
        // checked.
        assertEquals(columns[1] == 3 ? R.id.radioButton3 : R.id.radioButton4, sizes.getCheckedRadioButtonId());
    }
}
