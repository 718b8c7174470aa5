/*
 * Drives the home screen under Robolectric through the rows of a page's add menu, checking both
 * the live tile and the layout saved for the page. A typical test starts the home, opens a page,
 * picks a row, and answers whatever picker activity or popup that row opens. It then lets queued
 * work finish through Settle and reads loadLayout, usually after runUpdate, checking its short
 * JSON keys. The add-on tests install a fake add-on package whose content provider answers, or
 * refuses, the home's calls.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ss.launcher.utils.LauncherCompat;
import com.android.cts.squarehomepro.TestProvider.AddOn;
import com.ss.widgetpicker.PickWidgetActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The add menu of a tile page ("+" tile) and the pickers it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LauncherAppsShadow.class, PackageManagerShadow.class})
public class AddTileTest {
    @Test
    public void appPickedAddsAppTile() throws Exception {
        MainActivity activity = Home.start();
        ComponentName cn = DrawerApps.install("org.example.notes", "Notes");
        AppSorter page = Home.page(activity);
        Home.add(page, "Application");
        // The Application row starts the app picker for a result. The test answers as the picker
        // would, with a launch intent parsed from the component's short string.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickApplicationActivity.class.getName(), request.getComponent().getClassName());
        Intent result = LauncherCompat.getInstance().parseLaunchIntent(cn.flattenToShortString());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        Settle.run();
        List<BaseTile> tiles = Home.tiles(page);
        assertEquals(1, tiles.size());
        assertEquals(cn, ((AppTile) tiles.get(0)).getItem().getAppInfo().getComponentName());
        // The saved tile keeps its target under t, and the c field of that target must be the
        // component's short form.
        assertEquals(cn.flattenToShortString(), target(AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0)).getString("c"));
    }

    // A tile's target is stored as JSON text inside the tile object, so the t string has to be
    // parsed a second time.
    private static JSONObject target(JSONObject tile) throws Exception {
        return new JSONObject(tile.getString("t"));
    }

    @Test
    public void shortcutPickedAddsShortcutTile() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = Home.page(activity);
        Home.add(page, "Shortcut");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickShortcutActivity.class.getName(), request.getComponent().getClassName());
        // The result has the shape of a shortcut picker's answer: the target intent under
        // EXTRA_SHORTCUT_INTENT and its name under EXTRA_SHORTCUT_NAME.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/docs"));
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Docs");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        Settle.run();
        AppTile tile = (AppTile) Home.tiles(page).get(0);
        // The shortcut tile must come out with style 2, and a tap on it must start an activity
        // carrying the shortcut's data URI.
        assertEquals(2, tile.getStyle());
        tile.performClick();
        Settle.run();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(shortcut.getData(), started.getData());
    }

    @Test
    public void launcherActionPickedAddsActionTile() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = Home.page(activity);
        Home.add(page, "Launcher action");
        // Row 11 of the launcher-action entries is picked from the popup. The saved i must equal
        // actionOrder[11], so the stored value is the entry from that table, not the row position.
        Home.pick(activity.getResources().getStringArray(R.array.menu_launcher_action_entries)[11]);
        AppTile tile = (AppTile) Home.tiles(page).get(0);
        page.runUpdate();
        assertEquals(LauncherActionItem.actionOrder[11],
                target(AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0)).getInt("i"));
        // Row 11 is the preferences action: a tap opens the settings.
        shadowOf(activity).clearNextStartedActivities();
        // The started-activity queue was cleared just before this tap, so the next activity read
        // is the one the tap started.
        tile.performClick();
        Settle.run();
        assertEquals(MyPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetPickedAddsWidgetTile() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = Home.page(activity);
        // The widget host is set to hand out id 7, so the picker request and the saved tile can
        // both be checked against that id.
        shadowOf(activity.getAppWidgetHost()).setAppWidgetIdToAllocate(7);
        Home.add(page, "Widget");
        Home.pick("Widget");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickWidgetActivity.class.getName(), request.getComponent().getClassName());
        int id = request.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        assertEquals(7, id);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("org.example.w", "org.example.w.Clock");
        // The manager reports id 7 as bound to the Clock provider before the result arrives. The
        // saved p is then the provider's short form, org.example.w/.Clock.
        shadowOf(AppWidgetManager.getInstance(activity)).addBoundWidget(id, info);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Settle.run();
        assertTrue(Home.tiles(page).get(0) instanceof TileAppWidget);
        page.runUpdate();
        JSONObject saved = AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0);
        assertEquals(7, saved.getInt("id"));
        assertEquals("org.example.w/.Clock", saved.getString("p"));
    }

    @Test
    public void tileGroupOfChosenAppsIsAdded() throws Exception {
        MainActivity activity = Home.start();
        DrawerApps.install("org.example.mail", "Mail");
        AppSorter page = Home.page(activity);
        Home.add(page, "Tile group");
        // Choosing Mail in the app chooser creates the group. The group's own tiles are saved as a
        // separate layout, read by passing the saved id to loadLayout.
        DrawerApps.choose("Mail");
        assertTrue(Home.tiles(page).get(0) instanceof TileGroup);
        page.runUpdate();
        JSONObject saved = AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0);
        JSONArray inGroup = AppSorter.loadLayout(activity, saved.getString("id"));
        assertEquals(1, inGroup.length());
        assertEquals("org.example.mail/.Main", target(inGroup.getJSONObject(0)).getString("c"));
    }

    /** On a paid home, installs the add-on with this provider and picks it in Add, Widget, Add-on; gives the page. */
    private static AppSorter pickAddOn(MainActivity activity, Class<? extends ContentProvider> type) {
        // The add-on is installed before the menu opens, so the add-on list can offer it under the
        // label Lamps.
        installAddOn(activity, type);
        Home.setPaid(activity);
        AppSorter page = Home.page(activity);
        Home.add(page, "Widget");
        Home.pick("Add-on");
        Home.pick("Lamps");
        return page;
    }

    /** Installs the add-on app "Lamps" (org.example.addon) with this class as its provider. */
    private static void installAddOn(Activity activity, Class<? extends ContentProvider> type) {
        ProviderInfo provider = new ProviderInfo();
        // Authority, package and class name share one string, and the provider is exported, so the
        // home can reach it by that authority.
        provider.authority = provider.packageName = provider.name = "org.example.addon";
        provider.exported = true;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.addon";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Lamps";
        pkg.providers = new ProviderInfo[] {provider};
        provider.applicationInfo = pkg.applicationInfo;
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        // Creating the provider with this info registers it under its authority, so calls from the
        // home reach an instance of the given class.
        Robolectric.buildContentProvider(type).create(provider);
    }

    @Test
    public void addonDevicePickedAddsAddonTileThatTapsItsDevice() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = pickAddOn(activity, AddOn.class);
        Home.pick("Lamp");
        AddOnTile tile = (AddOnTile) Home.tiles(page).get(0);
        page.runUpdate();
        JSONObject saved = AppSorter.loadLayout(activity, page.getPageId()).getJSONObject(0);
        // An add-on tile saves type 19, its package under p, and the picked device's id, lamp,
        // under i.
        assertEquals(19, saved.getInt("T"));
        assertEquals("org.example.addon", saved.getString("p"));
        assertEquals("lamp", saved.getString("i"));
        // Calls recorded while picking are cleared, so the check sees only what the tap sends.
        AddOn.calls.clear();
        tile.performClick();
        Settle.run();
        assertTrue(AddOn.calls.toString(), AddOn.calls.contains("tap lamp"));
    }

    /** An add-on whose provider answers no call. */
    public static class SilentAddOn extends TestProvider {
        @Override
        public Bundle call(String method, String device, Bundle extras) {
            // Null for every method gives the home no answer to anything it asks the add-on.
            return null;
        }
    }

    @Test
    public void addonWithoutDeviceListShowsFailedAndAddsNothing() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = pickAddOn(activity, SilentAddOn.class);
        // The failure shows the app's failed string as a toast and leaves the page with no tiles.
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Home.tiles(page).isEmpty());
    }

    /** The Lamps add-on (AddOn), but its provider does not answer "hasController". */
    public static class NoControllerAddOn extends AddOn {
        @Override
        public Bundle call(String method, String device, Bundle extras) {
            // Only hasController goes unanswered; every other method falls through to AddOn.
            return method.equals("hasController") ? null : super.call(method, device, extras);
        }
    }

    @Test
    public void addonTileWithoutControllerAnswerShowsNoDot() throws Exception {
        MainActivity activity = Home.start();
        // "Dot on long press": tiles ask their add-on whether a long press opens its controller.
        AppSettings.setBoolean(activity, "longPressDot", true);
        AppSorter page = pickAddOn(activity, NoControllerAddOn.class);
        Home.pick("Lamp");
        BaseTile tile = Home.tiles(page).get(0);
        // Without an answer the dot must be invisible, not gone, so it still takes up its place in
        // the tile layout.
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.dot).getVisibility());
    }

    @Test
    public void plainRowsAddTheirTiles() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = Home.page(activity);
        // Each row adds one tile in turn, so saved positions 0 to 3 follow this loop order.
        for (String row : new String[] {"Cube", "Divider", "Applications", "Contacts"}) Home.add(page, row);
        page.runUpdate();
        JSONArray saved = AppSorter.loadLayout(activity, page.getPageId());
        // The cube and divider rows save types 12 and 3. The drawer and contacts rows save tiles
        // whose targets carry t values 1 and 2.
        assertEquals(12, saved.getJSONObject(0).getInt("T"));
        assertEquals(3, saved.getJSONObject(1).getInt("T"));
        // The app drawer and the contacts page as tiles.
        assertEquals(1, target(saved.getJSONObject(2)).getInt("t"));
        assertEquals(2, target(saved.getJSONObject(3)).getInt("t"));
    }

    /** Rows of the widget menu and the tile each adds; true marks the rows locked while unpaid. */
    private static final Object[][] ROWS = {
            {"Blank", BlankStyleView.class, false}, {"Digital clock", ClockTile.class, false},
            {"Analog clock", AnalogClockTile.class, true}, {"Calendar", TileCalendar.class, false},
            {"Event note", TileEventCalendar.class, true}, {"Contacts", ContactsTileView.class, true},
            {"Device info", SystemMonitorTile.class, true}, {"Memory", MemoryItem.class, true},
            {"Backup", BackupItem.class, true}, {"Storage", SdCardItem.class, true},
            {"Battery", BatterySaverTile.class, true}, {"Photo slide", PhotoSlideTile.class, false},
            {"Compass", CompassTile.class, true}, {"Flashlight", FlashlightTile.class, true},
    };

    @Test
    public void widgetMenuRowsAddTheirTilesAndLockedRowsAskForPurchase() throws Exception {
        MainActivity activity = Home.start();
        AppSorter page = Home.page(activity);
        // A tap on the page grid opens the add menu. Picking Widget then leaves its popup list
        // open, so its rows can be inspected before any of them is chosen.
        page.grid.performClick();
        Settle.run();
        Home.pick("Widget");
        ListView menu = Home.popup();
        // Popup row 0 is skipped and row i is matched with ROWS[i - 1]. Its overlay must be
        // visible exactly when that row is marked locked.
        for (int i = 1; i < menu.getAdapter().getCount(); i++) {
            View overlay = menu.getAdapter().getView(i, null, menu).findViewById(R.id.layoutOverlay);
            assertEquals(ROWS[i - 1][0].toString(), ROWS[i - 1][2], overlay.getVisibility() == View.VISIBLE);
        }
        // Each row is picked while unpaid: a locked row must open the purchase dialog, which is
        // then dismissed, and an unlocked row adds its tile. The add menu is reopened after every
        // row.
        for (Object[] row : ROWS) {
            Home.pick((String) row[0]);
            // Pending fragment transactions run now, so the purchase dialog, if one was shown, can
            // be found by its tag.
            activity.getFragmentManager().executePendingTransactions();
            Fragment purchase = activity.getFragmentManager().findFragmentByTag("PurchaseDlgFragment");
            assertEquals(row[0].toString(), row[2], purchase != null);
            if (purchase != null) {
                ((DialogFragment) purchase).dismiss();
                activity.getFragmentManager().executePendingTransactions();
            }
            Home.add(page, "Widget");
        }
        List<BaseTile> tiles = Home.tiles(page);
        // After paying, only the locked rows are added, so each row ends up with exactly one tile.
        Home.setPaid(activity);
        for (Object[] row : ROWS) {
            if ((Boolean) row[2]) {
                Home.add(page, "Widget");
                Home.pick((String) row[0]);
            }
        }
        page.runUpdate();
        JSONArray saved = AppSorter.loadLayout(activity, page.getPageId());
        // The saved count must equal ROWS.length, and each row's class must be removable once from
        // the live tile classes. Together these show that every row added exactly one tile of its
        // own class.
        assertEquals(ROWS.length, saved.length());
        List<Class<?>> classes = new ArrayList<>();
        for (BaseTile tile : Home.tiles(page)) classes.add(tile.getClass());
        for (Object[] row : ROWS) assertTrue(row[0].toString(), classes.remove(row[1]));
    }
}
