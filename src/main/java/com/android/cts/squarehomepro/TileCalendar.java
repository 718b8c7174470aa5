/*
 * A launcher tile that shows today's day number, the month and weekday, and the next upcoming
 * calendar event with its remaining time. refreshEvents drives each update: updateDate redraws the
 * date, and loadEvents either queues eventLoader on the shared task queue or shows a permission
 * prompt. eventLoader's execute queries the calendar instances provider once for timed and once
 * for all-day events, keeps the earliest in eventText/eventStart, and its run shows that text in
 * eventView. While MainActivity is started, refreshEvents reposts minuteRefresher to fire on the
 * next minute boundary. Settings persist through short JSON keys and are edited in
 * OptionsDialogFragment, which writes back through the static activeTile.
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
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.display.TaskQueue;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.AnimateTextView;
import com.ss.view.MultiSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileCalendar extends ActionTile {

    /**
     * One candidate event, with times in epoch milliseconds; two entries are equal only when text,
     * start and end all match, which lets insertSorted skip duplicates.
     */
    private static class EventEntry {
        String text;
        long startTime;
        long endTime;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EventEntry))
                return false;
            EventEntry e = (EventEntry) o; // 三个字段都相等才相等
            return (startTime == e.startTime && endTime == e.endTime && TextUtils.equals(text, e.text) );
        }
    }

    /**
     * Links onDefaultTap to the options dialog. It is set just before the dialog is shown, and the
     * dialog's onDismiss and onStop reset it to null, so saveOptions only writes to a tile while
     * its dialog is live.
     */
    @SuppressLint("StaticFieldLeak")
    private static TileCalendar activeTile;

    /**
     * Set in onAppearanceChanged and returned by hasNoIconShadow.
     */
    private boolean transparentBackground = false;
    private TextView dayText;
    private TextView dayTextLarge; // large和regular日期只呈现一个
    private TextView weekDayText;
    private AnimateTextView eventView;

    private boolean hideMonth;
    private String accountName;
    /**
     * Calendar ids that limit the event queries; null means no calendar filter.
     * getSelectedCalendars also yields null when every calendar is selected.
     */
    private String[] calendarIds;
    private boolean hideEvent;
    /**
     * The next three flags default to true and are stored in JSON only when turned off, so a saved
     * tile without the keys "a", "l" and "d" keeps all three on.
     */
    private boolean allDayEvent = true;
    private boolean showLocation = true;
    private boolean showDescription = true;
    private boolean largeDay;

    private String eventText; // 最近日程的文本
    /**
     * Epoch milliseconds of the event in eventText. eventText is null whenever this is 0, so run
     * hides eventView in that case.
     */
    private long eventStart; // 最近日程的开始时间，无日程时为0

    /**
     * One formatter reused with different patterns in updateDate, using the locale from app
     * settings instead of the system default.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("", AppSettings2.getInstance(getContext()).getLocale());

    // 前后台继而刷新
    private MainActivity.PageLifecycle refreshListener = new MainActivity.PageLifecycle() { // 刷新的生命周期接口
        @Override public void onHidden() {}

        // Reloads the date and events whenever the page becomes visible again, so a tile left in
        // the background does not show a stale day.
        @Override public void onShown() {
            refreshEvents();
        }
    };

    /**
     * Posted by refreshEvents and removed by updateDate, so each refresh keeps at most one pending
     * minute tick.
     */
    private Runnable minuteRefresher = new HostUpdateTask(this); // 分钟刷新的Runnable事件

    private String[] calendarPermissions = new String[]{
            Manifest.permission.READ_CALENDAR
    };

    /**
     * Two-phase task for the task queue: execute runs the provider queries and fills
     * eventText/eventStart, then run (commented as the main-thread step) pushes the result into
     * eventView.
     */
    private TaskQueue.Task eventLoader = new TaskQueue.Task() {
        // Reused across runs and cleared at the start of every execute. It holds at most one timed
        // and one all-day entry, ordered by start time.
        private ArrayList<EventEntry> entries = new ArrayList<>();

        // Joins non-blank, trimmed strings with newlines. For example, title " Lunch ", null
        // location and description "Cafe" give "Lunch\nCafe".
        private void appendLine(StringBuffer b, String s) {
            if (s != null) {
                s = s.trim();
                if (s.length() > 0) {
                    if (b.length() > 0) b.append("\n");
                    b.append(s);
                }
            }
        }

        // 按开始时间顺序插入，已有相同条目则直接返回其位置
        private int insertSorted(EventEntry newEntry) {
            for (int i = 0; i < entries.size(); i++) {
                EventEntry entry = entries.get(i);

                if (entry.equals(newEntry)) {
                    return i;
                } else if (entry.startTime > newEntry.startTime) {
                    entries.add(i, newEntry);
                    return i;
                }
            }

            entries.add(newEntry);
            return entries.size() - 1;
        }

        @Override
        public void execute() {
            // Clears the previous run's entries so an event that has since passed or been deleted
            // cannot linger.
            entries.clear();

            Cursor cur = null;
            long now = System.currentTimeMillis();
            // The column order here fixes the getString/getLong indices below: 1 title, 2
            // location, 3 description, 4 begin, 5 end.
            final String[] mProjection = new String[] {
                    "calendar_id",
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END
            };

            // 非全天日程，只取最早的一条
            try {
                // The instances URI takes a begin/end range as path ids. The window is now through
                // now + 8,640,000,000 ms (100 days). The 1000L makes the last multiplication long,
                // so the product does not overflow int.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, now);
                ContentUris.appendId(builder, now + 100 * 24 * 60 * 60 * 1000L);
                Uri uri = builder.build();

                ArrayList<String> args = new ArrayList<>();
                // Timed events that begin at or after now; an event already in progress is not
                // shown. Locale.ENGLISH keeps %d as ASCII digits inside the SQL text.
                String selection = String.format(Locale.ENGLISH, "%s>=%d and %s=0",
                        CalendarContract.Instances.BEGIN, now,
                        CalendarContract.Instances.ALL_DAY
                );
                // Placeholders and args are appended in the same order (account first, then each
                // calendar id), which keeps the "?" bindings aligned.
                if (accountName != null) {
                    selection +=
                            String.format(" and %s=?", CalendarContract.Calendars.ACCOUNT_NAME);
                    args.add(accountName);
                }
                if (calendarIds != null) {
                    // Builds an OR group. For ids {"3","7"} the selection gains " and
                    // (calendar_id=? or calendar_id=?)" and args gains "3","7". An empty array
                    // adds no clause.
                    StringBuilder b = new StringBuilder();
                    for (String calendarId : calendarIds) {
                        if (b.length() > 0) b.append(" or ");
                        b.append(String.format("%s=?",
                                CalendarContract.EventsEntity.CALENDAR_ID));
                        args.add(calendarId);
                    }
                    if (b.length() > 0) selection += " and (" + b.toString() + ")";
                }

                // Sorted by begin ascending, so the first row is the nearest upcoming timed event
                // and only that row is read.
                cur = getContext().getContentResolver().query(
                        uri, mProjection, selection, args.toArray(new String[0]),
                        CalendarContract.Instances.BEGIN + " ASC");
                if (cur.moveToNext()) {
                    StringBuffer b = new StringBuffer();

                    appendLine(b, cur.getString(1));
                    if (showLocation) appendLine(b, cur.getString(2));
                    if (showDescription) appendLine(b, cur.getString(3));

                    EventEntry item = new EventEntry();
                    // Blank fields collapse to an empty string, never null, so run still shows the
                    // remaining-time line.
                    item.text = b.length() == 0 ? "" : b.toString();
                    item.startTime = cur.getLong(4);
                    item.endTime = cur.getLong(5);

                    insertSorted(item);
                }
            } catch (Exception e) { e.printStackTrace(); }
            finally {
                // Closed here because cur is reassigned by the all-day query below.
                if (cur != null && !cur.isClosed()) cur.close();
            }

            // 全天日程按时区偏移换算，同样只取最早的一条
            if (allDayEvent) {
                try {
                    // All-day instances are stored at UTC midnight, so the window and filter are
                    // moved by the zone offset. At UTC+8 the offset is 28,800,000 ms: the query
                    // starts at now + offset, and the begin/end read back are shifted back by the
                    // offset, so a day's event maps to local midnight.
                    int offset = Calendar.getInstance().getTimeZone().getOffset(now);
                    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, now + offset);
                    ContentUris.appendId(builder, now + offset + 100 * 24 * 60 * 60 * 1000L);
                    Uri uri = builder.build();

                    ArrayList<String> args = new ArrayList<>();
                    // ALL_DAY > 0 picks the all-day instances that the first query (ALL_DAY = 0)
                    // left out.
                    String selection = String.format(Locale.ENGLISH, "%s>=%d and %s>0",
                            CalendarContract.Instances.BEGIN, now + offset,
                            CalendarContract.Instances.ALL_DAY
                    );
                    if (accountName != null) {
                        selection +=
                                String.format(" and %s=?", CalendarContract.Calendars.ACCOUNT_NAME);
                        args.add(accountName);
                    }
                    if (calendarIds != null) {
                        StringBuilder b = new StringBuilder();
                        for (String calendarId : calendarIds) {
                            if (b.length() > 0) b.append(" or ");
                            b.append(String.format("%s=?",
                                    CalendarContract.EventsEntity.CALENDAR_ID));
                            args.add(calendarId);
                        }
                        if (b.length() > 0) selection += " and (" + b.toString() + ")";
                    }

                    cur = getContext().getContentResolver().query(
                            uri, mProjection, selection, args.toArray(new String[0]),
                            CalendarContract.Instances.BEGIN + " ASC");
                    if (cur.moveToNext()) {
                        StringBuffer b = new StringBuffer();

                        appendLine(b, cur.getString(1));
                        if (showLocation) appendLine(b, cur.getString(2));
                        if (showDescription) appendLine(b, cur.getString(3));

                        EventEntry item = new EventEntry();
                        item.text = b.length() == 0 ? "" : b.toString();
                        item.startTime = cur.getLong(4) - offset;
                        item.endTime = cur.getLong(5) - offset;

                        insertSorted(item);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (cur != null && !cur.isClosed()) cur.close();
                }
            }

            // The first sorted entry wins. An all-day event starting at local midnight today is
            // already past now and is excluded by the begin filter, so tomorrow's all-day event
            // competes with today's later timed events.
            if (entries.size() > 0) {
                EventEntry item = entries.get(0);
                eventText = item.text;
                eventStart = item.startTime;
            } else {
                eventText = null;
                eventStart = 0;
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void run() { // run主线程
            // Shows the event text plus a remaining-time line computed from eventStart.
            if (hideEvent || eventText == null) {
                eventView.setVisibility(GONE);
            } else {
                eventView.setVisibility(VISIBLE);
                eventView.setText(eventText + '\n' + CommonUtils.formatRemainingTime(getContext(), eventStart));
            }
        }

    };

    public TileCalendar(Context context) {
        super(context);

        // The inflated layout becomes child 0, which onAppearanceChanged later gives the tile
        // background.
        addView(View.inflate(context, R.layout.layout_tile_calendar, null),
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        dayText = findViewById(R.id.textDay);
        // With rounded tiles, the day number is moved in by half of 5 dp on its right.
        if (BaseTile.roundEnabled) {
            dayText.setPadding(0, 0, (int) CommonUtils.dpToPx(context, 5) / 2, 0);
        }
        dayTextLarge = findViewById(R.id.textDayLarge);
        weekDayText = findViewById(R.id.textWeekDay);
        eventView = findViewById(R.id.textEvent);

        BaseTile.setTextTypeface(weekDayText);
        BaseTile.setTextTypeface(eventView);

        // The stored value is a percentage of text_normal. For example, 120 with a 20 px
        // text_normal gives 24 px; at the default 100 the layout size is kept.
        int textSize = AppSettings.getInt(context, "textSize", 100);
        if (textSize != 100) {
            textSize = context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100;
            weekDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            eventView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Loads once at construction; later loads come from the minute refresher, page lifecycle,
        // onHidden2 and the options dialog.
        refreshEvents();
        onAppearanceChanged();
    }

    void applyTextSize(int size) { // 设置文本大小
        // Fits as many whole event lines as the view height allows. Height 200, top padding 10 and
        // a font height of 30 give (200 - 20) / 30 = 6 lines. Fonts shorter than 1 px are skipped
        // to avoid dividing by zero after the int cast.
        if (eventView.getPaint() != null && eventView.getPaint().getFontMetrics() != null) {
            final Paint.FontMetrics fm = eventView.getPaint().getFontMetrics();
            if (fm.bottom - fm.top >= 1.0f) {
                int lineCount = (eventView.getHeight() - eventView.getPaddingTop() * 2)
                        / (int) (fm.bottom - fm.top);
                eventView.setMaxLines(lineCount); // 期望行数
            }
        }

        dayTextLarge.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); // 大字体
        // The regular day number ignores the size argument and always uses a third of the tile
        // size.
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseTile.getTileSize(getContext()) / 3); // 日期文本大小
    }

    public void setDayTextSize(int size) {
        applyTextSize(size);
    }

    public static void refresh(TileCalendar tile) { // 刷新
        tile.refreshEvents();
    }

    /**
     * Order matters: updateDate first removes any pending minute tick, and the tick is reposted at
     * the end, so repeated calls never stack refreshers.
     */
    private void refreshEvents() { // 刷新日程
        updateDate();
        if (hideEvent) {
            eventView.setVisibility(GONE);
        } else {
            loadEvents(); // 非隐藏就加载新的日程
        }

        if (getContext() instanceof MainActivity &&
                ((MainActivity) getContext()).isStarted()) { // 如果原容器在运行，每分钟刷新
            // Delays to the next whole minute. If now % 60000 is 23,500, the delay is 36,500 ms,
            // so the tick lands on the minute boundary where the remaining time changes.
            postDelayed(minuteRefresher, 60000 - System.currentTimeMillis() % 60000);
        }
    }

    private void updateDate() {
        removeCallbacks(minuteRefresher); // 先移除刷新

        Date today = Calendar.getInstance().getTime(); // 当前日期
        dateFormat.applyPattern("d");
        TextView day = null;
        // Only one of the two day views is visible at a time; the other is made INVISIBLE, not
        // GONE, so the layout keeps its space.
        if (largeDay) {
            dayText.setVisibility(INVISIBLE);
            day = dayTextLarge;
            dayTextLarge.setVisibility(VISIBLE);
        } else {
            dayTextLarge.setVisibility(INVISIBLE);
            day = dayText;
            dayText.setVisibility(VISIBLE);
        }
        day.setText(dateFormat.format(today));

        // With hideMonth only the weekday name is shown; otherwise the month name is on one line
        // and the weekday on the next.
        dateFormat.applyPattern(hideMonth ? "EEEE" : ("MMMM" + "\n" + "EEEE")); // 月份与星期
        weekDayText.setText(dateFormat.format(today));
    }

    private void loadEvents() {

        MainActivity context = ((MainActivity) getContext());
        // Without calendar permission nothing is queried, and the event area invites a tap to
        // grant it. The grant itself is requested in onSettingsApplied.
        if (context.getPermissionHelper().hasPermissions(calendarPermissions)) {
            AppSettings2.getInstance(context).getTaskQueue().add(eventLoader);
        } else if (!hideEvent) {
            eventView.setVisibility(VISIBLE);
            eventView.setText(R.string.tap_to_grant_permissions); // 点击授予权限
        }
    }

    /**
     * Tries the icon resolution in ActionTile first, then the icon of the app handling the
     * calendar category (creating its AppInfo entry if missing), and finally the bundled calendar
     * drawable.
     */
    static Drawable loadIcon(Context context, JSONObject json) {
        Drawable drawable = ActionTile.loadIcon(context, json);
        if (drawable != null) {
            return drawable;
        }
        ComponentName component = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_CALENDAR);
        if (component != null) {
            String key = ComponentUtils.flattenKey(component, null);
            AppSettings2 manager = AppSettings2.getInstance(context);
            AppInfo item = manager.findItem(key);
            if (item == null) {
                item = manager.createItem(key);
            }
            if (item != null) {
                return item.getIcon(context, true);
            }
        }
        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_calendar);
    }


    @Override protected boolean hasNoIconShadow() {
        return transparentBackground;   
    }

    @Override
    protected Intent getDefaultIntent() {
        // Opens the launchable app registered for the calendar category.
        return LauncherCompat.getInstance().createLaunchIntent(CommonUtils.findLauncherComponent(getContext(), Intent.CATEGORY_APP_CALENDAR), null);
    }

    @Override
    protected int getDefaultWidthCount() {
        return 2;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    protected void onAppearanceChanged() { // 外观变化
        int atti = getStyle();

        CommonUtils.setViewBackground(getChildAt(0),
                BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), atti));
        // The flag is cached here so hasNoIconShadow does not recompute it on each call.
        transparentBackground = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), atti);
        int textColor = BaseTile.getTextColor(getContext(), atti);
        dayText.setTextColor(textColor);
        dayTextLarge.setTextColor(textColor);
        weekDayText.setTextColor(textColor);
        eventView.setTextColor(textColor);
        BaseTile.setTextShadow(dayText);
        BaseTile.setTextShadow(dayTextLarge);
        BaseTile.setTextShadow(weekDayText);
        BaseTile.setTextShadow(eventView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the page lifecycle only while attached, and the detach hook below removes it,
        // so a detached tile receives no onShown refreshes.
        if (getContext() instanceof MainActivity) // 有window则主界面的lifecycle
            ((MainActivity) getContext()).addLifecycle(refreshListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof MainActivity)
            ((MainActivity) getContext()).removeLifecycle(refreshListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { // 日历尺寸变换
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes the large day number from the smaller of the content width and the height. For
        // content 300 wide and 250 tall, with slots wider than tall, the post gets 250 * 7 / 10 =
        // 175; otherwise 125.
        w -= getPaddingLeft() + getPaddingRight();
        w = Math.min(w, h);
        int atti = BaseTile.getOrientation(getContext());
        int columnCount = BaseTile.getColumnCount(getContext()); // 列数
        int tempSlotW = getSlotWidth(atti, columnCount); // 取瓦片格宽
        int tempSlotH = getSlotHeight(atti, columnCount);
        // Posted rather than applied directly, so the resize runs after the current layout pass.
        post(new PageRunnable(this, w * (tempSlotW > tempSlotH ? 7 : 5) / 10));
    }

    @Override
    protected void onFocusStateChanged(boolean focusedItem) {
        TextView dayTarget = null;
        // Focus enlarges the visible day number by 3.75% around its bottom-right corner.
        // Unfocused, it returns to full size with the pivot back at the center.
        float scale = 1.0375f;
        if (largeDay) {
            dayTarget = dayTextLarge;
        } else {
            dayTarget = dayText;
        }
        if(focusedItem) {
            dayTarget.setScaleX(scale);
            dayTarget.setScaleY(scale);
            dayTarget.setPivotX(dayTarget.getWidth());
            dayTarget.setPivotY(dayTarget.getHeight());
        } else {
            dayTarget.setScaleX(1);
            dayTarget.setScaleY(1);
            dayTarget.setPivotX(dayTarget.getWidth() >> 1); // 缩放
            dayTarget.setPivotY(dayTarget.getHeight() >> 1);
        }
    }

    @Override
    protected void onSettingsApplied() {
        MainActivity context = ((MainActivity) getContext());
        // When events are shown but permission is missing, the permission dialog replaces the
        // normal super step, and a grant triggers loadEvents. Denial leaves the tap-to-grant text
        // in place.
        if (!hideEvent && // 未隐藏
                !context.getPermissionHelper().hasPermissions(calendarPermissions)) { // 无权限
            context.getPermissionHelper().showPermissionDialog(calendarPermissions, R.string.permission_for_this_widget, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    loadEvents();
                }

                @Override public void onDenied() { }
            });
        } else {
            super.onSettingsApplied();
        }
    }

    @Override protected void onHidden2() {
        super.onHidden2();
        refreshEvents();
    }

    @Override
    protected void loadSubclassJson(JSONObject json) throws JSONException {
        super.loadSubclassJson(json);

        // Key "c" holds the account name. Key "n" holds the calendar ids as a JSON array
        // serialized to a string, so it is parsed a second time here.
        accountName = json.has("c") ? json.getString("c") : null;

        String idsStr = json.has("n") ? json.getString("n") : null;
        if (idsStr != null) {
            JSONArray arr = new JSONArray(idsStr);

            calendarIds = new String[arr.length()];
            for (int i = 0; i < calendarIds.length; i++) {
                calendarIds[i] = arr.getString(i);
            }
        } else {
            calendarIds = null;
        }

        // The remaining options are stored as key presence only; the values written by
        // putExtraJson are never read back.
        hideMonth = json.has("hm"); // 隐藏月
        hideEvent = json.has("he");
        allDayEvent = !json.has("a");
        showLocation = !json.has("l");
        showDescription = !json.has("d");
        largeDay = json.has("r");
    }

    @Override
    protected void putExtraJson(JSONObject json) throws JSONException {
        super.putExtraJson(json);

        // Mirrors loadSubclassJson: each key is written only when the setting differs from its
        // default, so default tiles save no extra keys.
        if (accountName != null) json.put("c", accountName);
        if (calendarIds != null) {
            JSONArray arr = new JSONArray();
            for (String s : calendarIds) {
                arr.put(s);
            }
            json.put("n", arr.toString());
        }

        if (hideMonth) json.put("hm", true);
        if (hideEvent) json.put("he", true);
        if (!allDayEvent) json.put("a", false);
        if (!showLocation) json.put("l", false);
        if (!showDescription) json.put("d", false);
        if (largeDay) json.put("r", true);
    }

    @Override
    protected void onDefaultTap() { // 选项窗口
        // Set before the dialog is shown so saveOptions knows which tile to update.
        activeTile = this;

        Bundle args = new Bundle(); // 传给选项对话框的参数
        args.putString("account", accountName);
        args.putStringArray("calendar", calendarIds);
        args.putBoolean("hideMonth", hideMonth);
        args.putBoolean("hideEvent", hideEvent);
        args.putBoolean("allDayEvent", allDayEvent);
        args.putBoolean("locationOn", showLocation);
        args.putBoolean("descOn", showDescription);
        args.putBoolean("largeDay", largeDay);

        // 选项
        DialogFragment f = new OptionsDialogFragment();
        f.setArguments(args);

        // The dialog reads its starting state only from this bundle, and changes reach the tile
        // only through saveOptions on OK.
        f.show(((Activity) getContext()).getFragmentManager(), "TileCalendar.OptionsDlgFragment");
    }


    public static class OptionsDialogFragment extends DialogFragment {
        private List<CommonUtils.CalendarInfo> calendars;

        /**
         * Maps selected spinner positions to calendar ids. It returns null when there are no
         * calendars, nothing is selected, or everything is selected, so all three cases save as no
         * calendar filter.
         */
        private String[] getSelectedCalendars(MultiSpinner spinner) {
            List<Integer> indices = spinner.getSelectedIndices();
            if (calendars.size() == 0 || indices.size() == 0 || indices.size() == calendars.size()) {
                return null;
            }

            String[] ids = new String[indices.size()];
            int i = 0;
            for (Integer itr : indices) {
                ids[i++] = calendars.get(itr).calendarId;
            }

            return ids;
        }

        /**
         * Reloads the calendars of the given account into the multi-spinner. With no calendars, it
         * shows a single disabled "not selected" item; with no saved ids, it selects all of them.
         */
        private void populateCalendars(MultiSpinner spinner, String accountName, String[] initialCalendarIds) {
            calendars = CommonUtils.getCalendarsForAccount(getActivity(), accountName);

            ArrayList<String> names = new ArrayList<>(calendars.size());
            for (CommonUtils.CalendarInfo cal : calendars) {
                names.add(cal.toString());
            }

            if (names.size() == 0) {
                names.add(getActivity().getString(R.string.not_selected));
                spinner.setItems(names);
                spinner.setSelection(names);
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
                spinner.setItems(names);

                if (initialCalendarIds == null) {
                    spinner.setSelection(names);
                } else {
                    ArrayList<String> selected = new ArrayList<>(initialCalendarIds.length);
                    for (String id : initialCalendarIds) {
                        for (int j = 0; j < calendars.size(); j++) {
                            CommonUtils.CalendarInfo cal = calendars.get(j);
                            if (TextUtils.equals(cal.calendarId, id)) {
                                selected.add(cal.displayName);
                                break;
                            }
                        }
                        spinner.setSelection(selected);
                    }
                }
            }
        }

        // 保存选项
        private void saveOptions(DialogInterface dialog, int which) {
            // activeTile is null once the dialog has stopped or been dismissed, and then OK
            // changes nothing.
            if (activeTile != null) {
                Spinner accountSpinner = getDialog().findViewById(R.id.spinnerAccount);

                // Position 0 is the "not selected" entry inserted in onCreateDialog, so choosing
                // it stores a null account, meaning no account filter.
                activeTile.accountName = accountSpinner.getSelectedItemPosition() > 0 ?
                        accountSpinner.getSelectedItem().toString() : null;

                MultiSpinner spinner = getDialog().findViewById(R.id.spinnerCalendar);
                activeTile.calendarIds = getSelectedCalendars(spinner);
                activeTile.hideMonth = ( (CheckBox) getDialog().findViewById(R.id.checkHideMonth)).isChecked(); // 月隐
                activeTile.hideEvent = ( (CheckBox) getDialog().findViewById(R.id.checkHideEvent)).isChecked(); // 日程隐
                activeTile.allDayEvent = ( (CheckBox) getDialog().findViewById(R.id.checkAllDayEvent)).isChecked();
                activeTile.showLocation = ( (CheckBox) getDialog().findViewById(R.id.checkLocation)).isChecked();
                activeTile.showDescription = ( (CheckBox) getDialog().findViewById(R.id.checkDesc)).isChecked();
                activeTile.largeDay = ( (CheckBox) getDialog().findViewById(R.id.checkLargeDay)).isChecked(); // 大天数

                // refreshEvents redraws the date and reloads events with the new settings. refresh
                // then handles the rest of the tile outside this class.
                activeTile.refreshEvents();
                activeTile.refresh();
            }
        }

        public void onOkClicked(DialogInterface dialog, int which) {
            saveOptions(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder adb = new TitledDialogBuilder(getActivity());
            adb.setTitle(R.string.options);

            final View view = View.inflate(getActivity(), R.layout.dlg_tile_calendar_options, null);
            adb.setView(view);

            final Spinner accountSpinner = view.findViewById(R.id.spinnerAccount);
            List<String> accountNames = CommonUtils.getCalendarAccountNames(getActivity());
            // Inserting "not selected" at index 0 shifts every real account to positions 1 and up,
            // which saveOptions and onItemSelected rely on.
            accountNames.add(0, getActivity().getString(R.string.not_selected));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, accountNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setSelection(accountNames.indexOf(getArguments().getString("account")));

            final MultiSpinner calendarSpinner = view.findViewById(R.id.spinnerCalendar);
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { // 回调
                @Override // 改变选项
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { // parent-父控件，view-当前view，position-列表位置，id-子视图id
                    String accountName = position > 0 ? accountSpinner.getSelectedItem().toString() : null;
                    String[] initialCalendarIds = null;
                    // The saved calendar ids are restored only while the originally saved account
                    // is selected; switching to another account starts with all of its calendars
                    // selected.
                    if (TextUtils.equals(accountName, getArguments().getString("account"))) {
                        initialCalendarIds = getArguments().getStringArray("calendar");
                    }

                    populateCalendars(calendarSpinner, accountName, initialCalendarIds);
                }

                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
            // Fills the calendar spinner from the saved arguments right away, without waiting for
            // the account listener.
            populateCalendars(calendarSpinner, getArguments().getString("account"), getArguments().getStringArray("calendar"));

            ((CheckBox) view.findViewById(R.id.checkHideMonth)).setChecked(getArguments().getBoolean("hideMonth"));
            ((CheckBox) view.findViewById(R.id.checkHideEvent)).setChecked(getArguments().getBoolean("hideEvent"));
            ((CheckBox) view.findViewById(R.id.checkAllDayEvent)).setChecked(getArguments().getBoolean("allDayEvent"));
            ((CheckBox) view.findViewById(R.id.checkLocation)).setChecked(getArguments().getBoolean("locationOn"));
            ((CheckBox) view.findViewById(R.id.checkDesc)).setChecked(getArguments().getBoolean("descOn"));
            ((CheckBox) view.findViewById(R.id.checkLargeDay)).setChecked(getArguments().getBoolean("largeDay"));

            // OK goes through ConfirmClickListener3, which holds this fragment. Cancel only closes
            // the dialog, leaving the tile unchanged.
            adb.setPositiveButton(android.R.string.ok, new ConfirmClickListener3(this));
            adb.setNegativeButton(android.R.string.cancel, null);

            return adb.create();
        }

        @Override public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            activeTile = null;
        }

        @Override public void onStart() {
            super.onStart();
            // If onStop has already cleared activeTile, a dialog that starts again has no tile to
            // write to, so it closes itself.
            if (activeTile == null) dismiss(); // 没有目标瓦片则关闭
        }

        @Override
        public void onStop() {
            super.onStop();
            activeTile = null;
        }
    }

}
