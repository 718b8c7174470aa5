/*
 * A panel item that wraps an Intent with an optional stored icon path and label. It can be built
 * from a legacy shortcut-creation result, from a contact, or from given values, and it round-trips
 * through toJson and loadFrom under the keys "i", "l" and "u". Missing parts fall back in order:
 * the icon goes from the stored path, to a contact photo or person drawable for quick-contact
 * intents, to the activity's icon. The label goes from the stored label, to the contact's display
 * name, to the activity label, to the "unknown" string. release deletes the icon file this item
 * saved.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import com.ss.launcher.utils.LauncherCompat;

public class ShortcutItem extends PanelItem {

    private String iconPath;
    private String label;
    private Intent intent;

    /**
     * An icon resource is stored as a path built from its resource name. Otherwise a bitmap, taken
     * from the resource extra when that is a Bitmap or else from EXTRA_SHORTCUT_ICON, is written
     * to a new unique file under "scIcons", and that file's path is kept.
     */
    public static ShortcutItem fromShortcut(Context context, Intent data, boolean includeIcon) {
        ShortcutItem item = new ShortcutItem();
        item.intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        if (includeIcon) {
            Object res = data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (res instanceof Intent.ShortcutIconResource) {
                item.iconPath = BitmapLoader.getIconPath(((Intent.ShortcutIconResource) res).resourceName);
            } else {
                Bitmap bm;
                if (res instanceof Bitmap) {
                    bm = (Bitmap) res;
                } else {
                    bm = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                }
                if (bm != null) {
                    String id = HexIdGenerator.nextHexId();
                    File file = CommonUtils.uniqueFile(new File(UiUtils.getSubDir(context, "scIcons"), id), false);
                    item.iconPath = BitmapLoader.getIconPath(file.getAbsolutePath());
                    BitmapLoader.saveBitmap(bm, file);
                }
            }
        } else {
            item.iconPath = null;
        }

        item.label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        return item;
    }

    @SuppressLint("InlinedApi")
    public static ShortcutItem fromContact(CloudSyncHelper.ContactItem contact) {
        ShortcutItem item = new ShortcutItem();
        item.intent = new Intent(ContactsContract.QuickContact.ACTION_QUICK_CONTACT);
        item.intent.setData(contact.getLookupUri());

        item.label = contact.displayName;

        return item;
    }

    public static ShortcutItem create(Intent intent, String iconPath, String label) {
        ShortcutItem item = new ShortcutItem();
        item.intent = intent;
        item.iconPath = iconPath;
        item.label = label;

        return item;
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public void loadFrom(Context context, JSONObject o) {
        label = null;

        if (o.has("i")) try {
            iconPath = o.getString("i");
        } catch (JSONException e) {
        }

        if (o.has("l")) try {
            label = o.getString("l");
        } catch (JSONException e) {
        }

        intent = null;

        if (o.has("u")) try {
            intent = Intent.parseUri(o.getString("u"), 0);
        } catch (URISyntaxException | JSONException e) {
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        AppSettings2 adm = AppSettings2.getInstance(context);
        int dim = adm.getIconSize();

        Drawable d = null;

        if (iconPath != null) {
            d = BitmapLoader.loadDrawable(context, iconPath, dim, dim, true);
        }

        if (d == null && intent != null) {
            if (ContactsContract.QuickContact.ACTION_QUICK_CONTACT.equals(intent.getAction())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String n = CommonUtils.getContactLookupKey(context, intent);
                    Bitmap photo = CommonUtils.loadContactPhoto(context, n, 4);
                    if (photo != null) {
                        d = AppSettings.createAdaptiveIcon(context, new ColorDrawable(Color.WHITE), new BitmapDrawable(context.getResources(), photo));
                    }
                }
                if (d == null) d = ContextCompat.getDrawable(context, R.drawable.ic_person);
            } else try {
                d = context.getPackageManager().getActivityIcon(intent);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return BitmapLoader.normalizeDrawable(context, d);
    }

    @Override
    public CharSequence getLabel(Context context) {
        if (label != null) return label;

        // A contact lookup URI ends in .../lookup/<key>/<id>, so the second-to-last segment is the
        // lookup key. Segments [contacts, lookup, KEY, 42] give "KEY", and more than two segments
        // are required.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT)) {
            List<String> path = intent.getData().getPathSegments();
            String u = null;
            if (path != null && path.size() > 2) u = path.get(path.size() - 2);
            if (u != null) return CommonUtils.getContactDisplayName(context, u);
        }

        PackageManager pm = context.getPackageManager();
        try {
            if (intent != null && intent.getComponent() != null)
                return pm.getActivityInfo(intent.getComponent(), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return context.getString(R.string.unknown);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isResizable() {
        return intent != null && intent.getComponent() != null;
    }

    @Override
    public boolean launch(View v) {
        if (intent != null) {
            Context context = v.getContext();

            // After a successful launch, call and contact intents record a use of their contact.
            if (CommonUtils.startActivityFromIntent(context, intent, CommonUtils.getViewScreenRect(v))) {
                if (CommonUtils.isCallOrContactIntent(intent)) {
                    String n = CommonUtils.getContactLookupKey(context, intent);
                    if (n != null) AppSettings2.getInstance(context).onContactUsed(n);
                }
                return true;
            }

            ComponentName comp = intent.getComponent();
            if (comp != null && context instanceof Activity) {
                try {
                    context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    CommonUtils.showNotInstalledDialog((Activity) context, comp.getPackageName());
                }
            }
        }
        return false;
    }

    @Override
    public void release(Context context) {
        super.release(context);

        if (iconPath != null) {
            File file = BitmapLoader.getIconFile(iconPath);
            if (file != null && file.exists()) file.delete();
        }
    }

    @Override
    public void showAppDetails(Context context, Rect screenRect) {
        // The target user comes from the intent's "android.intent.extra.USER" extra.
        UserHandle p = intent.getParcelableExtra("android.intent.extra.USER");
        LauncherCompat.getInstance().openAppDetails(context, intent.getComponent(), p, screenRect, null);
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = super.toJson();

        if (!TextUtils.isEmpty(iconPath)) {
            try {
                o.put("i", iconPath);
            } catch (JSONException e) {
            }
        }

        if (!TextUtils.isEmpty(label)) {
            try {
                o.put("l", label);
            } catch (JSONException e) {
            }
        }

        if (intent != null) try {
            o.put("u", intent.toUri(0));
        } catch (JSONException e) {
        }

        return o;
    }

    public Intent getIntent() {
        return intent;
    }
}
