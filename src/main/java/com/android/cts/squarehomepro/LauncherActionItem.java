/*
 * Represents a panel item bound to one built-in launcher action, identified by an id from 0 to 14
 * and stored in JSON under "i". Each id maps through switches to an icon, a label and a launch
 * behavior; most behaviors call into MainActivity and do nothing from any other context.
 * showLauncherActionMenu shows a list popup of the same actions, and access$100 turns a clicked
 * row position back into an id through actionOrder. The icon array, the string-array entries and
 * actionOrder must therefore stay in the same order.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import com.ss.iconpack.IconPackLoader;
import com.ss.view.ListPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActionItem extends PanelItem {

    /**
     * Receives the chosen action id, not the row position in the menu.
     */
    public interface ActionListener {
        void onAction(int action);
    }

    // Action ids in the order of the launcher action menu entries
    public static final int[] actionOrder = {14, 0, 1, 2, 8, 3, 6, 7, 10, 11, 12, 4, 5, 9, 13};
    /**
     * -1 means no action. It is the default and the result of a missing or unreadable "i", and it
     * is never written to JSON.
     */
    private int action = -1;

    /**
     * Stores the id as given, without a range check. An id outside 0 to 14 gives a null icon, the
     * unknown label and a launch that returns false.
     */
    public static LauncherActionItem create(int action) {
        LauncherActionItem res = new LauncherActionItem();
        res.action = action;
        return res;
    }

    /**
     * Translates a clicked row into an action id: for example, position 0 gives 14 (do nothing)
     * and position 4 gives 8. A position past the 15 entries of actionOrder throws
     * ArrayIndexOutOfBoundsException.
     */
    static void access$100(ActionListener listener, AdapterView parent, View view, int position, long id) {
        listener.onAction(actionOrder[position]);
    }

    public static void showLauncherActionMenu(Activity activity, final ActionListener listener) {
        // Entry k is the icon for actionOrder[k], for example ic_cancel for 14 and ic_power for
        // 13. The exception is id 2, which always shows the unlocked icon here, while getIcon
        // follows the locked setting.
        Integer[] icons = new Integer[]{
                R.drawable.ic_cancel,
                R.drawable.ic_notification,
                R.drawable.ic_settings,
                R.drawable.ic_unlocked,
                R.drawable.ic_page_manager,
                R.drawable.ic_menu,
                R.drawable.ic_apps,
                R.drawable.ic_contacts,
                R.drawable.ic_app_search,
                R.drawable.ic_contact_search,
                R.drawable.ic_search,
                R.drawable.ic_prefs_white,
                R.drawable.ic_recent_apps,
                R.drawable.ic_screen_lock,
                R.drawable.ic_power
        };
        Resources res = activity.getResources();
        // The string array supplies the row labels, which must line up row for row with icons and
        // actionOrder. Clicks reach the listener wrapped in an ItemClickForwarder4.
        ListPopup.showListWithChoice(activity, activity, null, res.getString(R.string.launcher_action), icons, res.getStringArray(R.array.menu_launcher_action_entries), null, 1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new ItemClickForwarder4(listener), null);
    }

    @Override
    public boolean isAvailable(Context context) {
        // Only the open-preferences action, id 4, reports itself as available.
        return action == 4;
    }

    @Override
    public void loadFrom(Context context, JSONObject json) {
        try {
            // A missing key gives -1, and a value that cannot be read as an int is mapped to -1 by
            // the catch.
            action = json.has("i") ? json.getInt("i") : -1;
        } catch (JSONException je) {
            action = -1;
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        Resources res;
        int icon;
        // Every id from 0 to 14 loads from the app's own resources through IconPackLoader; any
        // other id returns null.
        switch (action) {
            case 0:
                res = context.getResources();
                icon = R.drawable.ic_notification;
                break;
            case 1:
                res = context.getResources();
                icon = R.drawable.ic_settings;
                break;
            case 2:
                res = context.getResources();
                // The toggle-lock icon reflects the current "locked" setting and shows unlocked
                // when the setting was never stored.
                icon = AppSettings.getBoolean(context, "locked", false) ? R.drawable.ic_locked : R.drawable.ic_unlocked;
                break;
            case 3:
                res = context.getResources();
                icon = R.drawable.ic_menu;
                break;
            case 4:
                res = context.getResources();
                icon = R.drawable.ic_prefs_white;
                break;
            case 5:
                res = context.getResources();
                icon = R.drawable.ic_recent_apps;
                break;
            case 6:
                res = context.getResources();
                icon = R.drawable.ic_apps;
                break;
            case 7:
                res = context.getResources();
                icon = R.drawable.ic_contacts;
                break;
            case 8:
                res = context.getResources();
                icon = R.drawable.ic_page_manager;
                break;
            case 9:
                res = context.getResources();
                icon = R.drawable.ic_screen_lock;
                break;
            case 10:
                res = context.getResources();
                icon = R.drawable.ic_app_search;
                break;
            case 11:
                res = context.getResources();
                icon = R.drawable.ic_contact_search;
                break;
            case 12:
                res = context.getResources();
                icon = R.drawable.ic_search;
                break;
            case 13:
                res = context.getResources();
                icon = R.drawable.ic_power;
                break;
            case 14:
                res = context.getResources();
                icon = R.drawable.ic_cancel;
                break;
            default:
                return null;
        }
        return IconPackLoader.loadDrawable(context, res, icon);
    }

    @Override
    public CharSequence getLabel(Context context) {
        int text;
        // Ids outside 0 to 14, including the -1 default, fall back to the unknown label.
        switch (action) {
            case 0:
                text = R.string.expand_noti_panel;
                break;
            case 1:
                text = R.string.expand_settings_panel;
                break;
            case 2:
                text = R.string.toggle_lock;
                break;
            case 3:
                text = R.string.open_menu;
                break;
            case 4:
                text = R.string.open_preferences;
                break;
            case 5:
                text = R.string.open_recent_apps;
                break;
            case 6:
                text = R.string.applications;
                break;
            case 7:
                text = R.string.contacts;
                break;
            case 8:
                text = R.string.open_page_manager;
                break;
            case 9:
                text = R.string.screen_lock;
                break;
            case 10:
                text = R.string.app_search;
                break;
            case 11:
                text = R.string.contact_search;
                break;
            case 12:
                text = R.string.search;
                break;
            case 13:
                text = R.string.power_dialog;
                break;
            case 14:
                text = R.string.do_nothing;
                break;
            default:
                text = R.string.unknown;
                break;
        }
        return context.getString(text);
    }

    @Override
    public int getType() {
        // Fixed item type code 1 for launcher actions, distinct from the 100 used by
        // AppIntentActionItem.
        return 1;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public boolean launch(View v) {
        // Returns true when the action ran. The actions that need MainActivity return false from
        // any other context.
        switch (action) {
            case 0:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).getLauncherHelper().setFullscreen(false);
                    return true;
                }
                return false;
            case 1:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).getLauncherHelper().setFullscreen(true);
                    return true;
                }
                return false;
            // Toggle lock returns true even when the context is not MainActivity and nothing ran.
            case 2:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).onLockMenu();
                }
                return true;
            case 3:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).onMenuKey();
                    return true;
                }
                return false;
            case 4:
                // Preferences open through AppSettings from any context, so this action does not
                // need MainActivity.
                AppSettings.openSettings(v.getContext());
                return true;
            case 5:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).toggleRecentApps();
                    return true;
                }
                return false;
            case 6:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).showAppDrawer(v);
                    return true;
                }
                return false;
            case 7:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).showContacts(v);
                    return true;
                }
                return false;
            case 8:
                if (v.getContext() instanceof MainActivity) {
                    // The page manager goes through a static MainActivity helper instead of an
                    // instance call.
                    MainActivity.showMainMenuStatic((MainActivity) v.getContext());
                    return true;
                }
                return false;
            case 9:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).lockScreen(v);
                    return true;
                }
                return false;
            case 10:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).startAppSearch(v);
                    return true;
                }
                return false;
            case 11:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).startContactSearch(v);
                    return true;
                }
                return false;
            case 12:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).startSearch(null, false, null, true);
                    return true;
                }
                return false;
            case 13:
                if (v.getContext() instanceof MainActivity) {
                    ((MainActivity) v.getContext()).openPowerDialog(v);
                    return true;
                }
                return false;
            case 14:
                // Do nothing reports the launch as handled without any side effect.
                return true;
            default:
                return false;
        }
    }

    @Override
    public void showAppDetails(Context context, Rect bounds) {
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // Negative ids, including the -1 default, are not written, so an empty item reloads as -1.
        if (action >= 0) {
            // A failed put is ignored, leaving "i" absent from the result.
            try {
                json.put("i", action);
            } catch (JSONException e) {
            }
        }
        return json;
    }
}
