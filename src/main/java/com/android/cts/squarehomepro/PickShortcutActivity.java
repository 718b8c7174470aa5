/*
 * Lists every activity that can create a shortcut, sorted by label, in an animated popup. It adds
 * placeholder entries for two fixed package names when neither provides such an activity. Choosing
 * a real entry starts that activity for a result and passes the result back to the caller;
 * choosing a placeholder opens a store page for that package and cancels. ResolveInfo and String
 * entries share the items list, and the adapter and click handler tell them apart by type or by
 * string value. Cancel, back and each completed pick finish only after the exit animation.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.display.DisplayUtils;
import launcher.popup.PopupLauncher;
import com.ss.launcher.utils.LauncherCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PickShortcutActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreate. The adapter and the sort comparator read this field, so it must be assigned
     * before loadShortcuts runs.
     */
    private PackageManager packageManager;
    private ArrayAdapter<Object> adapter;
    /**
     * Mixed list: ResolveInfo entries for installed shortcut activities, followed by String
     * package names for placeholders.
     */
    private List<Object> items = new ArrayList<>();
    private ViewGroup rootView;
    private ListView listView;

    private ArrayAdapter<Object> createAdapter() {
        return new ArrayAdapter<Object>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.item_tile_text, null);

                    ImageView imageView = convertView.findViewById(R.id.icon);
                    // The tile background color is applied only on first inflation, and recycled
                    // views keep it.
                    imageView.setBackgroundColor(getContext().getResources().getColor(R.color.tile_bg_03));
                }

                ImageView imageView = convertView.findViewById(R.id.icon);
                TextView textView = convertView.findViewById(R.id.text);
                Object item = getItem(position);

                // Placeholders are recognised by their string value, and any other item is cast to
                // ResolveInfo.
                if (item.toString().equals("com.ss.popupWidget")) {
                    imageView.setImageResource(R.drawable.ic_btn_download);
                    textView.setText(R.string.popup_widget);
                } else if (item.toString().equals("com.ss.powershortcuts")) {
                    imageView.setImageResource(R.drawable.ic_btn_download);
                    textView.setText(R.string.more_shortcuts);
                } else {
                    ResolveInfo info = (ResolveInfo) item;
                    imageView.setImageDrawable(info.loadIcon(packageManager));
                    textView.setText(info.loadLabel(packageManager));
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
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(anim);
    }

    public static void refreshPadding(PickShortcutActivity a) {
        a.applyWindowPadding();
    }

    private void cancel(View v) {
        setResult(RESULT_CANCELED);
        animateExit();
    }

    private void onPiracyDialogDismissed(DialogInterface dialog, int which) {
        // Launches the popup component, then closes with a canceled result.
        PopupLauncher.launchPopup(getApplicationContext());

        // finish
        onBackPressed();
    }

    private void applyWindowPadding() {
        // Each side takes the larger of cutout and bar height. Nothing changes when there is no
        // navigation bar.
        if (CommonUtils.hasNavigationBar(PickShortcutActivity.this)) {
            int top = Math.max(CommonUtils.getCutoutTop(PickShortcutActivity.this), CommonUtils.getStatusBarHeight(PickShortcutActivity.this));
            int bottom = Math.max(CommonUtils.getCutoutBottom(PickShortcutActivity.this), CommonUtils.getNavigationBarHeight(PickShortcutActivity.this));
            rootView.setPadding(0, top, 0, bottom);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                // The first D-pad up or down press outside the list only moves focus into it and
                // is consumed.
                if (!listView.hasFocus()) {
                    listView.requestFocus();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void onCancelClick(View v) {
        cancel(v);
    }

    /**
     * Public entry that runs the dialog-dismiss handling.
     */
    public void onDialogClick(DialogInterface dialog, int which) {
        onPiracyDialogDismissed(dialog, which);
    }

    public void loadShortcuts() {
        // Record whether either fixed package already provides a shortcut activity, so its
        // placeholder is left out.
        boolean widget = false, shortcutHelper = false;
        items.clear();

        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        final PackageManager packageManager = getPackageManager();

        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String packageName = CommonUtils.getActivityPackageName(info.activityInfo);

            if (packageName.equals("com.ss.popupWidget")) {
                widget = true;
            } else if (packageName.equals("com.ss.powershortcuts")) {
                shortcutHelper = true;
            }

            items.add(info);
        }

        Collections.sort(items, new Comparator<Object>() {
            // Sorting runs before the placeholders are added, so the comparator only ever sees
            // ResolveInfo items and its casts hold. Labels are compared with a Collator for the
            // app's locale.
            private Collator collator = Collator.getInstance(AppSettings2.getInstance(getApplicationContext()).getLocale());

            @Override
            public int compare(Object lhs, Object rhs) {
                return collator.compare(((ResolveInfo) lhs).loadLabel(PickShortcutActivity.this.packageManager).toString(), ((ResolveInfo) rhs).loadLabel(PickShortcutActivity.this.packageManager).toString());
            }
        });

        // Placeholders go last, after the sorted entries.
        if (!widget) items.add("com.ss.popupWidget");

        if (!shortcutHelper) items.add("com.ss.powershortcuts");

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resource id R.string.add doubles as the request code, matching the
        // startActivityForResult call in onItemClick. Any other request code is ignored and the
        // popup stays open.
        if (requestCode == R.string.add) {
            setResult(resultCode, data);
            animateExit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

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
        rootView.postDelayed(new ShortcutRunnable(this), 200);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.isDarkTheme(this))
            setTheme(R.style.TranslucentThemeDark_NoAnimation);

        super.onCreate(savedInstanceState);
        setContentView(rootView = (ViewGroup) View.inflate(this, R.layout.l_kit_popupmenu, null));

        final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        final TextView titleView = rootView.findViewById(R.id.textTitle);
        titleView.setText(title == null ? getString(R.string.shortcut) : title);
        // When the title color's inverse luminance is below 0.5, the first child switches to the
        // dark popup background.
        if (DisplayUtils.getInverseLuminance(titleView.getTextColors().getDefaultColor()) < 0.5f)
            rootView.getChildAt(0).setBackgroundResource(R.drawable.l_kit_bg_popup_menu_dark);

        listView = findViewById(R.id.listMenu);
        // Assigned before createAdapter and loadShortcuts, both of which read it through the
        // field.
        packageManager = getPackageManager();

        // setup window & layout
        CommonUtils.setupWindowTransparency(this);
        applyWindowPadding();
        rootView.setOnClickListener(new ClickCallback(this));

        // setup listview
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setDivider(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.l_kit_divider_popupmenu));
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setOnItemClickListener(this);

        // Loads synchronously during onCreate, so the list is already filled when it is first
        // shown.
        loadShortcuts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);

        if (obj instanceof ResolveInfo) {
            ActivityInfo info = ((ResolveInfo) obj).activityInfo;
            String packageName = CommonUtils.getActivityPackageName(info);

            if (packageName.equals("com.ss.popupWidget")) {
                // For the popup package, a version status of -2 shows a failure dialog instead of
                // starting the activity.
                if (PopupLauncher.getPopupVersionStatus(this) == -2) {
                    new TitledDialogBuilder(this).setTitle(R.string.failed).setMessage(R.string.piracy_found).setPositiveButton(android.R.string.ok, new PickShortcutClickListener(this)).show();
                    return;
                }
            }

            String className = CommonUtils.getActivityClassName(info);
            ComponentName cn = new ComponentName(packageName, className);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.setComponent(cn);

            try {
                // If the target cannot be started, a toast reports failure and the popup stays
                // open.
                startActivityForResult(intent, R.string.add);
            } catch (Exception e) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
            }
        } else if (obj instanceof String) {
            // A placeholder opens a store page for its package name, then closes with a canceled
            // result through onBackPressed.
            Intent intent = LauncherCompat.getInstance().createMarketIntent(getApplicationContext(), obj.toString(), true, false);
            CommonUtils.startActivityFromIntent(getApplicationContext(), intent, null);
            onBackPressed();
        }
    }
}
