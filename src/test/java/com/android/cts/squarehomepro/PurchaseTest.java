/*
 * Opens the purchase screen directly from an explicit intent in a Robolectric environment where no
 * store service and no key app exist. It checks which rows are visible, that the yearly and
 * lifetime rows start nothing and raise no dialog, and that every paid or unlocked check stays
 * false. It also checks that the old-key row sends a view intent whose "id" query parameter ends
 * in ".key".
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The purchase screen as the settings open it, on a machine with no store and no key app. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutStoreOrKeyTheAppStaysUnpaid() {
        PurchaseActivity a = Home.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        assertTrue(a.findViewById(R.id.layoutYearly).isShown());
        assertTrue(a.findViewById(R.id.layoutLifetime).isShown());
        assertEquals(app.getString(R.string.have_old_key), ((TextView) a.findViewById(R.id.textOldKey)).getText().toString());

        // Neither row can start a purchase: the store never answers.
        a.findViewById(R.id.layoutYearly).performClick();
        a.findViewById(R.id.layoutLifetime).performClick();
        // Settle.run idles the main looper and waits for the app's worker threads, so any late
        // answer from the purchase flow would already have arrived before the two null checks.
        Settle.run();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // The four checks together cover the refreshed purchase state, the stored purchase flag,
        // the key app and the combined unlock flag.
        assertFalse(PurchaseManager.getInstance(app).refreshPurchaseState(null));
        assertFalse(AppSettings2.isPurchased(app));
        assertFalse(AppSettings2.getInstance(app).isKeyInstalled());
        assertFalse(AppSettings2.isUnlocked(app));
    }

    @Test
    public void oldKeyRowOpensTheKeysStorePage() {
        PurchaseActivity a = Home.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        a.findViewById(R.id.textOldKey).performClick();
        // If the click started nothing, this is null and the next line fails with a null pointer
        // rather than an assertion message.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The full data string is the failure message, so a mismatch shows the whole link that was
        // sent.
        assertTrue(store.getDataString(), store.getData().getQueryParameter("id").endsWith(".key"));
    }
}
