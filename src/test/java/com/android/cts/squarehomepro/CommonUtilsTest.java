package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** CommonUtils' shared jobs: the purchase dialog, the trial badge while unpaid, the call permission. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Before
    public void newProcess() {
        // The model singleton of an earlier test holds that test's application.
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
    }

    private static MainActivity startHome() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.run();
        return activity;
    }

    @Test
    public void lockedWidgetRowOpensPurchaseWhileUnpaid() {
        MainActivity activity = startHome();
        AppSorter page = HomeRestartTest.firstTilePage(activity);
        page.grid.performClick();
        Settle.run();
        HomeRestartTest.pickPopupRow("Widget");
        HomeRestartTest.pickPopupRow("Analog clock");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.support_dev),
                ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, HomeRestartTest.tiles(page).size());
    }

    /** The trial badge of the settings row of the key, or null when the row is not wrapped. */
    private static View badge(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                View row = adapter.getView(i, null, list);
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

        SettingsTest.setPaid(RuntimeEnvironment.getApplication());
        screen = SettingsTest.openScreen(SettingsTest.open().get(), R.string.behavior_n_ui);
        list = screen.getView().findViewById(android.R.id.list);
        assertNull(badge(list, "hideScrollBar"));
    }

    @Test
    public void callIntentWaitsForCallPermission() {
        // The device defines the permission (Robolectric's package manager knows none by itself).
        PermissionInfo permission = new PermissionInfo();
        permission.name = Manifest.permission.CALL_PHONE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        MainActivity activity = startHome();
        shadowOf(activity).clearNextStartedActivities();
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
        assertFalse(CommonUtils.startActivityFromIntent(activity, call, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(CommonUtils.startActivityFromIntent(activity, call, null));
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
