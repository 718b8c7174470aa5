/*
 * Shows a grid of apps that can be searched and filtered, and records which ones are checked by
 * adding or removing package keys in a list the caller supplies. `setup` must run before the view
 * is attached, because `onAttachedToWindow` puts listeners on the checkboxes that `setup` looks
 * up. Changes to the search text, a filter checkbox or the app list all lead to `loadItems`.
 * `loadItems` queues a task on the settings task queue. The task's `execute` builds a filtered and
 * sorted list, and its `run` copies that list into the shared `items` list behind the adapter,
 * then re-applies the checks from `selectedNames` in a later posted step.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.display.TaskQueue;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Layout with a searchable grid of checkable items
 */
public class MultiSelectItemLayout extends RelativeLayout {
    private TextView titleView;
    private EditText searchView;
    private CheckBox folderCheck;
    private CheckBox hiddenCheck;
    private ProgressBar progressBar;
    private GridView gridView;

    /**
     * This is the same list instance given to the `ArrayAdapter` in `setup`, so it is cleared and
     * refilled in place, never replaced, and the grid sees the change only after
     * `notifyDataSetChanged`.
     */
    private ArrayList<AppInfo> items = new ArrayList<>();
    /**
     * Held by reference to the caller's list, so clicks change the caller's data directly; it
     * stays null until `setup` runs.
     */
    private ArrayList<String> selectedNames;
    private boolean invertCheck;
    /**
     * Null means no filter; otherwise it holds the search text upper-cased in the settings locale.
     */
    private String searchQuery;

    private Runnable changeListener;

    /**
     * Holds the most recently queued load; a task's `run` applies its result only while it is
     * still this value, so results from older queued loads are dropped.
     */
    private TaskQueue.Task loadTask;
    private boolean flattenFolders;

    public MultiSelectItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reloads the items of the given layout */
    public static void reload(MultiSelectItemLayout layout) {
        layout.loadItems();
    }

    /** Executed when the search icon has been clicked */
    void onSearchIconClick(View v) {
        // The icon's tag is the toggle state: `Boolean` true while search is open, null while it
        // is closed.
        boolean searchActive = v.getTag() != null && (Boolean) v.getTag();

        if (searchActive) {
            ((ImageView) v).setImageResource(R.drawable.ic_search);
            v.setTag(null);
            // Clearing the text fires `afterTextChanged` with an empty string, which sets the
            // filter to null and reloads the unfiltered list.
            searchView.setText("");
            searchView.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.VISIBLE);
            CommonUtils.hideSoftKeyboard(getContext(), searchView);
        } else {
            ((ImageView) v).setImageResource(R.drawable.ic_cancel);
            v.setTag(true);
            titleView.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.VISIBLE);
            searchView.requestFocus();
            CommonUtils.showSoftKeyboard(getContext(), searchView);
        }
    }

    boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CommonUtils.hideSoftKeyboard(getContext(), searchView);
            return true;
        }
        return false;
    }

    void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String packageName = ((AppInfo) parent.getAdapter().getItem(position))
                .getPackageKey();

        GridView grid = (GridView) parent;
        // In multiple choice mode the grid updates the item's checked state before it calls the
        // click listener, so this reads the state after the click.
        if (grid.isItemChecked(position)) {
            // The `contains` check keeps a key from being added twice when the same item is
            // checked again.
            if (!selectedNames.contains(packageName)) {
                selectedNames.add(packageName);
            }
        } else {
            selectedNames.remove(packageName);
        }
    }

    /**
     * The progress bar shows until the app data has loaded, then it is removed from the layout.
     */
    void updateProgressBar() {
        AppSettings2 settings2 = AppSettings2.getInstance(getContext());

        if (settings2.isLoaded()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Reloads whether or not the settings data has finished loading.
        loadItems();
    }

    void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        loadItems();
    }

    private void setSearchFilter(String query) {
        this.searchQuery = query;
        loadItems();
    }
    
    private void loadItems() {
        final AppSettings2 settings = AppSettings2.getInstance(getContext());

        // Each call replaces `loadTask`, so a task queued earlier still executes but its `run`
        // sees that it is stale and discards its list.
        loadTask = new TaskQueue.Task() {
            private ArrayList<AppInfo> newItems;

            @Override
            public void execute() {
                newItems = settings.getApps(searchQuery, null);

                // The steps run in this order: the query fetch, then `prepareApps` only when
                // flattening is requested, then the folder and hidden filters when their boxes are
                // unchecked, then TV apps are removed unless the "tvApps" setting is on.
                if (flattenFolders) {
                    settings.prepareApps(newItems);
                }

                if (!folderCheck.isChecked()) {
                    settings.applyFolderFilter(newItems);
                }

                if (!hiddenCheck.isChecked()) {
                    settings.removeHiddenItems(newItems);
                }

                if (!AppSettings.getBoolean(getContext(), "tvApps", false)) {
                    settings.removeTvApps(newItems);
                }

                // Shortcuts sort before all non-shortcuts, and ties are broken by comparing
                // display labels with a collator for the settings locale; for example, a shortcut
                // labelled "Zebra" comes before an app labelled "Alpha".
                Collections.sort(newItems, new Comparator<AppInfo>() {
                    private Collator collator = Collator.getInstance(
                            AppSettings2.getInstance(getContext()).getLocale());

                    @Override
                    public int compare(AppInfo o1, AppInfo o2) {
                        boolean shortcut1 = o1.isShortcut();
                        boolean shortcut2 = o2.isShortcut();
                        if (shortcut1 && !shortcut2) {
                            return -1;
                        }
                        if (!shortcut1 && shortcut2) {
                            return 1;
                        }
                        String name1 = o1.getDisplayLabel(getContext()).toString();
                        String name2 = o2.getDisplayLabel(getContext()).toString();
                        return collator.compare(name1, name2);
                    }
                });
            }

            @Override
            public void run() {
                // A newer `loadItems` call has replaced `loadTask` when these differ, which leaves
                // the grid and `items` unchanged.
                if (loadTask == this) {
                    loadTask = null;
                    items.clear();
                    items.addAll(newItems);
                    ((ArrayAdapter) gridView.getAdapter()).notifyDataSetChanged();

                    // Checking items is deferred to a later message on this view's queue, so it
                    // happens after the data change notification has been handled.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            syncChecks();
                        }
                    });
                }
            }

            private void syncChecks() {
                // Any exception while syncing is ignored, which leaves the checks as they already
                // were.
                try {
                    for (int i = 0; i < gridView.getCount(); ++i) {
                        AppInfo item = (AppInfo) gridView.getItemAtPosition(i);
                        // Each position is checked exactly when its package key is in
                        // `selectedNames`, so checks follow the items even after filtering moves
                        // them to other positions.
                        gridView.setItemChecked(i, selectedNames.contains(item.getPackageKey()));
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        };

        settings.getTaskQueue().add(loadTask);
    }

    public MultiSelectItemLayout setup(CharSequence title, ArrayList<String> checkedNames,
            boolean flattenFolders, boolean invertCheck) {
        titleView = (TextView) findViewById(R.id.textTitle);
        searchView = (EditText) findViewById(R.id.editSearch);
        folderCheck = (CheckBox) findViewById(R.id.checkInFolder);
        hiddenCheck = (CheckBox) findViewById(R.id.checkHidden);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        gridView = (GridView) findViewById(R.id.grid);
        this.selectedNames = checkedNames;
        this.flattenFolders = flattenFolders;
        this.invertCheck = invertCheck;

        titleView.setText(title);

        ImageView searchImage = (ImageView) findViewById(R.id.imageSearch);
        // Tints the search icon with the title's default text color so the two match.
        searchImage.setColorFilter(titleView.getTextColors().getDefaultColor());
        searchImage.setOnClickListener(new MultiSelectClickListener(this));

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnEditorActionListener(new MultiSelectEditorActionListener(this));

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filter = s.toString();

                // An empty search box clears the filter; other text is upper-cased first, so "cam"
                // becomes the query "CAM".
                if (TextUtils.isEmpty(filter)) {
                    setSearchFilter(null);
                } else {
                    filter = filter.toUpperCase(AppSettings2.getInstance(getContext()).getLocale());
                    setSearchFilter(filter);
                }
            }
        });

        // This is the same progress bar rule as in `updateProgressBar`, but no reload is triggered
        // here.
        if (AppSettings2.getInstance(getContext()).isLoaded()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Setup grid
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        // The resource id is 0 because `getView` is overridden and builds its own cells, so the
        // adapter never inflates a resource.
        gridView.setAdapter(new ArrayAdapter<AppInfo>(
                getContext(), 0, items) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // A cell is created only when there is no recycled view to reuse. When the
                // "tvApps" setting is off, the TV indicator is set to GONE once and stays GONE for
                // the life of that cell.
                if (v == null) {
                    v = new ViewHolder(getContext());
                    if (!AppSettings.getBoolean(
                            getContext(), "tvApps", false)) {
                        v.findViewById(R.id.imageTv).setVisibility(View.GONE);
                    }
                }

                AppInfo item = getItem(position);

                Drawable icon = item.getIcon(getContext(), true);

                if (icon == null) {
                    ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_question);
                } else {
                    ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(icon);
                }

                ((TextView) v.findViewById(R.id.text1)).setText(item.getDisplayLabel(getContext()));

                View tvIndicator = v.findViewById(R.id.imageTv);

                // GONE marks cells built with the TV setting off; other cells show the indicator
                // for items with the folder flag, and use INVISIBLE otherwise so that the layout
                // space is kept.
                if (tvIndicator != null && tvIndicator.getVisibility() != View.GONE) {
                    tvIndicator.setVisibility(item.hasFolderFlag() ? View.VISIBLE : View.INVISIBLE);
                }

                return v;
            }
        });

        gridView.setOnItemClickListener(new ItemClickForwarder2(this));
        // This is only the starting count; `onSizeChanged` sets the count again from the real
        // width.
        gridView.setNumColumns(3);
        gridView.setVerticalFadingEdgeEnabled(true);

        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // `folderCheck` and `hiddenCheck` come from `setup`, so that method must have been called
        // before the view is attached.
        changeListener = new LayoutUpdater(this);

        CompoundButton.OnCheckedChangeListener checkListener = new MultiSelectCheckListener(this);

        folderCheck.setOnCheckedChangeListener(checkListener);
        hiddenCheck.setOnCheckedChangeListener(checkListener);

        AppSettings2.getInstance(getContext()).addOnAppListChangeListener(changeListener, false);

        post(new MultiSelectRunnable2(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the same listener instance that was registered in `onAttachedToWindow`.
        AppSettings2.getInstance(getContext()).removeOnAppListChangeListener(changeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Columns are about 80dp wide. For example, a width of 1000px with 20px of padding on each
        // side gives 960px, and at a density of 3 each column is 240px, giving 4 columns.
        int width = w - getPaddingLeft() - getPaddingRight();
        int pxPerColumn = (int) CommonUtils.dpToPx(getContext(), 80.0f);
        int numColumns = width / pxPerColumn;
        gridView.setNumColumns(numColumns);
    }

    /** Grid cell whose check mark is shown or hidden depending on the invert setting */
    private class ViewHolder extends FrameLayout implements Checkable {

        private View imageCheck;
        
        @SuppressLint("ViewHolder")
        public ViewHolder(Context context) {
            super(context);

            inflate(getContext(), R.layout.item_select_item, this);

            this.imageCheck = findViewById(R.id.imageCheck);
        }

        @Override
        public boolean isChecked() {
            // Reading the state back uses the same inverted mapping as `setChecked`, so that
            // `toggle` flips the state correctly in both modes.
            if (invertCheck) {
                return imageCheck.getVisibility() != View.VISIBLE;
            }

            return imageCheck.getVisibility() == View.VISIBLE;
        }

        @Override
        public void setChecked(boolean checked) {
            if (invertCheck) {
                imageCheck.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
            } else {
                imageCheck.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
