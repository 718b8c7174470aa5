/*
 * Static entry points for adding tiles to a WorkspaceHost. The pick methods open a picker (an
 * activity started for a result, a list popup, a selection dialog or a menu) and hand it a small
 * callback object. The on methods are where the chosen entries land: each builds a tile and calls
 * workspace.addTile. The widget list and the add-on lists are parallel arrays read by the clicked
 * position, so the arrays that label a row and the arrays that decide what it adds must keep the
 * same order and length. Add-ons take two popups: pickAddon lists installed add-on packages, and
 * showAddonDevices lists one package's devices.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.launcher.utils.LaunchItem;
import com.ss.view.ListPopup;

import app.result.ResultHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class AddItemActions {
    /**
     * Reads the package and label at the clicked position from the lists pickAddon built, which
     * stay aligned because pickAddon adds to all of them together or to none, and opens that
     * package's device list.
     */
    static void onAddonPicked(ArrayList<String> packages, MainActivity activity, WorkspaceHost workspace,
            LinkedList<String> labels, AdapterView<?> parent, View view, int position, long id) {
        showAddonDevices(activity, workspace, packages.get(position), labels.get(position));
    }

    /**
     * Runs only for RESULT_OK; a cancelled pick adds nothing. The result intent carries the
     * component and the user, which together form the key used to look up the app's AppInfo.
     */
    static void onApplicationPicked(WorkspaceHost workspace, ResultHost host, int requestCode, int resultCode,
            Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ComponentName component = data.getComponent();
            UserHandle user = LauncherCompat.getInstance().getUser(data);
            // Apps with shortcuts offer a menu to pick one of them or the app itself
            if (LauncherCompat.getInstance().hasShortcuts(host.getActivity2(), component, user)) {
                String key = ComponentUtils.flattenKey(component, user);
                AppInfo item = AppSettings2.getInstance(host.getActivity2()).getItem(key);
                CharSequence label = item.getLabel(host.getActivity2());
                Object[] icons = {item.getIcon(host.getActivity2(), false)};
                String[] extraLabels = {host.getActivity2().getString(R.string.launch_app)};
                // When showShortcutChooser returns true the tile is added later from the listener,
                // so this method returns at once. When it returns false, control falls through and
                // the plain app tile is added below, as for an app without shortcuts.
                if (LauncherCompat.getInstance().showShortcutChooser(host.getActivity2(), host.getActivity2(), null,
                        label, component, user, new LauncherCompat.ShortcutChooserListener() {
                            @Override
                            public void onShortcutSelected(LaunchItem shortcut) {
                                // The user chose one of the app's shortcuts, so the tile targets
                                // that LaunchItem rather than the app.
                                workspace.addTile(new AppTile(workspace.getContext(), shortcut));
                            }

                            @Override
                            public void onItemSelected(int index) {
                                // The chooser has one extra entry, the launch_app label passed in
                                // extraLabels, so any extra-item click adds a tile for the app
                                // itself.
                                workspace.addTile(new AppTile(workspace.getContext(), item.getAppInfo()));
                            }
                        }, icons, extraLabels)) {
                    return;
                }
            }
            // Reached for apps without shortcuts, and when the chooser was not shown.
            String key = ComponentUtils.flattenKey(component, user);
            AppInfo item = AppSettings2.getInstance(host.getActivity2()).getItem(key);
            workspace.addTile(new AppTile(workspace.getContext(), item.getAppInfo()));
        }
    }

    /**
     * The action index chosen in the launcher-action menu becomes the tile's target via
     * LauncherActionItem.create.
     */
    static void onLauncherActionPicked(WorkspaceHost workspace, int action) {
        AppTile tile = new AppTile(workspace.getContext());
        tile.setTarget(LauncherActionItem.create(action));
        workspace.addTile(tile);
    }

    /**
     * Builds the tile straight from the returned shortcut intent, and only for RESULT_OK.
     */
    static void onShortcutPicked(WorkspaceHost workspace, ResultHost host, int requestCode, int resultCode,
            Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            BaseTile tile = new AppTile(workspace.getContext(), data);
            tile.setStyle(2);
            workspace.addTile(tile);
        }
    }

    /**
     * The items picked in the tile-group selection dialog become one TileGroup tile rather than
     * one tile per item.
     */
    static void onTileGroupItemsPicked(WorkspaceHost workspace, List list) {
        workspace.addTile(TileGroup.create(workspace.getContext(), list));
    }

    /**
     * Gets the clicked position of the list built by pickWidgetOrAddon; locked and resIds are that
     * method's flags and resIds arrays, so position indexes both the same way.
     */
    static void onWidgetItemPicked(MainActivity activity, boolean[] locked, Integer[] resIds,
            WorkspaceHost workspace, AdapterView<?> parent, View view, int position, long id) {
        // A row is blocked only when it is flagged as locked and the app is not unlocked; blocked
        // rows open the purchase dialog and add nothing.
        if (!AppSettings2.isUnlocked(activity) && locked[position]) {
            CommonUtils.showPurchaseDialog(activity);
            return;
        }
        BaseTile tile;
        // Chooses the tile class by the row's icon resource. Any icon without its own case,
        // including ic_widget in the first row, goes to the system widget picker in the default
        // branch.
        switch (resIds[position]) {
            case R.drawable.ic_alarm:
                tile = new AnalogClockTile(workspace.getContext());
                break;
            case R.drawable.ic_backup:
                tile = new BackupItem(workspace.getContext());
                break;
            case R.drawable.ic_battery_charging_60:
                tile = new BatterySaverTile(workspace.getContext());
                break;
            case R.drawable.ic_blank:
                tile = new BlankStyleView(workspace.getContext());
                break;
            case R.drawable.ic_calendar:
                tile = new TileCalendar(workspace.getContext());
                break;
            case R.drawable.ic_compass:
                tile = new CompassTile(workspace.getContext());
                break;
            case R.drawable.ic_contacts:
                tile = new ContactsTileView(workspace.getContext());
                break;
            case R.drawable.ic_device_info:
                tile = new SystemMonitorTile(workspace.getContext());
                break;
            case R.drawable.ic_digital_clock:
                tile = new ClockTile(workspace.getContext());
                break;
            case R.drawable.ic_event_note:
                tile = new TileEventCalendar(workspace.getContext());
                break;
            case R.drawable.ic_extension:
                // The extension row adds no tile itself; it opens the add-on package list, and
                // returns so the addTile call at the end is skipped.
                pickAddon(activity, workspace);
                return;
            case R.drawable.ic_flashlight_on:
                tile = new FlashlightTile(workspace.getContext());
                break;
            case R.drawable.ic_image:
                tile = new PhotoSlideTile(workspace.getContext());
                break;
            case R.drawable.ic_memory:
                tile = new MemoryItem(workspace.getContext());
                break;
            case R.drawable.ic_sd_card:
                tile = new SdCardItem(workspace.getContext());
                break;
            default:
                // Picking a widget is asynchronous, so the tile is built in the callback from the
                // allocated widget id and the provider's component, and this method returns
                // without adding anything.
                activity.pickAppWidget(null, new MainActivity.WidgetPickCallback() {
                    @Override
                    public void onWidgetPicked(int appWidgetId, AppWidgetProviderInfo info) {
                        Context context = workspace.getContext();
                        TileAppWidget widgetTile = new TileAppWidget(context, appWidgetId, info.provider);
                        workspace.addTile(widgetTile);
                    }

                    @Override
                    public void onCanceled() {}
                });
                return;
        }
        // Reached by every case that created a tile with break; the cases that return have already
        // handed off to another picker.
        workspace.addTile(tile);
    }

    /**
     * Binds the new tile to the add-on package and to the device id at the clicked position of the
     * ids array that showAddonDevices built.
     */
    static void onAddonDevicePicked(WorkspaceHost workspace, String packageName, String[] ids,
            AdapterView<?> parent, View view, int position, long id) {
        AddOnTile tile = new AddOnTile(workspace.getContext());
        tile.bind(packageName, ids[position]);
        workspace.addTile(tile);
    }

    /**
     * Lists the add-on packages stored in AppSettings2 with their installed icon and label. With
     * no stored packages it returns without showing anything.
     */
    static void pickAddon(MainActivity activity, WorkspaceHost workspace) {
        AppSettings2 prefs = AppSettings2.getInstance(activity);
        List<String> apkNames = prefs.getAddonPackages();
        if (apkNames.size() == 0) {
            return;
        }
        LinkedList<Drawable> drawables = new LinkedList<>();
        LinkedList<String> labels = new LinkedList<>();
        ArrayList<String> packages = new ArrayList<>(apkNames.size());

        PackageManager pm = activity.getPackageManager();

        // A package that can't be found, for example one that is no longer installed, is skipped
        // in all three lists. The lists therefore stay equal in length, and a popup position maps
        // to the right package and label.
        for (String name : apkNames) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(name, 0);
                drawables.add(pm.getApplicationIcon(ai));
                labels.add(pm.getApplicationLabel(ai).toString());
                packages.add(name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The icons and labels shown here are in the same order as packages, and packages and
        // labels go to the click listener.
        ListPopup.showList(activity, activity, null,
                activity.getString(R.string.addon),
                drawables.toArray(), labels.toArray(new String[0]), 0,
                new MainItemClickListener2(packages, activity, workspace, labels));
    }

    /**
     * Starts PickApplicationActivity for a result. The ActivityResultForwarder4 callback receives
     * the chosen app.
     */
    static void pickApplication(MainActivity activity, WorkspaceHost workspace) {
        Intent intent = new Intent(activity, PickApplicationActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.application));
        // Query for apps that have a launcher entry (ACTION_MAIN with CATEGORY_LAUNCHER), passed
        // to the picker as EXTRA_INTENT.
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra(Intent.EXTRA_INTENT, query);
        activity.startActivityWithCallback(intent, R.string.application,
                new ActivityResultForwarder4(workspace));
    }

    /**
     * The menu reports the chosen action index through IndexCallbackForwarder to the given
     * workspace.
     */
    static void pickLauncherAction(MainActivity activity, WorkspaceHost callback) {
        LauncherActionItem.showLauncherActionMenu(activity, new IndexCallbackForwarder(callback));
    }

    /**
     * Starts PickShortcutActivity for a result; ActivityResultForwarder3 receives the returned
     * shortcut intent.
     */
    static void pickShortcut(MainActivity activity, WorkspaceHost workspace) {
        Intent intent = new Intent(activity, PickShortcutActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.shortcut));
        activity.startActivityWithCallback(intent, R.string.shortcut,
                new ActivityResultForwarder3(workspace));
    }

    /**
     * AddonListCallback passes the chosen items on to onTileGroupItemsPicked, which turns them
     * into a single TileGroup tile.
     */
    static void pickTileGroup(MainActivity activity, WorkspaceHost workspace) {
        String title = activity.getString(R.string.tile_group);
        AddonListCallback callback = new AddonListCallback(workspace);
        activity.showSelectionDialog(title, true, null, callback);
    }

    @SuppressLint("NonConstantResourceId")
    static void pickWidgetOrAddon(MainActivity activity, WorkspaceHost callback) {
        AppSettings2 prefs = AppSettings2.getInstance(activity);
        List<String> apkNames = prefs.getAddonPackages();
        Resources res = activity.getResources();
        final Integer[] resIds;
        final String[] names;
        final boolean[] flags;
        
        // When add-on packages exist, the list gains a last ic_extension row, so it has 16 entries
        // instead of 15.
        if (apkNames.size() > 0) {
            // @formatter:off
            resIds = new Integer[] {
                    R.drawable.ic_widget,
                    R.drawable.ic_blank,
                    R.drawable.ic_digital_clock,
                    R.drawable.ic_alarm,
                    R.drawable.ic_calendar,
                    R.drawable.ic_event_note,
                    R.drawable.ic_contacts,
                    R.drawable.ic_device_info,
                    R.drawable.ic_memory,
                    R.drawable.ic_backup,
                    R.drawable.ic_sd_card,
                    R.drawable.ic_battery_charging_60,
                    R.drawable.ic_image,
                    R.drawable.ic_compass,
                    R.drawable.ic_flashlight_on,
                    R.drawable.ic_extension,
            };
            // One flag per resIds entry, in the same order; 16 here to match the 16 icons, with
            // the ic_extension row flagged.
            flags = new boolean[]{
                    false, false, false, true, false, true,
                    true, true, true, true, true, true,
                    false, true, true, true
            };
            // The label array must list its entries in the same order and number as resIds.
            names = res.getStringArray(R.array.menu_pick_widget_and_addon_entries);
            // @formatter:on
        } else {
            // @formatter:off
            resIds = new Integer[]{
                    R.drawable.ic_widget,
                    R.drawable.ic_blank,
                    R.drawable.ic_digital_clock,
                    R.drawable.ic_alarm,
                    R.drawable.ic_calendar,
                    R.drawable.ic_event_note,
                    R.drawable.ic_contacts,
                    R.drawable.ic_device_info,
                    R.drawable.ic_memory,
                    R.drawable.ic_backup,
                    R.drawable.ic_sd_card,
                    R.drawable.ic_battery_charging_60,
                    R.drawable.ic_image,
                    R.drawable.ic_compass,
                    R.drawable.ic_flashlight_on,
            };
            // 15 flags, one for each of the 15 icons in this branch.
            flags = new boolean[]{
                    false, false, false, true, false, true,
                    true, true, true, true, true, true,
                    false, true, true
            };
            // A separate label array without the extension entry, so the labels stay aligned with
            // the shorter icon list.
            names = res.getStringArray(R.array.menu_pick_widget_entries);
            // @formatter:on
        }
        ListPopup.showListFull(activity, activity, null, res.getString(R.string.widget),
                resIds, names, null,
                1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding),
                ImageView.ScaleType.FIT_CENTER,
                false, 0,
                new ListPopup.ItemCallback() {
                    @Override
                    public void bindItem(View view, int pos) {
                        View overlay = view.findViewById(R.id.layoutOverlay);
                        // Shows the overlay on flagged rows only while the user is not premium;
                        // every other row gets INVISIBLE, which hides the overlay but keeps its
                        // space.
                        if (!AppSettings2.getInstance(activity).isPremium() && flags[pos]) {
                            overlay.setVisibility(View.VISIBLE);
                            long duration = AppSettings2.getInstance(activity).getTrialRemainingTime();
                            if (duration > 0) {
                                TextView duraText = overlay.findViewById(R.id.textDaysLeft);
                                // The remaining trial time is in milliseconds, divided by
                                // 86,400,000 to get whole days: 172,800,000 gives 2, and anything
                                // under one day gives 0 while the trial is still running.
                                duraText.setText(activity.getString(R.string.days_left, duration / (1000 * 60 * 60 * 24)));
                            } else {
                                ((ImageView) overlay.findViewById(R.id.imageLocker)).setImageResource(R.drawable.ic_locked);
                                overlay.findViewById(R.id.textDaysLeft).setVisibility(View.GONE);
                            }
                        } else {
                            overlay.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onItemViewCreated(View view) {
                        // The wrapper layout is added to each created row view at -1 by -1, which
                        // is MATCH_PARENT in both directions, so it covers the row.
                        View root = View.inflate(activity, R.layout.layout_preference_wrapper, null);
                        ((ViewGroup) view).addView(root, -1, -1);
                    }
                }, new SelectionItemClickListener(activity, flags, resIds, callback), null);
    }

    /**
     * Asks the add-on for its devices through a provider call, then shows one popup row per
     * device. Any failed call shows a failed toast and shows no list.
     */
    static void showAddonDevices(final MainActivity activity, final WorkspaceHost workspace, final String packageName, String title) {
        ContentResolver resolver = activity.getContentResolver();
        // The provider authority is the add-on's package name.
        Uri uri = Uri.parse("content://" + packageName);
        Bundle ret = resolver.call(uri, "getDeviceIds", null, null);
        String[] ids = ret == null ? null : ret.getStringArray("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_IDS");
        // A null bundle, a missing id array and an empty id array all count as failure.
        if (ids == null || ids.length == 0) {
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
            return;
        }
        Drawable[] drawables = new Drawable[ids.length];
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each id is fetched separately; one null answer abandons the whole list, so there are
            // no half-filled rows.
            ret = resolver.call(uri, "getDeviceInfo", ids[i], null);
            if (ret == null) {
                Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
                return;
            }
            // Icons and names are stored at the same index as their id, so a popup position maps
            // back to ids for ItemClickDelegate.
            drawables[i] = BitmapLoader.loadDrawable(activity, ret.getParcelable("com.android.cts.squarehomepro.addon.EXTRA_DISPLAY_ICON"));
            names[i] = ret.getString("com.android.cts.squarehomepro.addon.EXTRA_DISPLAY_NAME");
        }
        ListPopup.showList(activity, activity, null, title,
                drawables, names, 1,
                new ItemClickDelegate(workspace, packageName, ids));
    }
}
