/*
 * Shows a searchable, animated popup list of installed apps and returns the chosen one as a launch
 * intent. For extra entries the caller supplies as icon resources and labels, it returns the
 * picked position instead. loadItems queues a task that fetches the apps matching the current
 * filter text, prepares them, drops TV apps unless that setting is on and sorts them by display
 * label. The task's run step copies the result into the shared items list behind the adapter and
 * puts one null entry per caller icon at the front. Typing in the search field sets a new filter
 * and starts a new load, and the loadTask field lets only the latest load apply. Cancel, back and
 * item selection all set the result and then finish after the exit animation.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.display.DisplayUtils;
import app.display.TaskQueue;
import com.ss.launcher.utils.LauncherCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PickApplicationActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Most recently queued load. Each task compares itself with this field and gives up once a
     * newer loadItems call has replaced it; run clears it when it applies its result.
     */
    private TaskQueue.Task loadTask;
    /**
     * Backing list shared with the adapter. A null entry stands for a caller-supplied extra item
     * rather than an app.
     */
    private ArrayList<AppInfo> items = new ArrayList<AppInfo>();
    private ArrayAdapter<AppInfo> adapter;
    private ListView listView;
    private View loadingMask;
    /**
     * Upper-cased search text, or null for no filter. The load task reads it when it executes, so
     * it must be set before loadItems is called.
     */
    private String filterText;
    private ViewGroup rootView;
    /**
     * Listener created by registerUpdates and removed again in onDestroy.
     */
    private Runnable updateListener;

    private ArrayAdapter<AppInfo> createAdapter() {
        return new ArrayAdapter<AppInfo>(this, 0, items) {
            // Caller-supplied extras for the null entries. Index i here and in labels matches list
            // position i because the nulls are inserted at the front of items.
            private ArrayList<Parcelable> icons = PickApplicationActivity.this.getIntent().getParcelableArrayListExtra("extra.ITEM_ICONS");
            private String[] labels = PickApplicationActivity.this.getIntent().getStringArrayExtra("extra.ITEM_LABELS");

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.item_tile_text, null);

                    holder = new ViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.labelView = convertView.findViewById(R.id.text);
                    // The badge is built only when the view is first inflated, so the TV-apps
                    // setting at that moment decides whether this recycled view ever carries one.
                    if (AppSettings.getBoolean(getContext(), "tvApps", false)) {
                        // badge marking TV apps
                        holder.badgeView = new ImageView(getContext());
                        holder.badgeView.setId(R.id.imageTv);
                        holder.badgeView.setBackgroundColor(0x80000000);
                        holder.badgeView.setVisibility(View.INVISIBLE);
                        holder.badgeView.setImageResource(R.drawable.ic_tv);
                        holder.badgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        int padding = (int) CommonUtils.dpToPx(getContext(), 3);
                        holder.badgeView.setPadding(padding, padding, padding, padding);
                        // The variable is reused as the badge's width and height, giving a 25 dp
                        // square added to the tile layout.
                        padding = (int) CommonUtils.dpToPx(getContext(), 25);
                        ((ViewGroup) convertView).addView(holder.badgeView, padding, padding);
                    }

                    convertView.setTag(holder);
                }

                holder = (ViewHolder) convertView.getTag();
                AppInfo item = getItem(position);

                if (item != null) {
                    holder.iconView.setImageDrawable(item.getIcon(getContext(), true));
                    holder.labelView.setText(item.getDisplayLabel(getContext()));
                    // The badge shows only for items with the folder flag. It is hidden otherwise
                    // so a recycled view does not keep a previous row's badge.
                    if (holder.badgeView != null)
                        holder.badgeView.setVisibility(item.hasFolderFlag() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    try {
                        // A null entry at position p takes its icon from icons[p], looked up as a
                        // drawable in the named package's resources. Any failure, such as a
                        // missing package or a parcelable of another type, leaves the icon empty
                        // instead of breaking the row.
                        Intent.ShortcutIconResource r = (Intent.ShortcutIconResource) icons.get(position);
                        Resources resources = getContext().getPackageManager().getResourcesForApplication(r.packageName);
                        Drawable d = androidx.core.content.res.ResourcesCompat.getDrawable(resources, resources.getIdentifier(r.resourceName, null, null), null);
                        holder.iconView.setImageDrawable(d);
                    } catch (Exception e) {
                        holder.iconView.setImageDrawable(null);
                    }

                    // Relies on labels holding at least as many entries as icons, since null
                    // entries occupy positions zero up to the icon count.
                    holder.labelView.setText(labels[position]);
                    if (holder.badgeView != null)
                        holder.badgeView.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        };
    }

    private void animateExit() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.l_kit_exit_popup_menu);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // finish waits until the exit animation ends. Passing 0, 0 suppresses the window
                // transition so only the view animation is seen.
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(anim);
    }

    private void setupSearch() {
        EditText editSearch = rootView.findViewById(R.id.editSearch);
        editSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editSearch.setOnEditorActionListener(new PickAppEditorListener(this));

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // An empty field clears the filter to null. Otherwise the text is upper-cased in
                // the app's locale, so "mail" becomes "MAIL" before filtering.
                if (TextUtils.isEmpty(text)) {
                    setFilter(null);
                } else {
                    text = text.toUpperCase(AppSettings2.getInstance(PickApplicationActivity.this).getLocale());
                    setFilter(text);
                }
            }
        });
    }

    private static class ViewHolder {
        ImageView iconView;
        TextView labelView;
        ImageView badgeView;
    }

    /**
     * Static entry for other classes to reapply window insets on a given activity instance.
     */
    public static void refreshPadding(PickApplicationActivity a) {
        a.applyWindowPadding();
    }

    private boolean handleSearchAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed: it hides the keyboard and returns true. Every other
        // action falls through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            View editSearch = rootView.findViewById(R.id.editSearch);
            CommonUtils.hideSoftKeyboard(this, editSearch);
            return true;
        }

        return false;
    }

    private void registerUpdates() {
        AppSettings2.getInstance(getApplicationContext()).addOnAppListChangeListener(updateListener = new RunnableDelegate(this), false);
    }

    private void cancel(View v) {
        setResult(RESULT_CANCELED);
        animateExit();
    }

    private void setFilter(String filterText) {
        this.filterText = filterText;
        loadItems();
    }

    private void applyWindowPadding() {
        // Insets are applied only when a navigation bar exists; otherwise the padding stays as
        // inflated. Each side takes the larger of cutout and bar height, so a 90 px cutout and a
        // 63 px status bar give a top padding of 90.
        if (CommonUtils.hasNavigationBar(PickApplicationActivity.this)) {
            int top = Math.max(CommonUtils.getCutoutTop(PickApplicationActivity.this), CommonUtils.getStatusBarHeight(PickApplicationActivity.this));
            int bottom = Math.max(CommonUtils.getCutoutBottom(PickApplicationActivity.this), CommonUtils.getNavigationBarHeight(PickApplicationActivity.this));
            rootView.setPadding(0, top, 0, bottom);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // While focus is elsewhere, such as in the search field, the first D-pad up or down
            // press only moves focus into the list and is consumed. Later presses reach the list
            // normally.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (!listView.hasFocus()) {
                    listView.requestFocus();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down hides the soft keyboard before normal dispatch, so tapping a list row
        // also dismisses it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View editSearch = rootView.findViewById(R.id.editSearch);
            CommonUtils.hideSoftKeyboard(this, editSearch);
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return handleSearchAction(v, actionId, event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        listView.post(new PickAppRunnable(this));
        rootView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.l_kit_enter_popup_menu));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        animateExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rootView.postDelayed(new PickApplicationRunnable(this), 200);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and the inflated views pick
        // it up.
        if (AppSettings.isDarkTheme(this)) {
            setTheme(R.style.TranslucentThemeDark_NoAnimation);
        }

        super.onCreate(savedInstanceState);

        setContentView(rootView = (ViewGroup) View.inflate(this, R.layout.layout_pick_app, null));

        final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        final TextView titleView = rootView.findViewById(R.id.textTitle);
        titleView.setText(title == null ? getString(R.string.application) : title);
        // The title's default text color decides the popup background. When its inverse luminance
        // is below 0.5, the first child switches to the dark background.
        if (DisplayUtils.getInverseLuminance(titleView.getTextColors().getDefaultColor()) < 0.5f)
            rootView.getChildAt(0).setBackgroundResource(R.drawable.l_kit_bg_popup_menu_dark);

        ImageView imageSearch = rootView.findViewById(R.id.imageSearch);
        imageSearch.setColorFilter(titleView.getTextColors().getDefaultColor());
        imageSearch.setOnClickListener(new View.OnClickListener() {
            private EditText editSearch = rootView.findViewById(R.id.editSearch);

            @Override
            public void onClick(View v) {
                // The view's tag records whether search is open. Closing clears the text, which
                // through the text watcher resets the filter to null and reloads the full list,
                // then shows the title again. Opening swaps the title for the field and shows the
                // keyboard.
                if (v.getTag() != null && (boolean) v.getTag()) {
                    ((ImageView) v).setImageResource(R.drawable.ic_search);
                    v.setTag(null);
                    editSearch.setText("");
                    editSearch.setVisibility(View.INVISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.ic_cancel);
                    v.setTag(true);
                    titleView.setVisibility(View.INVISIBLE);
                    editSearch.setVisibility(View.VISIBLE);
                    editSearch.requestFocus();
                    CommonUtils.showSoftKeyboard(PickApplicationActivity.this, editSearch);
                }
            }
        });

        listView = findViewById(R.id.listMenu);

        // setup window & layout
        CommonUtils.setupWindowTransparency(this);
        // Reads rootView, so it must run after setContentView has assigned it.
        applyWindowPadding();
        rootView.setOnClickListener(new PickAppClickListener(this));

        // setup listview
        adapter = createAdapter();
        // The adapter wraps items itself, so a load that changes items only needs
        // notifyDataSetChanged.
        listView.setAdapter(adapter);
        listView.setDivider(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.l_kit_divider_popupmenu));
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setOnItemClickListener(this);

        // The first load runs with filterText still null, which lists all apps.
        loadItems();
        setupSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSettings2.getInstance(this).removeOnAppListChangeListener(updateListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Positions map directly onto items. The leading null entries stand for the caller's
        // extras, and their position is returned as-is; an app returns a launch intent parsed from
        // its package key.
        AppInfo item = items.get(position);

        if (item != null) {
            LauncherCompat lc = LauncherCompat.getInstance();
            intent = lc.parseLaunchIntent(item.getPackageKey());
        } else {
            intent = new Intent();
            intent.putExtra("extra.SELECTED_POSITION", position);
        }

        setResult(RESULT_OK, intent);
        animateExit();
    }

    public void refreshUpdates() {
        registerUpdates();
    }

    public void onCancelClick(View v) {
        cancel(v);
    }

    public void loadItems() {
        loadTask = new TaskQueue.Task() {
            private AppSettings2 settings = AppSettings2.getInstance(PickApplicationActivity.this);
            private ArrayList<AppInfo> loaded;

            @Override
            public void execute() {
                // load
                loaded = settings.getApps(filterText, null);

                settings.prepareApps(loaded);

                // TV apps are removed unless the tvApps setting is on, the same setting that
                // decides whether tiles get a badge.
                if (!AppSettings.getBoolean(PickApplicationActivity.this, "tvApps", false))
                    settings.removeTvApps(loaded);

                // Skips sorting a result that a newer load has already superseded.
                if (loadTask != this) return;

                // sort
                Collections.sort(loaded, new Comparator<AppInfo>() {
                    // Labels are compared with a Collator for the app's locale, giving
                    // locale-aware ordering rather than raw character order.
                    private Collator collator = Collator.getInstance(AppSettings2.getInstance(getApplicationContext()).getLocale());

                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        return collator.compare(lhs.getDisplayLabel(getApplication()).toString(), rhs.getDisplayLabel(getApplication()).toString());
                    }
                });
            }

            @Override
            public void run() {
                // A superseded task never touches the list. The current one clears loadTask to
                // mark loading as finished.
                if (loadTask != this) return;

                loadTask = null;
                items.clear();
                items.addAll(loaded);
                final ArrayList<Parcelable> icons = getIntent().getParcelableArrayListExtra("extra.ITEM_ICONS");

                if (icons != null) {
                    // One null is inserted at the front per caller icon. With three icons and ten
                    // apps, the list holds the extras at positions 0 to 2, followed by the ten
                    // sorted apps.
                    for (int i = 0; i < icons.size(); i++)
                        items.add(0, null);
                }

                adapter.notifyDataSetChanged();

                // While the settings report not loaded, a full-size loading mask is added once and
                // then reused. A later load that runs after loading has finished hides it.
                if (settings.isLoaded()) {
                    if (loadingMask != null) loadingMask.setVisibility(View.GONE);
                } else {
                    if (loadingMask == null) {
                        loadingMask = View.inflate(PickApplicationActivity.this, R.layout.layout_loading_mask, null);
                        rootView.addView(loadingMask, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                }
            }
        };

        // Queued on the shared settings task queue. Earlier tasks are not cancelled; the loadTask
        // check makes them no-ops.
        AppSettings2.getInstance(this).getTaskQueue().add(loadTask);
    }
}
