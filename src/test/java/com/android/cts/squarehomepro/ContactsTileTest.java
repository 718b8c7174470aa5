/*
 * Drives a single type-14 tile on a one-page home through Robolectric, against a fake contacts
 * provider that holds three contacts. Each test sets the READ_CONTACTS grant, and in two of them
 * the paid state, before Home.start builds the page. It then taps the tile and checks the hint
 * text, the number of filled thumbnails, and what the tap leads to: the activity's top layer, a
 * permission request, or the purchase dialog fragment.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live contacts tile (type 14) on a tile page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FakeContactsProvider.install();
        Home.definePermission(Manifest.permission.READ_CONTACTS);
        // Contacts 1 and 3 carry a photo URI and contact 2 does not, which is why the granted
        // tests expect two filled thumbnails out of three contacts.
        FakeContactsProvider.contact(1, "Bob Stone", "a", null, 0, "content://com.android.contacts/contacts/1/photo");
        FakeContactsProvider.contact(2, "Anna Berg", "a", null, 0, null);
        FakeContactsProvider.contact(3, "Carl Axe", "a", null, 0, "content://com.android.contacts/contacts/3/photo");
        // The series file lists the single page p1, and p1's layout holds one entry whose T is 14;
        // Home.tile later finds the view it builds by its class.
        Home.write(new File(app.getFilesDir(), "series"), "[\"p1\"]");
        Home.write(new File(app.getFilesDir(), "layout/p1"), "[{\"T\":14,\"O\":0,\"X\":0,\"W\":2,\"H\":2}]");
    }

    /** Thumbnails of the tile that hold a contact (one with a photo). */
    private static int shownContacts(ContactsTileView tile) {
        int shown = 0;
        // The thumbnail grid is the tile's first child and the hint text is its second; other view
        // types inside the grid are skipped.
        ViewGroup grid = (ViewGroup) tile.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // A thumbnail whose key is null holds no contact, so only keyed ones are counted.
            if (child instanceof TileThumbnail && ((TileThumbnail) child).getKey() != null) shown++;
        }
        return shown;
    }

    private static String hint(ContactsTileView tile) {
        return ((TextView) tile.getChildAt(1)).getText().toString();
    }

    @Test
    public void tileShowsContactsWithPhotosAndOpensTheContactsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Home.setPaid(app);
        ContactsTileView tile = Home.tile(Home.start(), ContactsTileView.class);
        assertEquals(2, shownContacts(tile));
        // An empty hint is how the tile shows that it has access and nothing to ask for.
        assertEquals("", hint(tile));

        tile.performClick();
        Settle.run();
        MainActivity activity = (MainActivity) tile.getContext();
        assertTrue(((ViewGroup) activity.getTopLayer()).getChildAt(0) instanceof CloudSyncHelper);
    }

    @Test
    public void withoutPermissionTheTileAsksForItAndThenShowsContacts() {
        // Denied before Home.start, so the tile is first built without access and shows the grant
        // hint.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Home.setPaid(app);
        ContactsTileView tile = Home.tile(Home.start(), ContactsTileView.class);
        MainActivity activity = (MainActivity) tile.getContext();
        assertEquals(app.getString(R.string.tap_to_grant_permissions), hint(tile));

        tile.performClick();
        Settle.run();
        // The positive button of the dialog that the tap opened is what issues the runtime request
        // checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is set first, then the result is delivered by hand with request code 1, as the
        // system would after the user accepts; the tile must reload itself from this callback
        // alone.
        activity.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        Settle.run();
        assertEquals("", hint(tile));
        assertEquals(2, shownContacts(tile));
    }

    @Test
    public void unpaidTapOffersThePurchaseInstead() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Home.setPaid is not called here, which is the state under test: the permission is
        // granted, yet the tap must stop at the purchase offer.
        ContactsTileView tile = Home.tile(Home.start(), ContactsTileView.class);
        MainActivity activity = (MainActivity) tile.getContext();
        tile.performClick();
        Settle.run();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PurchaseDlgFragment"));
        assertFalse(((ViewGroup) activity.getTopLayer()).getChildAt(0) instanceof CloudSyncHelper);
    }
}
