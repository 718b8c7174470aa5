/*
 * A launcher tile that shows the current time, with an optional label, time zone, AM/PM marker,
 * seconds and next alarm. updateClock rewrites the text and then posts tickRunnable for the next
 * second or minute boundary, but only while the hosting MainActivity is started; clockListener
 * starts the cycle again when the page is shown. Options are saved through putExtraJson and read
 * back in loadSubclassJson using short keys. They are edited in OptionsDialogFragment, which
 * reaches the tile only through the static activeInstance that onDefaultTap sets and that the
 * fragment clears when it is dismissed or stopped.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;

public class ClockTile extends ActionTile {
    /**
     * The tile whose options dialog is open. It is set in onDefaultTap, read by
     * OptionsDialogFragment, and set to null on dismiss or stop, so a fragment that finds it null
     * in onStart closes itself.
     */
    @SuppressLint("StaticFieldLeak")
    private static ClockTile activeInstance;

    private TextView labelView;
    private TextView timeView;
    private TextView amPmView;
    private TextView secondsView;
    private ViewGroup alarmLayout;

    private String label;
    private TimeZone timeZone;
    /**
     * Defaults to true. It is written to JSON only when false, as "a", and loadSubclassJson treats
     * the key's presence as false.
     */
    private boolean showAlarm = true;
    private boolean hideSeconds;
    private boolean use24Hour;
    /**
     * Set in onAppearanceChanged from BaseTile.isOpaqueBackground and returned by hasNoIconShadow.
     */
    private boolean transparent = false;
    /**
     * One shared formatter. updateTimeText resets its zone and pattern on every call, and its
     * locale is fixed when the tile is built.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("", AppSettings2.getInstance(getContext()).getLocale());
    /**
     * Registered with MainActivity while the tile is attached. Ticks stop once the activity is no
     * longer started, so showing the page calls updateClock again to restart them.
     */
    private MainActivity.PageLifecycle clockListener = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            updateClock();
        }

        @Override
        public void onHidden() {
        }
    };

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing this runnable first keeps at most one tick pending before updateClock posts
            // the next one.
            removeCallbacks(this);
            updateClock();
        }
    };

    public static class OptionsDialogFragment extends DialogFragment {
        /**
         * Copies the dialog's controls back into the tile. It does nothing once activeInstance has
         * been cleared.
         */
        private void saveOptions(DialogInterface dialog, int which) {
            if (activeInstance == null) return;

            activeInstance.label = ((EditText) getDialog().findViewById(R.id.editLabel)).getText().toString();

            Spinner spinnerTzs = getDialog().findViewById(R.id.spinnerTimezone);

            // Position 0 is the "default" entry the adapter inserts, so it maps to null, meaning
            // the device zone. Any other position yields a zone ID, because getItem returns
            // timezoneIds[position - 1].
            if (spinnerTzs.getSelectedItemPosition() == 0)
                activeInstance.timeZone = null;
            else
                activeInstance.timeZone = TimeZone.getTimeZone((String) spinnerTzs.getSelectedItem());

            CheckBox checkNextAlarm = getDialog().findViewById(R.id.checkNextAlarm);
            activeInstance.showAlarm = checkNextAlarm.isChecked();

            CheckBox checkHideSeconds = getDialog().findViewById(R.id.checkHideSec);
            activeInstance.hideSeconds = checkHideSeconds.isChecked();

            CheckBox check24Hour = getDialog().findViewById(R.id.check24Hour);
            activeInstance.use24Hour = check24Hour.isChecked();

            // updateClock also restarts the tick, so a change to hideSeconds switches between
            // one-second and one-minute delays right away.
            activeInstance.updateClock();
            activeInstance.refresh();
        }

        public void onPositiveClick(DialogInterface dialog, int which) {
            saveOptions(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            View view = View.inflate(getActivity(), R.layout.dlg_tile_clock_options, null);

            Spinner spinnerTzs = view.findViewById(R.id.spinnerTimezone);
            final String[] timezoneIds = TimeZone.getAvailableIDs();
            // The adapter shifts every ID down one row to make room for the default entry. For
            // example, with 600 IDs, getCount is 601, position 1 is timezoneIds[0] and position
            // 600 is timezoneIds[599].
            ArrayAdapter<String> tzsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, timezoneIds) {
                @Override
                public String getItem(int position) {
                    return (position == 0) ? getContext().getString(R.string.text_default) : timezoneIds[position - 1];
                }

                @Override
                public int getCount() {
                    return timezoneIds.length + 1;
                }
            };
            tzsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTzs.setAdapter(tzsAdapter);

            builder.setView(view);

            if (getArguments().containsKey("label"))
                ((EditText) view.findViewById(R.id.editLabel)).setText(getArguments().getString("label"));

            // The match is selected at i + 1 to skip the default row. An ID that is not in the
            // list leaves the spinner on its initial position 0.
            if (getArguments().containsKey("timezone")) {
                String timezone = getArguments().getString("timezone");

                for (int i = 0; i < timezoneIds.length; i++) {
                    if (timezone.equals(timezoneIds[i])) {
                        spinnerTzs.setSelection(i + 1);
                    }
                }
            } else
                spinnerTzs.setSelection(0);

            // onDefaultTap always puts these three booleans, so no default value is needed here.
            CheckBox checkNextAlarm = view.findViewById(R.id.checkNextAlarm);
            checkNextAlarm.setChecked(getArguments().getBoolean("showAlarm"));

            CheckBox checkHideSecs = view.findViewById(R.id.checkHideSec);
            checkHideSecs.setChecked(getArguments().getBoolean("hideSeconds"));

            CheckBox check24Hour = view.findViewById(R.id.check24Hour);
            check24Hour.setChecked(getArguments().getBoolean("hour24"));

            builder.setPositiveButton(android.R.string.ok, new ConfirmClickForwarder(this));
            // Cancel has no listener, so nothing is saved, and onDismiss still clears
            // activeInstance.
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            activeInstance = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            // A fragment that comes back without a tile to save into, for example after the
            // activity was recreated, closes itself.
            if (activeInstance == null)
                dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();

            // Clearing the field here as well means that a dialog left open while the activity
            // stops is dismissed at its next onStart.
            activeInstance = null;
        }
    }

    public ClockTile(Context context) {
        super(context);

        // Follows the system 24-hour setting until loadSubclassJson replaces it.
        use24Hour = DateFormat.is24HourFormat(context);

        addView(View.inflate(context, R.layout.layout_tile_digital_clock, null), -1, -1);

        labelView = findViewById(R.id.textLabel);
        timeView = findViewById(R.id.textTime);
        amPmView = findViewById(R.id.textAmPm);
        secondsView = findViewById(R.id.textSec);
        alarmLayout = findViewById(R.id.layoutAlarm);

        TextView textAlarm = alarmLayout.findViewById(R.id.textAlarm);

        BaseTile.setTextTypeface(labelView);
        BaseTile.setTextTypeface(timeView);
        BaseTile.setTextTypeface(amPmView);
        BaseTile.setTextTypeface(secondsView);
        BaseTile.setTextTypeface(textAlarm);

        // textSize is a percentage of text_normal, computed in integer pixels. For example, 120
        // with a 30px base gives 30 * 120 / 100 = 36px for the label.
        int textSize = AppSettings.getInt(context, "textSize", 100);
        if (textSize != 100)
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100));

        updateClock();
        onAppearanceChanged();
    }

    /**
     * The time is set to 26% of size, and the AM/PM marker and seconds to 12%. For example, size
     * 400 gives 104px and 48px. INVISIBLE keeps the label's space in compact layouts. The alarm
     * row is checked again because its rule depends on the time text size.
     */
    private void applyTextSize(int size) {
        int orientation = BaseTile.getOrientation(getContext());
        int columns = BaseTile.getColumnCount(getContext());

        if (isCompact(orientation, columns)) {
            labelView.setVisibility(INVISIBLE);
        } else {
            labelView.setVisibility(VISIBLE);
        }

        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .26f);
        amPmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .12f);
        secondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .12f);

        updateAlarmView();
    }

    private void updateClock() {
        labelView.setText(label);

        // Both updates run before the next tick is scheduled, so the label, time and alarm are
        // refreshed together.
        updateTimeText();
        updateAlarmView();

        // Outside a started MainActivity nothing is posted, and the clock stays fixed until
        // onShown or an options change calls updateClock.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).isStarted()) {
            if (hideSeconds) {
                // The delay is to the next epoch boundary. At ...:42.300 with seconds hidden,
                // 60000 - 42300 = 17700 ms. With seconds shown, 1000 - 300 = 700 ms.
                postDelayed(tickRunnable, 60000 - System.currentTimeMillis() % 60000);
            } else {
                postDelayed(tickRunnable, 1000 - System.currentTimeMillis() % 1000);
            }
        }
    }

    private void updateAlarmView() {
        // The alarm row is hidden when it is disabled, or when half of the height left beside the
        // time text is under 90% of the row's height minus its top padding. For example, height
        // 320, padding 10+10 and 104px text gives (300 - 104) / 2 = 98. A 60px row with no padding
        // needs 54, so it is shown. Before layout the height is 0, so the row stays hidden.
        if (!showAlarm || (getHeight() - getPaddingTop() - getPaddingBottom() - (int)timeView.getTextSize()) / 2 < (alarmLayout.getHeight() - alarmLayout.getPaddingTop()) * 9 / 10) {
            alarmLayout.setVisibility(INVISIBLE);
        } else {
            Context context = getContext();
            AlarmManager.AlarmClockInfo info;
            String alarm = null;

            // The next AlarmClockInfo is preferred, shown as weekday and time in the locale's best
            // pattern, using k (1 to 24) or h (1 to 12) as the system 24-hour setting dictates,
            // not use24Hour.
            if ((info = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock()) != null) {
                Locale locale = AppSettings2.getInstance(context).getLocale();
                String format = DateFormat.getBestDateTimePattern(locale, android.text.format.DateFormat.is24HourFormat(context) ? "E k:mm" : "E h:mm");

                SimpleDateFormat sef = new SimpleDateFormat(format, locale);
                alarm = sef.format(new Date(info.getTriggerTime()));
            } else {
                // Without an AlarmClockInfo it falls back to the text stored in the system
                // NEXT_ALARM_FORMATTED setting.
                alarm = Settings.System.getString(getContext().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
            }

            // A null or empty text from either source hides the row.
            if (TextUtils.isEmpty(alarm)) {
                alarmLayout.setVisibility(INVISIBLE);
            } else {
                alarmLayout.setVisibility(VISIBLE);
                ((TextView)alarmLayout.findViewById(R.id.textAlarm)).setText(alarm);
            }
        }
    }

    private void updateTimeText() {
        // Cancels any pending tick so that updateClock can post exactly one fresh tick.
        removeCallbacks(tickRunnable);

        // One Date feeds all three fields, so the hour, the marker and the seconds always agree.
        Date date = Calendar.getInstance().getTime();

        // A null zone means the device default as it is when this runs, so zone changes are
        // followed.
        formatter.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        formatter.applyPattern(use24Hour ? "HH:mm" : "h:mm");

        timeView.setText(formatter.format(date));

        if (use24Hour) {
            amPmView.setVisibility(GONE);
        } else {
            amPmView.setVisibility(VISIBLE);

            formatter.applyPattern("a");
            String amPmText = formatter.format(date);

            // A marker longer than two characters is replaced by a plain AM or PM taken from a
            // Calendar in the same zone. For example, 15:00 gives "PM".
            if (amPmText.length() > 2) {
                Calendar zoned = Calendar.getInstance(formatter.getTimeZone());
                zoned.setTime(date);
                amPmText = zoned.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            }

            amPmView.setText(amPmText);
        }

        if (hideSeconds) {
            secondsView.setVisibility(GONE);
        } else {
            secondsView.setVisibility(VISIBLE);

            formatter.applyPattern("ss");
            String secondsText = formatter.format(date);

            secondsView.setText(secondsText);
        }
    }

    /**
     * Uses the action's own icon first, then the icon of the app that handles ACTION_SET_ALARM
     * (creating its AppSettings2 entry if none exists), and finally the bundled clock drawable.
     */
    static Drawable loadIcon(Context context, JSONObject action) {
        Drawable drawable = ActionTile.loadIcon(context, action);
        if (drawable != null) return drawable;

        ComponentName cn;
        if ((cn = CommonUtils.resolveComponentForIntent(context,
                new Intent(AlarmClock.ACTION_SET_ALARM), null)) != null) {
            String key = ComponentUtils.flattenKey(cn, null);
            AppInfo item;
            AppSettings2 as = AppSettings2.getInstance(context);
            if ((item = as.findItem(key)) == null)
                item = as.createItem(key);
            if (item != null)
                return item.getIcon(context, true);
        }

        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_digital_clock);
    }

    public void resize(int textSize) {
        applyTextSize(textSize);
    }

    @Override
    protected void putExtraJson(JSONObject json) throws JSONException {
        super.putExtraJson(json);

        if (!TextUtils.isEmpty(label)) {
            json.put("l", label);
        }

        if (timeZone != null) {
            json.put("tz", timeZone.getID());
        }

        json.put("h24", use24Hour);

        if (hideSeconds)
            json.put("hs", true);

        if (!showAlarm)
            json.put("a", false);
    }

    @Override
    protected boolean hasNoIconShadow() {
        return transparent;
    }

    @Override
    protected Intent getDefaultIntent() {
        // Tapping is meant to launch whichever app resolves ACTION_SET_ALARM.
        Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
        ComponentName cn =
                CommonUtils.resolveComponentForIntent(getContext(), alarmIntent, null);

        return LauncherCompat.getInstance().createLaunchIntent(cn, null);
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    protected void onAppearanceChanged() {
        // Applies the style's background and text color to every text view and shadow, and tints
        // the alarm icon with SRC_IN so that only its shape takes the color.
        int style = getStyle();

        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));
        transparent = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);

        int textColor = BaseTile.getTextColor(getContext(), style);
        labelView.setTextColor(textColor);
        timeView.setTextColor(textColor);
        amPmView.setTextColor(textColor);
        secondsView.setTextColor(textColor);

        TextView textAlarm = alarmLayout.findViewById(R.id.textAlarm);
        textAlarm.setTextColor(textColor);

        BaseTile.setTextShadow(labelView);
        BaseTile.setTextShadow(timeView);
        BaseTile.setTextShadow(amPmView);
        BaseTile.setTextShadow(secondsView);
        BaseTile.setTextShadow(textAlarm);

        ImageView icon = alarmLayout.findViewById(R.id.icon);
        icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration here is paired with removal in onDetachedFromWindow, so a detached tile
        // receives no onShown calls.
        if (getContext() instanceof MainActivity)
            ((MainActivity) getContext()).addLifecycle(clockListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getContext() instanceof MainActivity)
            ((MainActivity) getContext()).removeLifecycle(clockListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Width is capped at twice the height, so short tiles are limited by their height. For
        // example, 400x150 gives min(400, 300) = 300.
        int size = Math.min(w, h * 2);

        // The size is applied later through a posted IndexedRunnable instead of during the size
        // change itself.
        post(new IndexedRunnable(this, size));
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
        View core = findViewById(R.id.layoutCore);
        // A focused tile grows its core layout by 3.75% on both axes.
        float scale = focused ? 1.0375f : 1;
        core.setScaleX(scale);
        core.setScaleY(scale);
    }

    @Override
    protected void loadSubclassJson(JSONObject opt) throws JSONException {
        super.loadSubclassJson(opt);

        label = opt.has("l") ? opt.getString("l") : null;
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize.
        timeZone = opt.has("tz") ? TimeZone.getTimeZone(opt.getString("tz")) : null;
        // A missing "h24" falls back to the current system 24-hour setting.
        use24Hour = opt.has("h24") ? opt.getBoolean("h24") : DateFormat.is24HourFormat(getContext());
        hideSeconds = opt.has("hs");
        showAlarm = !opt.has("a");
    }

    @Override
    protected void onDefaultTap() {
        // Must be set before show, because the fragment's onStart dismisses itself when
        // activeInstance is null.
        activeInstance = this;

        Bundle args = new Bundle();
        // A null label or zone is left out, so the dialog keeps its empty text field and selects
        // the default zone row.
        if (label != null) args.putString("label", label);
        if (timeZone != null) args.putString("timezone", timeZone.getID());
        args.putBoolean("hour24", use24Hour);
        args.putBoolean("hideSeconds", hideSeconds);
        args.putBoolean("showAlarm", showAlarm);

        DialogFragment dlg = new OptionsDialogFragment();
        dlg.setArguments(args);
        dlg.show(((Activity)getContext()).getFragmentManager(), "TileClock.OptionsDlgFragment");
    }
}
