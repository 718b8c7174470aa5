/*
 * Shows today's date and a short list of upcoming calendar events on a launcher tile, read from
 * the Android calendar provider's Instances table. updateContent is the refresh path. It checks
 * the unlock state and redraws the date. If READ_CALENDAR is granted, it adds calendarObserver to
 * the settings task queue; that task's execute merges timed and all-day instances into
 * pendingEvents by start time, and its run copies them into events, the list behind the ListView
 * adapter. While the MainActivity is started, updateContent re-posts itself for the next minute
 * boundary. Options are saved under short JSON keys and edited in OptionsDialogFragment, which
 * reaches the tile through the static sActiveWidget set on tap.
 */
package com.android.cts.squarehomepro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.display.DisplayUtils;
import app.display.TaskQueue;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.MultiSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tile with a date block (year, month, day, weekday) and an event list whose row count and row
 * height come from the slot size and rowCount.
 */
public class TileEventCalendar extends ActionTile {
    /**
     * The tile whose options dialog is open. onDefaultTap sets it, and the dialog's onDismiss and
     * onStop clear it, so the fragment can write options back into a tile it holds no reference
     * to.
     */
    @SuppressLint("StaticFieldLeak")
    private static TileEventCalendar sActiveWidget;

    private RelativeLayout dayLayout;
    private RelativeLayout yearMonthLayout;
    private TextView yearText;
    private TextView monthText;
    private TextView dayText;
    private TextView weekDayText;
    private TextView permissionText;
    private ListView listView;
    private View lockedImage;

    /**
     * Passed straight into the ArrayAdapter, so it is cleared and refilled in place and never
     * replaced; replacing it would leave the adapter showing the old list.
     */
    private LinkedList<CalendarEvent> events = new LinkedList<>();
    private String accountName;
    /**
     * Holds calendarId values, not display names: the dialog stores CalendarInfo.calendarId here,
     * and the query binds each one to CALENDAR_ID. Null means no calendar filter.
     */
    private String[] calendarNames;
    private boolean allDayEvent = true;
    private boolean hideDate;
    /**
     * Row multiplier for getMaxEventCount; the dialog offers 2 to 4, and 3 is the default, which
     * is left out of the saved JSON.
     */
    private int rowCount = 3;
    /**
     * Shared formatter whose pattern is changed before every use, both for the date texts and for
     * row end times, so each caller must apply its own pattern before formatting.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("", AppSettings2.getInstance(getContext()).getLocale());
    private MainActivity.PageLifecycle contentListener = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            updateContent();
        }

        @Override
        public void onHidden() {
        }
    };
    /**
     * Posted by updateContent to fire at the next whole minute; each updateContent run posts it
     * again, which makes a once-a-minute refresh loop.
     */
    private Runnable refreshTask = this::updateContent;
    /**
     * Set from the background opacity in onAppearanceChanged and returned by hasNoIconShadow.
     */
    private boolean darkText;
    private String[] requiredPermissions = new String[] { Manifest.permission.READ_CALENDAR };

    /**
     * Background-queue job; execute fills pendingEvents and maxCount, and run then publishes them
     * into events, so the two share that state and only run touches the adapter's list.
     */
    private TaskQueue.Task calendarObserver = new TaskQueue.Task() {
        // Sorted by begin ascending through insertSorted; cleared at the start of each execute.
        private ArrayList<CalendarEvent> pendingEvents = new ArrayList<>(30);
        // The visible row limit, computed in execute and reused in run to cap how many events are
        // copied.
        private int maxCount;

        @Override
        public void execute() {
            pendingEvents.clear();
            // Computed once per pass so both queries stop at the same limit; for example rowCount
            // 3 and a slot height of 2 give 6, or 5 when the slot is filled.
            maxCount = getMaxEventCount(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));
            long now = System.currentTimeMillis();
            // Column order matters: the cursor reads below use indexes 1 to 4 for title,
            // description, begin and end.
            String[] fields = new String[] { Instances.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Instances.BEGIN, Instances.END};
            Cursor c = null;
            try {
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                // The Instances URI takes the range start and end as path segments: here from now
                // to 100 days ahead.
                ContentUris.appendId(builder, now);
                ContentUris.appendId(builder, now + DateUtils.DAY_IN_MILLIS * 100);
                String sort = Instances.BEGIN + " ASC";
                Uri uri = builder.build();
                // Keeps timed events that have not ended yet (starting now or later, or still
                // running) and excludes all-day ones. Locale.ENGLISH keeps the numbers in ASCII
                // digits inside the SQL.
                String countDown = String.format(Locale.ENGLISH, "(%s>=%d or %s>%d) and %s=0", Instances.BEGIN, now, Instances.END, now, Instances.ALL_DAY);
                ArrayList<String> args = new ArrayList<>();
                if (accountName != null) {
                    countDown += String.format(" and %s=?", Calendars.ACCOUNT_NAME);
                    args.add(accountName);
                }
                // Each selected id adds a CALENDAR_ID=? term joined by OR with a bound argument;
                // for ids 4 and 7 this appends "and (calendar_id=? or calendar_id=?)" with args 4
                // and 7. An empty array adds nothing.
                if (calendarNames != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String calendarName : calendarNames) {
                        if (sb.length() > 0) {
                            sb.append(" or ");
                        }
                        sb.append(String.format("%s=?", Instances.CALENDAR_ID));
                        args.add(calendarName);
                    }
                    if (sb.length() > 0) {
                        countDown += " and (" + sb.toString() + ")";
                    }
                }

                // A failure here, including a null cursor, lands in the catch below. The events
                // already inserted into pendingEvents stay there.
                c = getContext().getContentResolver().query(uri, fields, countDown, args.toArray(new String[0]), sort);
                while (c.moveToNext()) {
                    StringBuffer buffer = new StringBuffer();
                    // The title is used if it is not blank; otherwise the description takes its
                    // place, and an event with neither gets an empty title.
                    appendLine(buffer, c.getString(1));
                    if (TextUtils.isEmpty(buffer)) {
                        appendLine(buffer, c.getString(2));
                    }

                    CalendarEvent e = new CalendarEvent();
                    e.title = buffer.length() == 0 ? "" : buffer.toString();
                    e.begin = c.getLong(3);
                    e.end = c.getLong(4);
                    e.allDay = false;
                    int insert = insertSorted(e);
                    // Rows arrive in begin order, so once an event lands at index maxCount - 1 or
                    // later the visible rows are full. With maxCount 6, the loop stops after an
                    // insert at index 5.
                    if (insert >= maxCount - 1) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // c is shared with the all-day pass and is not reset after closing. The isClosed
                // check keeps the second finally from closing the first cursor again if the second
                // query throws before reassigning it.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }

            if (allDayEvent) {
                try {
                    // All-day instances are queried and shown shifted by the local time zone offset.
                    long offset = Calendar.getInstance().getTimeZone().getOffset(now);

                    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    // The query window is shifted by the same offset as the stored times below, so
                    // it lines up with the adjusted begin and end values.
                    ContentUris.appendId(builder, now + offset);
                    ContentUris.appendId(builder, now + offset + DateUtils.DAY_IN_MILLIS * 100);
                    String sort = Instances.BEGIN + " ASC";
                    Uri uri = builder.build();
                    // Same shape as the timed query but with ALL_DAY>0, and the comparisons use
                    // the shifted now.
                    String countDown = String.format(Locale.ENGLISH, "(%s>=%d or %s>%d) and %s>0", Instances.BEGIN, now + offset, Instances.END, now + offset, Instances.ALL_DAY);
                    ArrayList<String> args = new ArrayList<>();
                    if (accountName != null) {
                        countDown += String.format(" and %s=?", Calendars.ACCOUNT_NAME);
                        args.add(accountName);
                    }
                    if (calendarNames != null) {
                        StringBuilder sb = new StringBuilder();
                        for (String calendarName : calendarNames) {
                            if (sb.length() > 0) {
                                sb.append(" or ");
                            }
                            sb.append(String.format("%s=?", Instances.CALENDAR_ID));
                            args.add(calendarName);
                        }
                        if (sb.length() > 0) {
                            countDown += " and (" + sb.toString() + ")";
                        }
                    }

                    c = getContext().getContentResolver().query(uri, fields, countDown, args.toArray(new String[0]), sort);
                    while (c.moveToNext()) {
                        StringBuffer buffer = new StringBuffer();
                        appendLine(buffer, c.getString(1));
                        if (TextUtils.isEmpty(buffer)) {
                            appendLine(buffer, c.getString(2));
                        }

                        CalendarEvent e = new CalendarEvent();
                        e.title = buffer.length() == 0 ? "" : buffer.toString();
                        // Subtracting the offset turns a begin of 00:00 UTC into 15:00 UTC of the
                        // previous day at UTC+9, which is 00:00 local on the same date, so
                        // isInProgress and the row times use local days.
                        e.begin = c.getLong(3) - offset;
                        e.end = c.getLong(4) - offset;
                        e.allDay = true;
                        // Merges into the timed events already collected, so an all-day event can
                        // land before them; the loop stops only when an insert falls at index
                        // maxCount - 1 or beyond.
                        int insert = insertSorted(e);
                        if (insert >= maxCount - 1) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        }

        @Override
        public void run() {
            // Copies at most maxCount events, even if the all-day pass left more in pendingEvents.
            events.clear();
            try {
                for (int i = 0; i < pendingEvents.size(); i++) {
                    CalendarEvent e = pendingEvents.get(i);
                    if (events.size() >= maxCount) {
                        break;
                    }
                    events.add(e);
                }
                notifyListChanged();
            } catch (Exception e) {
            }
        }

        // Returns the event's index without adding it if an equal event is already present.
        // Otherwise it inserts before the first event with a later begin, so events with equal
        // begins keep their arrival order. For begins [10, 20] and a new 15, it inserts at index 1
        // and returns 1.
        private int insertSorted(CalendarEvent e) {
            for (int i = 0; i < pendingEvents.size(); i++) {
                CalendarEvent ite = pendingEvents.get(i);
                if (ite.equals(e)) {
                    return i;
                }
                if (ite.begin > e.begin) {
                    pendingEvents.add(i, e);
                    return i;
                }
            }

            pendingEvents.add(e);
            return pendingEvents.size() - 1;
        }

        private void appendLine(StringBuffer sb, String text) {
            // Blank or whitespace-only text is skipped, and non-empty parts are joined with a
            // newline.
            if (text != null && text.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(text);
            }
        }
    };

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

    /**
     * One list row. Times are epoch milliseconds, and for all-day events they are already shifted
     * to local midnight.
     */
    private static class CalendarEvent {
        String title;
        long begin;
        long end;
        boolean allDay;

        @Override
        public boolean equals(Object other) {
            // Compares all four fields, so only identical entries are treated as duplicates by
            // insertSorted.
            return this == other || (other instanceof CalendarEvent && begin == ((CalendarEvent) other).begin && end == ((CalendarEvent) other).end && allDay == ((CalendarEvent) other).allDay && TextUtils.equals(title, ((CalendarEvent) other).title));
        }

        boolean isInProgress() {
            long now = System.currentTimeMillis();
            // The end is exclusive: an event ending at exactly now is no longer in progress.
            return begin <= now && now < end;
        }
    }

    public TileEventCalendar(Context context) {
        super(context);

        FrameLayout frame = new CornerDecorFrame(context);
        addView(frame);

        // The inflated content sits inside a CornerDecorFrame, which is child 0 of the tile;
        // onAppearanceChanged sets its background.
        @SuppressLint("InflateParams") View v = View.inflate(context, R.layout.layout_tile_event_calendar, null);
        CommonUtils.setViewBackground(v, null);
        frame.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lockedImage = v.findViewById(R.id.imageLocked);
        dayLayout = v.findViewById(R.id.layoutDay);
        yearMonthLayout = v.findViewById(R.id.layoutYearMonth);
        yearText = v.findViewById(R.id.textYear);
        monthText = v.findViewById(R.id.textMonth);
        dayText = v.findViewById(R.id.textDay);
        weekDayText = v.findViewById(R.id.textWeekDay);
        permissionText = v.findViewById(R.id.textPermission);
        listView = v.findViewById(R.id.listView);
        // Disabled and not focusable, so the list only displays rows; taps go to the tile, which
        // also intercepts touches.
        listView.setEnabled(false);
        listView.setFocusable(false);

        BaseTile.setTextTypeface(yearText);
        BaseTile.setTextTypeface(monthText);
        BaseTile.setTextTypeface(dayText);
        BaseTile.setTextTypeface(weekDayText);

        // Sizes are set before content and colors, because updateContent and the adapter rows read
        // the sizes these steps set.
        onSlotSizeChanged();
        updateContent();
        onAppearanceChanged();
    }

    private int getLayoutWidth() {
        // The date block width, 27% of a tile; a 200 px tile gives 54 px.
        return BaseTile.getTileSize(getContext()) * 27 / 100;
    }

    private void applyTextSizes(View convertView, int orientation, int columnCount) {
        int height = getRowHeight(orientation, columnCount);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Both lines take a third of the row height, so a 60 px row gets 20 px text.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
        holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
    }

    private int getMaxEventCount(int orientation, int columnCount) {
        // rowCount rows per slot unit, minus half of rowCount, rounded down, when the slot is
        // filled. For rowCount 4 and slot height 2 that is 8 or 7.
        return rowCount * getSlotHeight(orientation, columnCount) - (isSlotFill(orientation, columnCount) ? rowCount / 2 : 0);
    }

    private int getRowHeight(int orientation, int columnCount) {
        ViewGroup root = findViewById(R.id.root);
        View itemLayout = root.getChildAt(0);
        int tileSize = BaseTile.getTileSize(getContext());
        // Takes the slot's pixel height (half a tile less when filled), subtracts twice the tile
        // spacing and the padding of root and of its first child, divides by the event count, then
        // subtracts one divider. Rows therefore fill the list area exactly.
        return (tileSize * getSlotHeight(orientation, columnCount) - (isSlotFill(orientation, columnCount) ? tileSize / 2 : 0) - (int) BaseTile.getTileSpacing(getContext()) * 2 - root.getPaddingTop() - root.getPaddingBottom() - itemLayout.getPaddingTop() - itemLayout.getPaddingBottom()) / (getMaxEventCount(orientation, columnCount)) - listView.getDividerHeight();
    }

    private void updateContent() {
        // While locked, the minute refresh is cancelled, and the lock image replaces the content.
        if (!AppSettings2.isUnlocked(getContext())) {
            removeCallbacks(refreshTask);
            lockedImage.setVisibility(VISIBLE);
            permissionText.setVisibility(INVISIBLE);
            return;
        }
        lockedImage.setVisibility(INVISIBLE);

        updateDateViews();
        updateEvents();
        // The delay aims at the next whole minute: if the current second-of-minute is 45.000, the
        // delay is 15000 ms. Outside a started MainActivity nothing is re-posted, which ends the
        // loop until onShown or another caller runs updateContent again.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).isStarted()) {
            postDelayed(refreshTask, 60000 - System.currentTimeMillis() % 60000);
        }
    }

    private void applyTextColors(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Only new rows get these colors, so after a color change the old rows have to be
        // reclaimed first.
        holder.icon.setImageDrawable(new ColorDrawable(dayText.getTextColors().getDefaultColor()));
        holder.title.setTextColor(dayText.getTextColors());
        holder.subtitle.setTextColor(dayText.getTextColors());
        BaseTile.setTextTypeface(holder.title);
        BaseTile.setTextTypeface(holder.subtitle);
    }

    private void updateDateViews() {
        // Removes any pending refresh so that only the one posted afterwards in updateContent
        // stays queued.
        removeCallbacks(refreshTask);
        int visibility = hideDate ? View.GONE : View.VISIBLE;
        dayLayout.setVisibility(visibility);
        yearMonthLayout.setVisibility(visibility);
        Date date = Calendar.getInstance().getTime();
        dateFormat.applyPattern("yyyy");
        yearText.setText(dateFormat.format(date));
        dateFormat.applyPattern("MMMM");
        monthText.setText(dateFormat.format(date));
        dateFormat.applyPattern("d");
        dayText.setText(dateFormat.format(date));
        dateFormat.applyPattern("EEE");
        weekDayText.setText(dateFormat.format(date));
    }

    private void updateEvents() {
        // Needs the context to be a MainActivity. Without the permission, the list is emptied and
        // a notice is shown instead of querying.
        if (((MainActivity) getContext()).getPermissionHelper().hasPermissions(requiredPermissions)) {
            permissionText.setVisibility(INVISIBLE);
            AppSettings2.getInstance(getContext()).getTaskQueue().add(calendarObserver);
        } else {
            permissionText.setVisibility(VISIBLE);
            events.clear();
            notifyListChanged();
        }
    }

    private void notifyListChanged() {
        // Before onAttachedToWindow the list has no adapter, and the instanceof check also covers
        // that null case.
        if (listView.getAdapter() instanceof ArrayAdapter) {
            ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    static Drawable loadIcon(Context context, JSONObject json) {
        // Order of preference: an icon from the tile's JSON, then the icon of the launcher's
        // calendar app (an app item is created for it if missing), then the built-in calendar
        // drawable.
        Drawable icon = ActionTile.loadIcon(context, json);
        if (icon != null) {
            return icon;
        }

        ComponentName cn = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_CALENDAR);
        if (cn != null) {
            String key = ComponentUtils.flattenKey(cn, null);
            AppSettings2 adm = AppSettings2.getInstance(context);
            AppInfo app = adm.findItem(key);
            if (app == null) {
                app = adm.createItem(key);
            }
            if (app != null) {
                return app.getIcon(context, true);
            }
        }

        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_calendar);
    }

    @Override
    protected void putExtraJson(JSONObject out) throws JSONException {
        super.putExtraJson(out);

        // Only values that differ from the defaults are written; loadSubclassJson treats a missing
        // key as the default.
        if (accountName != null) {
            out.put("c", accountName);
        }
        if (calendarNames != null) {
            JSONArray calendarNameJs = new JSONArray();
            for (String name : calendarNames) {
                calendarNameJs.put(name);
            }
            // The ids are stored as the string form of a JSON array, not as a nested array, and
            // loadSubclassJson parses that string back.
            out.put("n", calendarNameJs.toString());
        }
        if (!allDayEvent) {
            // Only the key's presence matters: loadSubclassJson sets allDayEvent false whenever
            // "a" exists, whatever its value.
            out.put("a", false);
        }
        if (hideDate) {
            out.put("h", true);
        }
        if (rowCount != 3) {
            out.put("r", rowCount);
        }
    }

    @Override
    protected Intent getDefaultIntent() {
        return LauncherCompat.getInstance().createLaunchIntent(CommonUtils.findLauncherComponent(getContext(), Intent.CATEGORY_APP_CALENDAR), null);
    }

    @Override
    public int getType() {
        return 1000;
    }

    @Override
    protected int getDefaultWidthCount() {
        return 2;
    }

    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();
        // Child 0 is the CornerDecorFrame added in the constructor.
        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));
        darkText = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);

        int textColor = BaseTile.getTextColor(getContext(), style);
        yearText.setTextColor(textColor);
        monthText.setTextColor(textColor);
        dayText.setTextColor(textColor);
        weekDayText.setTextColor(textColor);
        permissionText.setTextColor(textColor);
        listView.getDivider().setTint(textColor);

        BaseTile.setTextShadow(yearText);
        BaseTile.setTextShadow(monthText);
        BaseTile.setTextShadow(dayText);
        BaseTile.setTextShadow(weekDayText);
        BaseTile.setTextShadow(permissionText);
        // Reclaiming every row makes getView build new ones, since applyTextColors and
        // applyTextSizes run only for new rows.
        listView.reclaimViews(new LinkedList<View>());
        notifyListChanged();
    }

    @Override
    protected boolean hasNoIconShadow() {
        return darkText;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers onShown so the tile refreshes whenever its page is shown; onDetachedFromWindow
        // removes it again.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).addLifecycle(contentListener);
        }
        // The adapter is created once and kept across detach and attach, wrapping the same events
        // list.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new ArrayAdapter<CalendarEvent>(getContext(), 0, events) {
                @Override
                public int getCount() {
                    // The cap is recomputed on every call, so a change in orientation or column
                    // count takes effect on the next layout even before events is refilled.
                    return Math.min(events.size(), getMaxEventCount(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext())));
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        int orientation = BaseTile.getOrientation(getContext());
                        int columnCount = BaseTile.getColumnCount(getContext());

                        FrameLayout v = new FrameLayout(getContext());
                        // Each row is wrapped in a FrameLayout with a fixed height from
                        // getRowHeight, so the list shows exactly getMaxEventCount rows of equal
                        // height.
                        v.addView(View.inflate(getContext(), R.layout.item_event, null), ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight(orientation, columnCount));

                        ViewHolder holder = new ViewHolder();
                        holder.icon = v.findViewById(R.id.imageHead);
                        holder.title = v.findViewById(R.id.text1);
                        holder.subtitle = v.findViewById(R.id.text2);
                        v.setTag(holder);

                        applyTextSizes(v, orientation, columnCount);
                        applyTextColors(v);
                        convertView = v;
                    }

                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    CalendarEvent e = getItem(position);
                    holder.title.setText(e.title);

                    // Running events show a solid icon plus either "all day" or their end time,
                    // for example "- 14:30". Upcoming events show the remaining time, and the icon
                    // blinks once the start is no more than one hour away and is half transparent
                    // before that.
                    if (e.isInProgress()) {
                        holder.icon.clearAnimation();
                        holder.icon.setAlpha(1f);
                        if (e.allDay) {
                            holder.subtitle.setText(R.string.all_day);
                        } else {
                            // The shared formatter gets its pattern here because updateDateViews
                            // leaves a different pattern in it.
                            dateFormat.applyLocalizedPattern("- HH:mm");
                            holder.subtitle.setText(dateFormat.format(new Date(e.end)));
                        }
                    } else {
                        if (e.begin - System.currentTimeMillis() > 60 * 60 * 1000) {
                            holder.icon.setAlpha(0.5f);
                            holder.icon.clearAnimation();
                        } else {
                            holder.icon.setAlpha(1f);
                            holder.icon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                        }
                        holder.subtitle.setText(CommonUtils.formatRemainingTime(getContext(), e.begin));
                    }

                    return convertView;
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).removeLifecycle(contentListener);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercept from the down event on, so the list never receives touches.
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
        // Focus enlarges the content by 3.75%, so a 200 px root is drawn at 207.5 px.
        float scale = focused ? 1.0375f : 1f;
        View root = findViewById(R.id.root);
        root.setScaleX(scale);
        root.setScaleY(scale);
    }

    @Override
    protected void onSettingsApplied() {
        // super.onSettingsApplied runs only when the app is unlocked and the permission is held.
        // Otherwise a purchase or permission dialog is shown instead, and a later grant only
        // reloads the events.
        if (!AppSettings2.isUnlocked(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
            return;
        }

        MainActivity a = (MainActivity) getContext();
        if (!a.getPermissionHelper().hasPermissions(requiredPermissions)) {
            a.getPermissionHelper().showPermissionDialog(requiredPermissions, R.string.permission_for_this_widget, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    updateEvents();
                }

                @Override
                public void onDenied() {
                }
            });
            return;
        }
        super.onSettingsApplied();
    }

    @Override
    protected void onSlotSizeChanged() {
        super.onSlotSizeChanged();
        ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) dayLayout.getLayoutParams();
        // All date-block sizes are fractions of this width; with w = 54 the weekday text is 21 px,
        // the day text 43 px, the day's top padding 18 px and the year-month block 63 px high.
        int w = getLayoutWidth() ;
        lp1.width = w;
        ((ViewGroup) dayLayout.getParent()).updateViewLayout(dayLayout, lp1);

        weekDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 12 / 30);
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 24 / 30);
        dayText.setPadding(0, w * 10 / 30, 0, 0);

        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) yearMonthLayout.getLayoutParams();
        // In RTL the year-month block gets an explicit width, 126 px for w = 54, and is pivoted on
        // its right edge. In LTR it is pushed right by w to sit beside the day block. Both pivot
        // on the bottom edge.
        if (DisplayUtils.isRtl(getContext())) {
            lp2.width = w * 70 / 30;
            lp2.height = w * 35 / 30;
            yearMonthLayout.setPivotX(lp2.width);
        } else {
            lp2.height = w * 35 / 30;
            lp2.leftMargin = w;
        }
        yearMonthLayout.setPivotY(lp2.height);
        ((ViewGroup) yearMonthLayout.getParent()).updateViewLayout(yearMonthLayout, lp2);

        // getTextSize returns pixels, so the year matches the day size and the month matches the
        // weekday size.
        yearText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayText.getTextSize());
        monthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekDayText.getTextSize());

        // Rows are rebuilt so they pick up the new row height, and updateContent reloads the
        // events for the new count.
        listView.reclaimViews(new LinkedList<View>());
        updateContent();
    }

    @Override
    protected void onHidden2() {
        super.onHidden2();

        updateContent();
    }

    @Override
    protected void loadSubclassJson(JSONObject s) throws JSONException {
        super.loadSubclassJson(s);

        accountName = s.has("c") ? s.getString("c") : null;
        if (s.has("n")) {
            JSONArray defaultNameJs = new JSONArray(s.getString("n"));
            calendarNames = new String[defaultNameJs.length()];
            for (int i = 0; i < calendarNames.length; i++) {
                calendarNames[i] = defaultNameJs.getString(i);
            }
        } else {
            calendarNames = null;
        }
        // Presence flags: any "a" key turns all-day events off, and any "h" key hides the date.
        allDayEvent = !s.has("a");
        hideDate = s.has("h");
        rowCount = s.has("r") ? s.getInt("r") : 3;

        // Reapplies the layout and reloads the content with the loaded options, including a
        // rowCount that changes the row count and height.
        onSlotSizeChanged();
    }

    @Override
    protected void onDefaultTap() {
        // Must be set before the dialog is shown; the fragment's onStart dismisses itself if this
        // is null.
        sActiveWidget = this;

        Bundle args = new Bundle();
        // The current options seed the dialog's controls; nothing is written back unless OK is
        // pressed.
        args.putString("account", accountName);
        args.putStringArray("calendar", calendarNames);
        args.putBoolean("allDayEvent", allDayEvent);
        args.putBoolean("hideDate", hideDate);
        args.putInt("rowCount", rowCount);
        TileEventCalendar.OptionsDialogFragment fragment = new TileEventCalendar.OptionsDialogFragment();
        fragment.setArguments(args);
        fragment.show(((Activity) getContext()).getFragmentManager(), "TileEventCalendar.OptionsDlgFragment");
    }

    public static class OptionsDialogFragment extends DialogFragment {
        private List<CommonUtils.CalendarInfo> calendars;

        private void saveOptions(DialogInterface dialog, int which) {
            if (sActiveWidget != null) {
                Spinner spinnerAccount = getDialog().findViewById(R.id.spinnerAccount);
                // Position 0 is the "not selected" entry, which means no account filter (null).
                sActiveWidget.accountName = spinnerAccount.getSelectedItemPosition() > 0 ? spinnerAccount.getSelectedItem().toString() : null;

                MultiSpinner spinnerCalendars = getDialog().findViewById(R.id.spinnerCalendar);
                sActiveWidget.calendarNames = getSelectedCalendars(spinnerCalendars);

                sActiveWidget.allDayEvent = ((CheckBox) getDialog().findViewById(R.id.checkAllDayEvent)).isChecked();
                sActiveWidget.hideDate = ((CheckBox) getDialog().findViewById(R.id.checkHideDate)).isChecked();

                Spinner spinnerRowNum =  getDialog().findViewById(R.id.spinnerRowNum);
                // Positions 0 to 2 map to 2 to 4 rows, so position 1 gives the default 3.
                sActiveWidget.rowCount = spinnerRowNum.getSelectedItemPosition() + 2;

                // Rows are reclaimed so the new row count and height apply, then the events are
                // queried again.
                sActiveWidget.listView.reclaimViews(new LinkedList<View>());
                sActiveWidget.updateContent();
                sActiveWidget.refresh();
            }
        }

        private String[] getSelectedCalendars(MultiSpinner spinnerCalendars) {
            List<Integer> selectedCalendarIndices = spinnerCalendars.getSelectedIndices();
            String[] selectedCalendars = null;
            // Returns null, meaning no calendar filter, when there are no calendars, none are
            // selected, or all are selected. With three calendars and indices 0 and 2 selected, it
            // returns those two ids.
            if (calendars.size() != 0 && selectedCalendarIndices.size() != 0 && selectedCalendarIndices.size() != calendars.size()) {
                selectedCalendars = new String[selectedCalendarIndices.size()];
                int i = 0;
                for (int index : selectedCalendarIndices) {
                    selectedCalendars[i++] = calendars.get(index).calendarId;
                }
            }
            return selectedCalendars;
        }

        private void loadCalendars(MultiSpinner spinnerCalendar, String accountName, String[] defValue) {
            // Stored in the field so getSelectedCalendars can map the spinner's indices back to
            // calendar ids.
            calendars = CommonUtils.getCalendarsForAccount(getActivity(), accountName);
            ArrayList<String> names = new ArrayList<>(calendars.size());
            for (CommonUtils.CalendarInfo calendar : calendars) {
                names.add(calendar.toString());
            }
            // With no calendars, a single disabled "not selected" entry is shown, and
            // getSelectedCalendars then returns null.
            if (names.size() == 0) {
                names.add(getActivity().getString(R.string.not_selected));
                spinnerCalendar.setItems(names);
                spinnerCalendar.setSelection(names);
                spinnerCalendar.setEnabled(false);
            } else {
                spinnerCalendar.setEnabled(true);
                spinnerCalendar.setItems(names);
                // No saved ids selects every calendar. Otherwise saved ids are matched to display
                // names, and ids with no matching calendar are dropped.
                if (defValue == null) {
                    spinnerCalendar.setSelection(names);
                } else {
                    ArrayList<String> defValue2 = new ArrayList<>(defValue.length);
                    for (String calendarName : defValue) {
                        for (int j = 0; j < calendars.size(); j++) {
                            CommonUtils.CalendarInfo calendar = calendars.get(j);
                            if (TextUtils.equals(calendar.calendarId, calendarName)) {
                                defValue2.add(calendar.displayName);
                                break;
                            }
                        }
                        // Called again for each saved id with the names matched so far, so the
                        // last call carries the full selection.
                        spinnerCalendar.setSelection(defValue2);
                    }
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            @SuppressLint("InflateParams") View root = View.inflate(getActivity(), R.layout.dlg_tile_event_calendar_options, null);
            builder.setView(root);

            Spinner spinnerAccount = root.findViewById(R.id.spinnerAccount);
            List<String> accountNames = CommonUtils.getCalendarAccountNames(getActivity());
            // The placeholder at index 0 shifts every account by one, which saveOptions and the
            // listener undo by treating position 0 as no account.
            accountNames.add(0, getActivity().getString(R.string.not_selected));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, accountNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAccount.setAdapter(adapter);
            spinnerAccount.setSelection(accountNames.indexOf(getArguments().getString("account")));

            final MultiSpinner spinnerCalendar = root.findViewById(R.id.spinnerCalendar);
            spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String accountName = position > 0 ? spinnerAccount.getSelectedItem().toString() : null;
                    String[] defValue = null;
                    // The saved calendar selection is reused only when the saved account is picked
                    // again; any other account starts with all its calendars selected.
                    if (TextUtils.equals(accountName, getArguments().getString("account"))) {
                        defValue = getArguments().getStringArray("calendar");
                    }
                    loadCalendars(spinnerCalendar, accountName, defValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Loads the calendars once right away for the saved account and ids.
            loadCalendars(spinnerCalendar, getArguments().getString("account"), getArguments().getStringArray("calendar"));

            ((CheckBox) root.findViewById(R.id.checkAllDayEvent)).setChecked(getArguments().getBoolean("allDayEvent"));
            ((CheckBox) root.findViewById(R.id.checkHideDate)).setChecked(getArguments().getBoolean("hideDate"));

            Spinner spinnerRowNum =  root.findViewById(R.id.spinnerRowNum);
            String[] row_num = { " 2 ", " 3 ", " 4 " };
            ArrayAdapter<String> rowNumAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, row_num);
            rowNumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerRowNum.setAdapter(rowNumAdapter);
            // Reads rowCount from the arguments, like the other options.
            spinnerRowNum.setSelection(getArguments().getInt("rowCount", 3) - 2);

            // Options are applied only on OK; cancel and dismiss just clear sActiveWidget.
            builder.setPositiveButton(android.R.string.ok, this::saveOptions);
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Clearing here and in onStop means a dialog that comes back after being stopped
            // closes itself in onStart, as it can no longer find its tile.
            sActiveWidget = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            if (sActiveWidget == null) {
                dismiss();
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            sActiveWidget = null;
        }
    }
}
