/*
 * Shows a confirmation dialog for a shortcut pin request on Android 8.0 (API 26) and later,
 * displaying the shortcut's badged icon and short label. The activity opens the dialog only when
 * MainActivity has a live instance, the API level is at least 26 and the "locked" setting is
 * false; otherwise it shows a toast where needed and finishes. The OK button hands the fragment to
 * a PinDialogClickListener, and confirm runs addShortcut, which stores the shortcut on a page from
 * MainActivity and then accepts the request. Dismissing the dialog finishes the host activity.
 */
package com.android.cts.squarehomepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.utils.LaunchItem;
import com.ss.launcher.utils.ShortcutInfoWrapper;

public class ConfirmPinActivity extends Activity {
    public static class ConfirmShortcutDialog extends DialogFragment {
        /**
         * Both fields are filled on first use and reused, so the service and the request are
         * fetched once per fragment.
         */
        private LauncherApps launcherApps;
        private LauncherApps.PinItemRequest pinRequest;

        @TargetApi(Build.VERSION_CODES.O)
        private LauncherApps getLauncherApps() {
            if (launcherApps == null)
                launcherApps = (LauncherApps) getActivity().getSystemService(LAUNCHER_APPS_SERVICE);
            return launcherApps;
        }

        @TargetApi(Build.VERSION_CODES.O)
        private LauncherApps.PinItemRequest getPinRequest() {
            if (pinRequest == null)
                pinRequest = getLauncherApps().getPinItemRequest(getActivity().getIntent());
            return pinRequest;
        }

        private LaunchItem getShortcutItem() {
            // Any exception, such as a null request, yields null, and so does an API level below
            // 26; callers treat null as failure.
            try {
                if (Build.VERSION.SDK_INT >= 26)
                    return new ShortcutInfoWrapper(getPinRequest().getShortcutInfo());
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        /**
         * Each path ends in exactly one toast: no page, added, or failed.
         */
        private void addShortcut(DialogInterface dialog, int which) {
            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                AppSorter sorter = main.getPageForShortcut();
                // With no page available, it returns without accepting, so the pin request is
                // never confirmed.
                if (sorter == null) {
                    Toast.makeText(getActivity(), R.string.no_page_for_shortcut, Toast.LENGTH_LONG).show();
                    return;
                }

                LaunchItem shortcutItem = getShortcutItem();
                // A false result from sorter.addShortcut falls through to the generic failure
                // toast below.
                if (shortcutItem != null && sorter.addShortcut(shortcutItem)) {
                    String message = getString(R.string.shortcut_added, shortcutItem.getShortLabel().toString());
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // The request is accepted only after the shortcut is stored; the SDK check
                    // guards the API 26 call.
                    if (Build.VERSION.SDK_INT >= 26)
                        getPinRequest().accept();
                    return;
                }
            }

            // Reached when MainActivity has no instance, the shortcut cannot be read, or the page
            // rejects it.
            Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
        }

        public void confirm(DialogInterface dialog, int which) {
            addShortcut(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The themed context is used both to inflate the content and to build the dialog, so
            // the two match.
            Context context = CommonUtils.getThemedContext(getActivity());

            View view = View.inflate(context, R.layout.dlg_add_shortcut, null);
            ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.text);

            LaunchItem shortcutItem = getShortcutItem();
            if (shortcutItem != null) {
                icon.setImageDrawable(shortcutItem.getBadgedIcon(getActivity(), 0));
                name.setText(shortcutItem.getShortLabel());
            } else {
                // On failure the host is finished, but a dialog is still built and returned.
                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }

            TitledDialogBuilder builder = new TitledDialogBuilder(context);
            builder.setTitle(R.string.app_name).setView(view);
            builder.setPositiveButton(android.R.string.ok, new PinDialogClickListener(this));
            // A null listener just dismisses, and onDismiss then finishes the activity.
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // getActivity() returns null once the fragment is detached, so finish() can throw; the
            // exception is ignored.
            try {
                getActivity().finish();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.getInstance() != null && Build.VERSION.SDK_INT >= 26) {
            // A locked layout refuses new shortcuts before any UI is created.
            if (AppSettings.getBoolean(this, "locked", false)) {
                Toast.makeText(this, R.string.cannot_add_shortcut, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // An empty FrameLayout gives the activity content behind the dialog.
            FrameLayout rootView = new FrameLayout(this);
            setContentView(rootView);

            if (MainActivity.getInstance() != null) {
                // A recreated activity gets its dialog back from the fragment manager.
                if (savedInstanceState == null)
                    new ConfirmShortcutDialog().show(getFragmentManager(), ConfirmShortcutDialog.class.getName());
                // The dialog finishes the activity when dismissed
                return;
            } else {
                // This failure path falls through to finish() below.
                Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
            }
        }

        // Reached on every path that did not show the dialog.
        finish();
    }
}
