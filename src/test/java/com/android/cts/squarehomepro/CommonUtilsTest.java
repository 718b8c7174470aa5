/*
 * Opens the behavior and UI settings screen and checks the trial badge on pro-only rows while
 * unpaid. Before paying, the hideScrollBar row shows the banner and the hideStatus row has it
 * invisible; after Home.setPaid the hideScrollBar row is not wrapped at all. badge finds a row
 * through the list adapter by preference key.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CommonUtils: the trial badge on the rows of pro-only settings while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /** The trial badge of the settings row of the key, or null when the row is not wrapped. */
    private static View badge(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row is built through the adapter instead of taken from the visible children,
                // so rows off screen are found too.
                View row = adapter.getView(i, null, list);
                // Only wrapped rows contain imageLocker; their banner is layoutBanner.
                return row.findViewById(R.id.imageLocker) == null ? null : row.findViewById(R.id.layoutBanner);
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void trialBadgeMarksProOnlySettingsUntilPaid() {
        PreferenceFragment screen = SettingsTest.openScreen(SettingsTest.open().get(), R.string.behavior_n_ui);
        ListView list = screen.getView().findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, badge(list, "hideScrollBar").getVisibility());
        assertEquals(View.INVISIBLE, badge(list, "hideStatus").getVisibility());

        Home.setPaid(RuntimeEnvironment.getApplication());
        // The screen is opened again so its rows are built after payment.
        screen = SettingsTest.openScreen(SettingsTest.open().get(), R.string.behavior_n_ui);
        list = screen.getView().findViewById(android.R.id.list);
        assertNull(badge(list, "hideScrollBar"));
    }
}
