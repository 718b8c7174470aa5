/*
 * Shows an analog clock tile with an optional label, an optional fixed time zone, an option to
 * hide seconds and an AM/PM marker, and by default opens the app that sets alarms. Settings load
 * from JSON in loadSubclassJson and save in putExtraJson. Both the JSON load and the options
 * dialog end in refreshClock, which pushes the values to the views. A page lifecycle listener
 * starts the hands and the minute-aligned AM/PM tick while the page is shown and the app is
 * purchased, and stops them when the page is hidden. The options dialog edits the tile through a
 * static reference that is set on tap and cleared when the dialog stops or is dismissed.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;

public class AnalogClockTile extends ActionTile {
    /**
     * Tile whose options dialog is open. It is set in onDefaultTap, read by
     * OptionsDialog.saveOptions, and cleared in the dialog's onStop and onDismiss; null means
     * there is no tile to write to.
     */
    @SuppressLint("StaticFieldLeak")
    private static AnalogClockTile instance;

    private AnalogClock clockView;
    private TextView labelView;
    private TextView amPmView;
    private View lockedView;
    private String label;
    /**
     * Null means the clock follows the device default zone, and the zone is then not written to
     * JSON.
     */
    private TimeZone timeZone;
    private boolean hideSeconds;
    /**
     * When true, the AM/PM text is hidden and no tick is scheduled. It starts from the system
     * 24-hour setting and is overwritten by JSON or by the dialog's hide AM/PM box.
     */
    private boolean use24Hour;
    /**
     * Recomputed in onAppearanceChanged and returned by hasNoIconShadow.
     */
    private boolean opaqueBg = false;

    private MainActivity.PageLifecycle lockListener = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            // Without a purchase the hands stay stopped, the lock image covers the tile and no
            // tick is started.
            if (!AppSettings2.isPurchased(getContext())) {
                clockView.stop();
                lockedView.setVisibility(VISIBLE);
            } else {
                clockView.start();
                // Runs the tick at once so the AM/PM text is current; the tick also schedules the
                // next minute.
                tickRunnable.run();
                lockedView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onHidden() {
            clockView.stop();
            // Cancels the pending minute tick so nothing runs while the page is hidden.
            removeCallbacks(tickRunnable);
        }
    };

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps at most one tick pending, even when the tick is run
            // again from onShown or refreshClock.
            removeCallbacks(this);
            amPmView.setVisibility(use24Hour ? INVISIBLE : VISIBLE);
            if (!use24Hour) {
                Calendar calendar = Calendar.getInstance();
                // Uses the tile's zone when one is set, so AM/PM agrees with the hands.
                if (timeZone != null) calendar.setTimeZone(timeZone);
                String str = calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
                amPmView.setText(str);
                // Waits until the next whole minute: at 45,000 ms into the minute this waits
                // 15,000 ms. In 24-hour mode nothing is posted, so the tick stops.
                postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
            }
        }
    };

    public AnalogClockTile(Context context) {
        super(context);

        // Default that stays until loadSubclassJson reads the stored flag.
        use24Hour = DateFormat.is24HourFormat(context);

        View innerView = inflate(context, R.layout.layout_tile_analog_clock, null);
        addView(innerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        labelView = findViewById(R.id.textLabel);
        amPmView = findViewById(R.id.textAmPm);
        clockView = innerView.findViewById(R.id.analogClock1);
        lockedView = findViewById(R.id.imageLocked);

        BaseTile.setTextTypeface(labelView);
        BaseTile.setTextTypeface(amPmView);

        // textSize is a percentage of the normal text dimension, and 100 keeps the layout's own
        // size. The product is divided as integers, so 41 px at 150 gives 61 px, not 61.5.
        int textSize = AppSettings.getInt(getContext(), "textSize", 100);
        if (textSize != 100) {
            float size = getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100;
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            amPmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        onAppearanceChanged();
    }

    /**
     * Applies the label, zone and seconds setting, and runs the tick to refresh AM/PM. It is
     * called after a JSON load and after a dialog save.
     */
    private void refreshClock() {
        labelView.setText(label);

        tickRunnable.run();

        clockView.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        clockView.setHideSeconds(hideSeconds);
    }

    /**
     * Picks the icon in this order: a custom icon from the extras, then the icon of the app that
     * resolves the set-alarm intent (its entry is created if missing), then the bundled alarm
     * drawable.
     */
    static Drawable loadIcon(Context context, JSONObject extras) {
        Drawable icon = ActionTile.loadIcon(context, extras);
        if (icon != null) {
            return icon;
        }

        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        ComponentName defaultApp = CommonUtils.resolveComponentForIntent(context, intent, null);
        if (defaultApp != null) {
            String key = ComponentUtils.flattenKey(defaultApp, null);
            AppSettings2 dataManager = AppSettings2.getInstance(context);
            AppInfo app = dataManager.findItem(key);
            if (app == null) {
                app = dataManager.createItem(key);
            }

            if (app != null) {
                return app.getIcon(context, true);
            }
        }

        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_alarm);
    }

    /**
     * Keys must match loadSubclassJson. An empty label, the default zone and a false hide-seconds
     * flag are left out.
     */
    @Override
    protected void putExtraJson(JSONObject json) throws JSONException {
        super.putExtraJson(json);

        if (!TextUtils.isEmpty(label)) json.put("l", label);
        if (timeZone != null) json.put("tz", timeZone.getID());
        if (hideSeconds) json.put("hs", true);
        // Always written, even when false, so that a later load does not fall back to the system
        // setting.
        json.put("ha", use24Hour);
    }

    @Override
    protected boolean hasNoIconShadow() {
        return opaqueBg;
    }

    @Override
    protected Intent getDefaultIntent() {
        // Builds a launch intent for whichever app resolves the set-alarm intent.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        ComponentName defaultApp = CommonUtils.resolveComponentForIntent(getContext(), intent, null);
        return LauncherCompat.getInstance().createLaunchIntent(defaultApp, null);
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();

        // The background goes on the inflated inner layout, which is the tile's first child.
        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));

        opaqueBg = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);

        // One text color tints the hands, the label and the AM/PM text.
        int textColor = BaseTile.getTextColor(getContext(), style);
        clockView.setColor(textColor);
        labelView.setTextColor(textColor);
        amPmView.setTextColor(textColor);
        BaseTile.setTextShadow(labelView);
        BaseTile.setTextShadow(amPmView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only a MainActivity host delivers page show and hide events; in any other context this
        // tile does not start the clock.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            activity.addLifecycle(lockListener);
            // If the activity is already started, onShown runs right away instead of waiting for
            // the next page show.
            if (activity.isStarted()) lockListener.onShown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).removeLifecycle(lockListener);

            clockView.stop();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The clock inset is a tenth of the shorter side minus twice the left padding. For 300x200
        // with 10 px padding, (200 - 20) / 10 gives 18 px per side.
        int pad = (Math.min(w, h) - getPaddingLeft() * 2) / 10;
        clockView.setPadding(pad, pad, pad, pad);
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
        // A focused tile grows its core layout by 3.75 percent.
        float scale = hasFocus ? 1.0375f : 1;
        View coreView = findViewById(R.id.layoutCore);

        coreView.setScaleX(scale);
        coreView.setScaleY(scale);
    }

    @Override
    protected void onSettingsApplied() {
        // Without a purchase the purchase dialog opens and super is skipped, so the settings are
        // not applied. The context must be an Activity.
        if (!AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
            return;
        }

        super.onSettingsApplied();
    }

    @Override
    protected void loadSubclassJson(JSONObject json) throws JSONException {
        super.loadSubclassJson(json);

        label = json.has("l") ? json.getString("l") : null;
        timeZone = json.has("tz") ? TimeZone.getTimeZone(json.getString("tz")) : null;
        // Only the key's presence counts, which matches putExtraJson writing the key only when
        // true.
        hideSeconds = json.has("hs");
        // A missing key falls back to the device's 24-hour setting.
        use24Hour = json.has("ha") ? json.getBoolean("ha") : DateFormat.is24HourFormat(getContext());

        refreshClock();
    }

    @Override
    protected void onDefaultTap() {
        // Makes this tile the dialog's target before the dialog shows; the dialog reaches the tile
        // only through this field.
        instance = this;

        Bundle args = new Bundle();
        if (label != null) args.putString("label", label);
        if (timeZone != null) args.putString("timezone", timeZone.getID());
        args.putBoolean("hideSeconds", hideSeconds);
        // The dialog's hide AM/PM box mirrors use24Hour.
        args.putBoolean("hideAmPm", use24Hour);

        DialogFragment dialog = new OptionsDialog();
        dialog.setArguments(args);
        dialog.show(((Activity) getContext()).getFragmentManager(), "TileClock.OptionsDlgFragment");
    }

    public static class OptionsDialog extends DialogFragment {
        /**
         * Copies the label, zone, hide-seconds flag and AM/PM box into the tile and applies them,
         * or does nothing if the target was cleared. An empty label is stored as an empty string,
         * which putExtraJson then omits.
         */
        private void saveOptions(DialogInterface dialog, int which) {
            if (instance != null) {
                instance.label = ((EditText) getDialog().findViewById(R.id.editLabel)).getText().toString();

                Spinner spinner = getDialog().findViewById(R.id.spinnerTimezone);
                // Position 0 is the Default entry, which means no fixed zone.
                if (spinner.getSelectedItemPosition() == 0) {
                    instance.timeZone = null;
                } else {
                    // getSelectedItem goes through the adapter's getItem override, so it returns
                    // the zone ID string.
                    instance.timeZone = TimeZone.getTimeZone((String) spinner.getSelectedItem());
                }

                instance.hideSeconds = ((CheckBox) getDialog().findViewById(R.id.checkHideSec)).isChecked();
                instance.use24Hour = ((CheckBox) getDialog().findViewById(R.id.checkHideAmPm)).isChecked();

                instance.refreshClock();
                instance.refresh();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            View layout = inflate(getActivity(), R.layout.dlg_tile_analog_clock_options, null);

            // setup timezones
            Spinner spinner = layout.findViewById(R.id.spinnerTimezone);
            // The adapter shifts these by one: position 0 is the Default text and position i is
            // zones[i - 1], so the count is length + 1.
            final String[] zones = TimeZone.getAvailableIDs();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, zones) {
                @Override
                public String getItem(int position) {
                    return position == 0 ? getContext().getString(R.string.text_default) : zones[position - 1];
                }

                @Override
                public int getCount() {
                    return zones.length + 1;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            builder.setView(layout);

            if (getArguments().containsKey("label")) {
                ((EditText) layout.findViewById(R.id.editLabel)).setText(getArguments().getString("label"));
            }
            if (getArguments().containsKey("timezone")) {
                String timezone = getArguments().getString("timezone");
                // Maps a saved ID to its spinner position, so zones[5] becomes position 6. An ID
                // that is not in the list leaves the selection unchanged.
                for (int i = 0, icount = zones.length; i < icount; i++) {
                    if (timezone.equals(zones[i])) spinner.setSelection(i + 1);
                }
            } else {
                spinner.setSelection(0);
            }

            ((CheckBox) layout.findViewById(R.id.checkHideSec)).setChecked(getArguments().getBoolean("hideSeconds"));
            ((CheckBox) layout.findViewById(R.id.checkHideAmPm)).setChecked(getArguments().getBoolean("hideAmPm"));

            // OK is handled by AnalogClockDialogClickListener, which is given this fragment.
            builder.setPositiveButton(android.R.string.ok, new AnalogClockDialogClickListener(this));
            // Cancel has no listener, so the dialog closes without writing to the tile.
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        public void onPositive(DialogInterface dialog, int which) {
            saveOptions(dialog, which);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Clearing the target means a closed dialog cannot write to the tile.
            instance = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            // With no target, for example after onStop cleared it while the app was in the
            // background, the dialog closes itself instead of showing options.
            if (instance == null) dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();

            instance = null;
        }
    }
}
