/*
 * Tests the contacts page, CloudSyncHelper, set up as the only page of the home and fed by
 * FakeContactsProvider with four contacts in two accounts, with READ_CONTACTS granted. The helpers
 * read the rows through the grid adapter (shown), find laid-out item views by their label, and tap
 * them through Home.clickRow. Panels opened over the home are reached through getTopPanelChild or
 * Home.topWindow. Settings are changed in MyPreferencesActivity or through AppSettings setters,
 * and Settle.run lets the page catch up before each check.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The contacts page (CloudSyncHelper, page "_contacts") over a stand-in contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FakeContactsProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A series holding only "_contacts", so getPageAt(0) is the contacts page.
        Home.write(new File(app.getFilesDir(), "series"), "[\"_contacts\"]");
        // The fifth argument is 1 only for the second contact, which is the one the favourites
        // filter keeps; the first contact has phone "555-1", used by the call test.
        FakeContactsProvider.contact(1, "Bob Stone", "acc1", "555-1", 0, null);
        FakeContactsProvider.contact(2, "Anna Berg", "acc1", null, 1, null);
        FakeContactsProvider.contact(3, "Carl Axe", "acc2", "555-3", 0, null);
        FakeContactsProvider.contact(4, "Bea Moss", "acc1", null, 0, null);
    }

    private CloudSyncHelper start() {
        return (CloudSyncHelper) Home.start().getPageAt(0);
    }

    /** A row's text: a contact's name, a group's title, or the header letter. */
    private static String label(Object item) {
        // Header letters are plain objects, so they are shown through String.valueOf.
        return item instanceof CloudSyncHelper.ContactItem ? ((CloudSyncHelper.ContactItem) item).displayName
                : item instanceof CloudSyncHelper.GroupItem ? ((CloudSyncHelper.GroupItem) item).title : String.valueOf(item);
    }

    /** The rows of the page's grid, in order. */
    private static List<String> shown(CloudSyncHelper page) {
        GridView grid = page.getGridView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(label(grid.getAdapter().getItem(i)));
        return names;
    }

    private static View itemView(AdapterView<?> grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i is at adapter position getFirstVisiblePosition() + i; only rows laid out as
            // children are searched.
            if (label.equals(label(grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)))) return grid.getChildAt(i);
        }
        throw new AssertionError(label + " not shown");
    }

    private static void click(AdapterView<?> grid, String label) {
        Home.clickRow(grid, grid.getPositionForView(itemView(grid, label)));
    }

    /** Taps the second row of the popup menu that is open over the activity. */
    private static void pickSecondRow(MainActivity activity) {
        Home.clickRow(Home.topWindow(activity).findViewById(R.id.listMenu), 1);
    }

    private static void group(long id, String title, long... members) {
        // One group row, plus one GroupMembership data row per member linking its contact id to
        // the group id in data1.
        FakeContactsProvider.add("groups", "_id", id, "title", title);
        for (long member : members) {
            FakeContactsProvider.add("data", "contact_id", member, "mimetype",
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", id);
        }
    }

    @Test
    public void listsContactsOfTheAccountChosenInSettingsByNameAsTheyChangeAndFavouritesOnly() {
        // The accounts are added in reverse order, yet the chooser lists acc1 at position 2.
        shadowOf(AccountManager.get(app)).addAccount(new Account("acc2", "t"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("acc1", "t"));
        ActivityController<MainActivity> home = Home.launch();
        // Before an account is chosen, all four contacts of both accounts show.
        assertEquals(4, shown((CloudSyncHelper) home.get().getPageAt(0)).size());
        ActivityController<MyPreferencesActivity> settings = SettingsTest.openFromHome(home);
        SettingsTest.clickPref(SettingsTest.openScreen(settings.get(), R.string.contacts), "contactsToDisplay");
        ListView accounts = Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals("acc1 (t)", String.valueOf(accounts.getAdapter().getItem(2)));
        Home.clickRow(accounts, 2);
        CloudSyncHelper page = (CloudSyncHelper) SettingsTest.backToHome(settings, home).getPageAt(0);
        // Only the three contacts of acc1 remain, sorted by name.
        assertEquals(List.of("Anna Berg", "Bea Moss", "Bob Stone"), shown(page));

        FakeContactsProvider.contact(5, "Abe Zed", "acc1", null, 1, null);
        // The change notification on the Contacts URI makes the page reload, and the new contact
        // is sorted first.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        Settle.run();
        assertEquals(List.of("Abe Zed", "Anna Berg", "Bea Moss", "Bob Stone"), shown(page));

        // The star button keeps only the two contacts marked 1 in the fifth argument.
        page.findViewById(R.id.btnStar).performClick();
        Settle.run();
        assertEquals(List.of("Abe Zed", "Anna Berg"), shown(page));
    }

    /** "Name on the photo" ticked in settings open beside the home (split screen, the home stays started) brings the name over the photo on the tiles shown. */
    @Test
    public void nameOnPhotoSettingReachesTheShownTiles() {
        CloudSyncHelper page = start();
        MyPreferencesActivity settings = SettingsTest.open().get();
        SettingsTest.clickPref(SettingsTest.openScreen(settings, R.string.contacts), "showNameOnPhoto");
        TextView name = Home.find(itemView(page.getGridView(), "Bob Stone"), ContactTile.class).findViewById(R.id.textLabel);
        ViewGroup overlay = (ViewGroup) name.getParent();
        // The label must be the overlay's last child, which is drawn on top of the photo.
        assertSame("the name is over the photo", name, overlay.getChildAt(overlay.getChildCount() - 1));
    }

    @Test
    public void tappingAContactOpensItAndUseOrdersTheList() {
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        click(page.getGridView(), "Bob Stone");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, opened.getAction());
        // The intent carries the lookup URI for contact id 1 with the provider's lookup key.
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "k1"), opened.getData());
        // After these taps the first contact has two uses and the fourth one; contacts never
        // opened keep their name order.
        click(page.getGridView(), "Bob Stone");
        click(page.getGridView(), "Bea Moss");

        page.findViewById(R.id.btnSort).performClick();
        Settle.run();
        // The second sort row orders by use, giving two uses, one use, then the two unused
        // contacts by name.
        pickSecondRow(activity);
        assertEquals(List.of("Bob Stone", "Bea Moss", "Anna Berg", "Carl Axe"), shown(page));
    }

    @Test
    public void searchMatchesWordInitialsAndText() {
        // With contactsSP off, the search panel offers a text field instead of the letter grids.
        AppSettings.setBoolean(app, "contactsSP", false);
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        Touch.tapOn(activity, page.findViewById(R.id.btnSearch));
        EditText field = activity.getTopPanelChild().findViewById(R.id.editSearch);
        field.setText("b");
        Settle.run();
        // "b" matches word starts: the two whose first word starts with B come first by name, then
        // the one whose surname starts with B.
        assertEquals(List.of("Bea Moss", "Bob Stone", "Anna Berg"), shown(page));
        field.setText("sto");
        Settle.run();
        // "sto" narrows the list to the one name containing it.
        assertEquals(List.of("Bob Stone"), shown(page));
    }

    @Test
    public void quickSearchOffersTheWordInitialsAndFiltersByOne() {
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        Touch.tapOn(activity, page.findViewById(R.id.btnSearch));
        ViewGroup letterGrids = (ViewGroup) ((ViewGroup) activity.getTopPanelChild()).getChildAt(0);
        // The second child of the letter grids holds the offered initials.
        AdapterView<?> letters = (AdapterView<?>) letterGrids.getChildAt(1);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < letters.getCount(); i++) offered.add(letters.getItemAtPosition(i));
        // The initials of every word of the four names, deduplicated and sorted (A, B, C, M, S),
        // followed by one more entry.
        assertEquals(List.of("A", "B", "C", "M", "S", "\u2026"), offered);
        click(letters, "M");
        // Only one contact has a word starting with M.
        assertEquals(List.of("Bea Moss"), shown(page));
    }

    @Test
    public void longPressCallsAfterAskingForThePhonePermission() {
        // The permission is defined so the activity can ask for it.
        Home.definePermission(Manifest.permission.CALL_PHONE);
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        View bob = itemView(page.getGridView(), "Bob Stone");
        shadowOf(activity).clearNextStartedActivities();
        Touch.press(activity, bob);
        Home.confirm();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // only the permission is asked for: no call yet
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once granted, a press calls the contact's number straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Touch.press(activity, bob);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-1", call.getDataString());
    }

    @Test
    public void groupPanelFiltersByGroupAndHidesGroups() {
        // Group 7 holds contacts 2 and 4, and group 8 holds contact 1.
        group(7, "Family", 2, 4);
        group(8, "Work", 1);
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        Touch.tapOn(activity, page.findViewById(R.id.btnTag));
        HiddenGroupsView panel = (HiddenGroupsView) activity.getTopPanelChild();
        AdapterView<?> groups = (AdapterView<?>) panel.getChildAt(0);
        click(groups, "Family");
        assertEquals(List.of("Anna Berg", "Bea Moss"), shown(page));
        // Picking a group closes the panel.
        assertNull(activity.getTopPanelChild());

        page.findViewById(R.id.btnClear).performClick();
        Settle.run();
        assertEquals(4, shown(page).size());

        Touch.tapOn(activity, page.findViewById(R.id.btnTag));
        panel = (HiddenGroupsView) activity.getTopPanelChild();
        // btnShow hides the group, and closing the panel with back saves the hidden group ids as a
        // JSON array of strings.
        itemView((AdapterView<?>) panel.getChildAt(0), "Work").findViewById(R.id.btnShow).performClick();
        activity.onBackPressed();
        Settle.run();
        assertEquals("[\"8\"]", AppSettings.getString(app, "contactsHiddenGroups", null));

        // While locked, the panel lists only the groups that are not hidden.
        AppSettings.setBoolean(app, "locked", true);
        Touch.tapOn(activity, page.findViewById(R.id.btnTag));
        groups = (AdapterView<?>) ((HiddenGroupsView) activity.getTopPanelChild()).getChildAt(0);
        assertEquals(1, groups.getCount());
        assertEquals("Family", ((CloudSyncHelper.GroupItem) groups.getItemAtPosition(0)).title);
    }

    @Test
    public void withoutContactsPermissionThePageAsksForIt() {
        // The permission is denied but defined, so the page can show its prompt and request it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Home.definePermission(Manifest.permission.READ_CONTACTS);
        CloudSyncHelper page = start();
        MainActivity activity = (MainActivity) page.getContext();
        View ask = page.findViewById(R.id.textPermission);
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.performClick();
        Settle.run();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void listShowsOrganizationsAndLetterHeadersOnlyWhenPaid() {
        // A raw contact 20 of contact 2 with Organization data: company in data1 and title in
        // data4, shown as "title, company".
        FakeContactsProvider.add("raw_contacts", "_id", 20, "contact_id", 2);
        FakeContactsProvider.add("data", "raw_contact_id", 20, "mimetype",
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Acme", "data4", "CEO");
        AppSettings.setBoolean(app, "contactsListType", true);
        AppSettings.setBoolean(app, "contactsGroupItems", true);
        CloudSyncHelper page = start();
        // While unpaid, no letter headers are inserted even though contactsGroupItems is on.
        assertEquals(List.of("Anna Berg", "Bea Moss", "Bob Stone", "Carl Axe"), shown(page));
        TextView organization = itemView(page.getGridView(), "Anna Berg").findViewById(R.id.textOrganization);
        assertEquals("CEO, Acme", organization.getText().toString());
        assertEquals(View.VISIBLE, organization.getVisibility());

        Home.setPaid(app);
        // Toggled off and on after paying so the setting changes once more and the page rebuilds
        // with headers.
        AppSettings.setBoolean(app, "contactsGroupItems", false);
        AppSettings.setBoolean(app, "contactsGroupItems", true);
        Settle.run();
        assertEquals(List.of("A", "Anna Berg", "B", "Bea Moss", "Bob Stone", "C", "Carl Axe"), shown(page));
    }

    @Test
    public void floatingMenuReplacesTheMenuBarOnlyWhenPaid() {
        AppSettings.setBoolean(app, "contactsHideMenuBar", true);
        CloudSyncHelper page = start();
        // While unpaid the menu bar stays and the floating menu button is hidden, despite
        // contactsHideMenuBar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutMenuBar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnMenu).getVisibility());

        Home.setPaid(app);
        // Started again so the page is built with payment counted.
        page = start();
        assertEquals(View.GONE, page.findViewById(R.id.layoutMenuBar).getVisibility());
        page.findViewById(R.id.btnMenu).performClick();
        Settle.run();
        MainActivity activity = (MainActivity) page.getContext();
        pickSecondRow(activity);
        // The second row of the floating menu leaves the same single contact that the star button
        // keeps.
        assertEquals(List.of("Anna Berg"), shown(page));
    }
}
