/*
 * Panel item that wraps one launcher shortcut, a LaunchItem. It is built either from an API 26+
 * pin request or from a given LaunchItem, restored from and saved to JSON under the key "s", and
 * shown with the shortcut's badged icon and short label. The shortcut is started on launch and
 * unpinned on release. A failed or absent JSON entry leaves the shortcut null, and most methods
 * that use it then fall back to a placeholder label, no launch, no resize or no "s" key.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.ss.launcher.utils.LaunchItem;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.launcher.utils.ShortcutInfoWrapper;

import app.display.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PinnedShortcutItem extends PanelItem {

    private LaunchItem shortcut;

    /**
     * Returns null below API 26 or when the intent carries no pin request. Otherwise the request
     * is accepted before its ShortcutInfo is wrapped, so an item is returned only for a request
     * this launcher has accepted.
     */
    static PinnedShortcutItem fromPinRequest(Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            LauncherApps.PinItemRequest pinRequest = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
            if (pinRequest != null) {
                ShortcutInfo shortcut = pinRequest.getShortcutInfo();
                pinRequest.accept();
                return create(new ShortcutInfoWrapper(shortcut));
            }
        }
        return null;
    }

    static PinnedShortcutItem create(LaunchItem shortcut) {
        PinnedShortcutItem item = new PinnedShortcutItem();
        item.shortcut = shortcut;
        return item;
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public void loadFrom(Context context, JSONObject json) {
        // Clearing first means that a missing "s" key or a parse failure leaves no shortcut, not a
        // stale one.
        shortcut = null;
        if (json.has("s")) {
            try {
                JSONObject shortcutJson = json.getJSONObject("s");
                shortcut = LauncherCompat.getInstance().parseShortcut(context, shortcutJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        Drawable icon = shortcut == null ? null : shortcut.getBadgedIcon(context, BitmapLoader.getIconDensity(context));
        // With uniformIconSize on, bitmap icons are trimmed of transparent borders and returned
        // directly. Every other icon, including null, goes through BitmapLoader.wrapIcon.
        if (icon instanceof BitmapDrawable && AppSettings.getBoolean(context, "uniformIconSize", false)) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            return new BitmapDrawable(context.getResources(), BitmapUtils.trimTransparentBorder(bitmap));
        }
        return BitmapLoader.wrapIcon(context, icon);
    }

    @Override
    public CharSequence getLabel(Context context) {
        return shortcut == null ? context.getString(R.string.unknown) : shortcut.getShortLabel();
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isResizable() {
        // Resizable only when a shortcut is loaded and it names an activity.
        return shortcut != null && shortcut.getActivity() != null;
    }

    @Override
    public boolean launch(View view) {
        if (shortcut != null) {
            Context context = view.getContext();
            shortcut.startShortcut(context, view);
            return true;
        }
        return false;
    }

    @Override
    public void release(Context context) {
        super.release(context);
        if (shortcut != null) {
            // Unpins after the base release, and only when a shortcut was loaded.
            LauncherCompat.getInstance().unpinShortcut(context, shortcut);
        }
    }

    @Override
    public void showAppDetails(Context context, Rect bounds) {
        // Reads the shortcut's activity and user directly, so this method needs a non-null
        // shortcut.
        LauncherCompat.getInstance().openAppDetails(context, shortcut.getActivity(), shortcut.getUser(), bounds, null);
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base JSON. A null shortcut or a serialization failure leaves out "s",
        // which loadFrom later restores as a null shortcut.
        JSONObject json = super.toJson();
        if (shortcut != null) {
            try {
                json.put("s", shortcut.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
