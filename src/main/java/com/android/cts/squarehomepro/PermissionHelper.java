/*
 * Wraps runtime permission checks and requests for one Activity, and shows a notice dialog listing
 * the permissions with icons and labels. Entries can be single permissions or permission-group
 * names, recognized by ".permission-group.". Permissions the device does not define are ignored in
 * both checking and requesting. requestPermissions stores one callback and uses request code 1.
 * The activity has to pass its result to onRequestPermissionsResult, which checks again and calls
 * onGranted or onDenied once, then clears the callback.
 */
package com.android.cts.squarehomepro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.ss.launcher.utils.LauncherCompat;

public class PermissionHelper {
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    private Activity activity;
    /**
     * Holds one pending callback. A second request before the result arrives replaces the first
     * callback, which is then never called.
     */
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the input order and drops every entry that isPermissionInstalled rejects.
     */
    private static List<String> filterInstalled(Context context, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (isPermissionInstalled(context, permissions[i]))
                result.add(permissions[i]);
        }
        return result;
    }

    /**
     * Returns null when the permission has no group. On API 29 and later, groups ending in
     * ".UNDEFINED" are mapped to a platform group for four known permissions, and every other
     * permission yields null. An unknown group name throws NameNotFoundException, which the
     * callers catch.
     */
    private static PermissionGroupInfo getPermissionGroup(PackageManager pm, PermissionInfo info) throws PackageManager.NameNotFoundException {
        if (info.group == null)
            return null;

        String groupName;

        if (Build.VERSION.SDK_INT > 28 && info.group.endsWith(".UNDEFINED")) {
            // map known permissions with an undefined group to their platform group
            switch (info.name) {
            case Manifest.permission.READ_CALENDAR:
                groupName = Manifest.permission_group.CALENDAR;
                break;
            case Manifest.permission.CALL_PHONE:
                groupName = Manifest.permission_group.PHONE;
                break;
            case Manifest.permission.CAMERA:
                groupName = Manifest.permission_group.CAMERA;
                break;
            case Manifest.permission.READ_CONTACTS:
                groupName = Manifest.permission_group.CONTACTS;
                break;
            default:
                return null;
            }
        } else
            groupName = info.group;

        return pm.getPermissionGroupInfo(groupName, 0);
    }

    /**
     * Prefers the group icon over the permission's own icon. Any lookup failure falls through to
     * the bundled generic permission icon.
     */
    private static Drawable loadPermissionIcon(Context context, String permission) {
        PackageManager pm = context.getPackageManager();

        try {
            if (permission.contains(".permission-group."))
                return pm.getPermissionGroupInfo(permission, 0).loadIcon(pm);

            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            PermissionGroupInfo group;

            if ((group = getPermissionGroup(pm, info)) != null)
                return group.loadIcon(pm);

            return info.loadIcon(pm);
        } catch (Exception ignored) {}

        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_permission_black);
    }

    /**
     * Returns the group label when there is one, and otherwise the permission's description rather
     * than its label. It returns null when a lookup fails.
     */
    public static CharSequence loadPermissionLabel(Context context, String permission) {
        PackageManager pm = context.getPackageManager();

        try {
            if (permission.contains(".permission-group."))
                return pm.getPermissionGroupInfo(permission, 0).loadLabel(pm);

            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            PermissionGroupInfo group;

            if ((group = getPermissionGroup(pm, info)) != null)
                return group.loadLabel(pm);

            return info.loadDescription(pm);
        } catch (Exception ignored) {}

        return null;
    }

    private static boolean isPermissionInstalled(Context context, String permission) {
        PackageManager pm = context.getPackageManager();

        try {
            // Only the exception matters for groups: an unknown group name throws and so returns
            // false.
            if (permission.contains(".permission-group."))
                pm.getPermissionGroupInfo(permission, 0);
            else if (pm.getPermissionInfo(permission, 0) == null)
                return false;
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    private void handleDialogConfirm(String[] permissions, PermissionCallback callback,
                                     DialogInterface dialog, int which) {
        requestPermissions(permissions, callback);
    }

    public boolean hasPermissions(String[] permissions) {
        // Before API 23, permissions are granted at install time, so they count as held.
        if (Build.VERSION.SDK_INT < 23) return true;

        for (int i = 0; i < permissions.length; i++) {
            // Undefined permissions are skipped so they cannot block the result. A value other
            // than 0 (PERMISSION_GRANTED) means the permission is missing. An empty array returns
            // true.
            if (isPermissionInstalled(activity, permissions[i]) && (androidx.core.content.ContextCompat.checkSelfPermission(activity, permissions[i]) != 0))
                return false;
        }
        return true;
    }

    public void onDialogConfirm(String[] permissions, PermissionCallback callback,
                                DialogInterface dialog, int which) {
        handleDialogConfirm(permissions, callback, dialog, which);
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions) {
        // Code 1 matches requestPermissions. Other codes return false so the caller can handle
        // them itself.
        if (requestCode != 1)
            return false;

        // The outcome comes from hasPermissions on the permissions passed in, not from the grant
        // results.
        if (hasPermissions(permissions)) {
            if (callback != null)
                callback.onGranted();
        } else if (callback != null) {
            callback.onDenied();
        }
        // Clearing the callback stops a later result for code 1 from firing the same callback
        // again.
        callback = null;

        return true;
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.callback = callback;

        // The same filter is used as in hasPermissions, so the system is only asked for
        // permissions that exist on this device.
        List<String> filtered = filterInstalled(activity, permissions);
        String[] arr = new String[filtered.size()];

        for (int i = 0; i < filtered.size(); i++)
            arr[i] = filtered.get(i);

        androidx.core.app.ActivityCompat.requestPermissions(activity, arr, 1);
    }

    /**
     * Grants need no further action. After a denial, a false rationale flag sends the user to this
     * activity's app details page.
     */
    void showPermissionPrompt(String permission, int messageRes) {
        showPermissionDialog(new String[] { permission }, messageRes, new PermissionCallback() {
            @Override
            public void onGranted() {}

            @Override
            public void onDenied() {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // permission has been denied forever; open settings
                    ComponentName cn = new ComponentName(activity.getPackageName(), activity.getClass().getCanonicalName());
                    LauncherCompat.getInstance().openAppDetails(activity, cn, null, null, null);
                }
            }
        });
    }

    void showPermissionDialog(String[] permission, int desc, PermissionCallback callback) {
        View layout = View.inflate(activity, R.layout.dlg_permission, null);

        // A desc of 0 keeps the text that the layout already has.
        if (desc != 0) {
            TextView textDesc = layout.findViewById(R.id.textDesc);
            textDesc.setText(desc);
        }

        ListView lvItems = layout.findViewById(R.id.listView);
        lvItems.setVerticalFadingEdgeEnabled(true);
        lvItems.setAdapter(new ArrayAdapter<String>(activity, 0, permission) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when the list supplies one, and inflates a row only for new
                // views.
                if (convertView == null)
                    convertView = View.inflate(getContext(), R.layout.item_icon_text, null);

                ImageView icon = convertView.findViewById(R.id.icon);
                // Icons get a fixed grey tint and 10dp padding, whatever drawable is loaded for
                // the row.
                icon.setColorFilter(0xff888888);

                int pad = (int)CommonUtils.dpToPx(getContext(), 10);
                icon.setPadding(pad, pad, pad, pad);

                TextView text = convertView.findViewById(R.id.text);

                icon.setImageDrawable(loadPermissionIcon(getContext(), permission[position]));
                text.setText(loadPermissionLabel(getContext(), permission[position]));

                return convertView;
            }
        });

        TitledDialogBuilder dlg = new TitledDialogBuilder(activity);
        dlg.setTitle(R.string.l_lk_notice).setView(layout);
        // There is only an OK button, given this helper, the permissions and the callback, so the
        // callback runs only through that path.
        dlg.setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, permission, callback));
        dlg.show();
    }
}
