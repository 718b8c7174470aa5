/*
 * Shows a tile with labels and percentage bars for CPU, RAM, internal storage, SD card and
 * battery, each row switched by its own flag. The constructor inflates the layout, applies the
 * text size setting, then calls refresh4 and onAppearanceChanged. refresh4 updates every row and,
 * while the app is unlocked and the hosting MainActivity is started, reposts refreshTask so values
 * update on each second boundary. Flags persist through putExtraJson and loadSubclassJson under
 * short keys. A tap opens SystemMonitorOptionsDialog, which reaches the tile through the static
 * instance field to write new flags back. Battery data comes from batteryStatus, registered while
 * the tile is attached.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.launcher.utils.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

// 
// CPU / RAM / Storage / SD card / Battery tile
//
public class SystemMonitorTile extends ActionTile {

    private TextView cpuText, ramText, storageText, sdCardText, batteryText;
    private HorizontalPercentView cpuPercent, ramPercent, storagePercent, sdCardPercent, batteryPercent;
    private ImageView chargingImage;
    private View lockedImage;

    /**
     * Removes any other pending copy of itself before calling refresh4, which posts it again, so
     * duplicate posts, such as one added by onShown, collapse into a single queued refresh.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(this);
            refresh4();
        }
    };

    /**
     * Refreshes as soon as the page is shown, which also restarts the repost chain when refresh4
     * finds the activity started; onHidden does nothing, so hiding alone does not cancel a pending
     * refresh.
     */
    private MainActivity.PageLifecycle statusListener = new MainActivity.PageLifecycle() {

        @Override
        public void onHidden() {
        }

        @Override
        public void onShown() {
            refresh4();
        }
    };

    /**
     * Source of battery presence, level, status and charging icon; it is registered with the
     * activity on attach and unregistered on detach.
     */
    private BatteryMonitor batteryStatus = new BatteryMonitor(null);

    /**
     * Row visibility flags; showCpu is forced false on API 26 and above wherever it is assigned
     * from saved JSON or the dialog.
     */
    private boolean showCpu, showRam, showStorage, showSdCard, showBattery, showBatteryPercent;
    /**
     * True when the background is opaque; set by onAppearanceChanged and returned by
     * hasNoIconShadow.
     */
    private boolean tinted = false;

    @SuppressWarnings("UnusedDeclaration")
    public SystemMonitorTile(Context context) {
        super(context);

        // Default rows: API 26 and above gets battery, storage and RAM, older versions battery,
        // RAM and CPU; loadSubclassJson overrides any key present in saved JSON.
        if(isApi26OrHigher()) {
            showBattery = showStorage = showRam = true;
        } else {
            showBattery = showRam = showCpu = true;
        }

        addView(View.inflate(context, R.layout.layout_tile_sysmon, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // cache view references
        cpuText = (TextView)findViewById(R.id.textCPU);
        ramText = (TextView)findViewById(R.id.textRAM);
        storageText = (TextView)findViewById(R.id.textStorage);
        sdCardText = (TextView)findViewById(R.id.textSdCard);
        batteryText = (TextView)findViewById(R.id.textBattery);
        cpuPercent = (HorizontalPercentView)findViewById(R.id.percentCPU);
        ramPercent = (HorizontalPercentView)findViewById(R.id.percentRAM);
        storagePercent = (HorizontalPercentView)findViewById(R.id.percentStorage);
        sdCardPercent = (HorizontalPercentView)findViewById(R.id.percentSdCard);
        batteryPercent = (HorizontalPercentView)findViewById(R.id.percentBattery);
        chargingImage = (ImageView)findViewById(R.id.imageCharging);
        lockedImage = findViewById(R.id.imageLocked);

        // load fonts
        BaseTile.setTextTypeface(cpuText);
        BaseTile.setTextTypeface(ramText);
        BaseTile.setTextTypeface(storageText);
        BaseTile.setTextTypeface(sdCardText);
        BaseTile.setTextTypeface(batteryText);

        // apply text size
        int textSize = AppSettings.getInt(context, "textSize", 100);
        // Scales the normal text dimension by the percentage setting, e.g. 40 px at 125 gives 50
        // px, and sizes the charging icon to 80% of that, 40 px; at 100 the layout's own sizes are
        // kept.
        if(textSize != 100) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100;
            cpuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            ramText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            storageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            sdCardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            ViewGroup.LayoutParams lp = chargingImage.getLayoutParams();
            lp.width = lp.height = size * 8 / 10;
            ((ViewGroup)chargingImage.getParent()).updateViewLayout(chargingImage, lp);
        }

        // refresh
        refresh4();

        // update appearance
        onAppearanceChanged();
    }

    private static boolean isApi26OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Locked means AppSettings2 reports the app as not unlocked; a locked tile shows the lock
     * image, zero bars and no battery row, and stops repeating refreshes.
     */
    private boolean isLocked() {
        return !AppSettings2.isUnlocked(getContext());
    }

    /**
     * Each update method sets both visibility and value for its own row, so calling this after any
     * flag change fully redraws the rows.
     */
    private void refresh4() {
        lockedImage.setVisibility(isLocked() ? View.VISIBLE : View.INVISIBLE);

        updateCpu();
        updateRam();
        updateStorage();
        updateSdCard();
        updateBattery();

        // The next run of refreshTask is scheduled only inside a started MainActivity while
        // unlocked; otherwise the chain ends until something calls refresh4 again. For example, at
        // a time whose milliseconds part is 234 the delay is 766 ms, and on an exact second it is
        // a full 1000 ms.
        if(getContext() instanceof MainActivity && !isLocked()) {
            if(((MainActivity)getContext()).isStarted()) {
                // align repeated refreshes to the second boundary
                long delay = 1000 - System.currentTimeMillis() % 1000;
                postDelayed(refreshTask, delay);
            }
        }
    }

    /**
     * Hides text, bar and charging icon when the row is off, no battery is present, or the tile is
     * locked; with showBatteryPercent the label gets the level appended, e.g. level 57 gives the
     * battery label, a space and 57%.
     */
    private void updateBattery() {
        if(!showBattery || !batteryStatus.isPresent() || isLocked()) {
            batteryText.setVisibility(GONE);
            batteryPercent.setVisibility(GONE);
            chargingImage.setVisibility(GONE);
        } else {
            batteryText.setVisibility(VISIBLE);
            batteryPercent.setVisibility(VISIBLE);
            if(showBatteryPercent) {
                batteryText.setText(
                        new StringBuffer(getContext().getString(R.string.battery))
                            .append(" ").append(batteryStatus.getLevel()).append("%"));
            } else {
                batteryText.setText(R.string.battery);
            }
            batteryPercent.setValue(batteryStatus.getLevel());
            // When not charging, the icon is set INVISIBLE rather than GONE, so it keeps its space
            // while the row is shown.
            if(batteryStatus.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
                chargingImage.setVisibility(VISIBLE);
                chargingImage.setImageResource(batteryStatus.getChargingIcon());
            } else {
                chargingImage.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * The CPU row stays hidden on API 26 and above even if showCpu were true; when locked, the bar
     * shows 0 and no CPU reading is taken.
     */
    private void updateCpu() {
        if(!showCpu || isApi26OrHigher()) {
            cpuText.setVisibility(GONE);
            cpuPercent.setVisibility(GONE);
        } else {
            cpuText.setVisibility(VISIBLE);
            cpuPercent.setVisibility(VISIBLE);
            cpuPercent.setValue(isLocked() ? 0 : SystemUsageMonitor.getCpuUsage());
        }
    }

    /**
     * Same pattern for RAM here and for SD card and internal storage below: a visible row shows 0
     * while locked, and the SystemUsageMonitor call is skipped.
     */
    private void updateRam() {
        if(!showRam) {
            ramText.setVisibility(GONE);
            ramPercent.setVisibility(GONE);
        } else {
            ramText.setVisibility(VISIBLE);
            ramPercent.setVisibility(VISIBLE);
            ramPercent.setValue(isLocked() ? 0 : SystemUsageMonitor.getMemoryUsage(getContext()));
        }
    }

    private void updateSdCard() {
        if(!showSdCard) {
            sdCardText.setVisibility(GONE);
            sdCardPercent.setVisibility(GONE);
        } else {
            sdCardText.setVisibility(VISIBLE);
            sdCardPercent.setVisibility(VISIBLE);
            sdCardPercent.setValue(isLocked() ? 0 : SystemUsageMonitor.getExternalStorageUsage(getContext()));
        }
    }

    private void updateStorage() {
        if(!showStorage) {
            storageText.setVisibility(GONE);
            storagePercent.setVisibility(GONE);
        } else {
            storageText.setVisibility(VISIBLE);
            storagePercent.setVisibility(VISIBLE);
            storagePercent.setValue(isLocked() ? 0 : SystemUsageMonitor.getInternalStorageUsage(getContext()));
        }
    }

    /**
     * Uses the icon saved in the JSON if ActionTile finds one; otherwise falls back to the icon of
     * whichever activity resolves the system Settings intent, looked up by its flattened key in
     * AppSettings2 and created there if missing. Returns null when nothing resolves or no item can
     * be made.
     */
    static Drawable loadIcon(Context context, JSONObject json) {
        Drawable icon = ActionTile.loadIcon(context, json);
        if(icon != null) return icon;
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        ComponentName component = CommonUtils.resolveComponentForIntent(context, intent, null);
        if(component == null) return null;
        String target = ComponentUtils.flattenKey(component, null);
        AppSettings2 data = AppSettings2.getInstance(context);
        AppInfo appInfo = data.findItem(target);
        if(appInfo == null) appInfo = data.createItem(target);
        return (appInfo != null) ? appInfo.getIcon(context, true) : null;
    }

    /**
     * Writes each flag under a one-letter key; bp is written only when true because
     * loadSubclassJson treats the mere presence of bp as true, so writing false would read back as
     * true.
     */
    @Override
    protected void putExtraJson(JSONObject json) throws JSONException {
        super.putExtraJson(json);
        json.put("c", showCpu);
        json.put("r", showRam);
        json.put("s", showStorage);
        json.put("x", showSdCard);
        json.put("b", showBattery);
        if(showBatteryPercent) json.put("bp", true);
    }

    /**
     * Opaque backgrounds report no icon shadow; tinted changes only when onAppearanceChanged runs.
     */
    @Override
    protected boolean hasNoIconShadow() {
        return tinted;
    }

    /**
     * The default action opens the system Settings screen, the same intent loadIcon resolves for
     * its fallback icon.
     */
    @Override
    protected Intent getDefaultIntent() {
        return new Intent(Settings.ACTION_SETTINGS);
    }

    @Override
    public int getType() {
        return 8;
    }

    /**
     * Applies the style to the first child's background, then gives one text color to the labels,
     * bars and charging icon, tinting the icon with SRC_IN so the color fills only the icon's
     * shape.
     */
    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();

        // apply styles
        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));

        // whether the background is opaque
        tinted = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);

        // apply text color
        int textColor = BaseTile.getTextColor(getContext(), style);
        cpuText.setTextColor(textColor);
        ramText.setTextColor(textColor);
        storageText.setTextColor(textColor);
        sdCardText.setTextColor(textColor);
        batteryText.setTextColor(textColor);

        // apply shadow
        BaseTile.setTextShadow(cpuText);
        BaseTile.setTextShadow(ramText);
        BaseTile.setTextShadow(storageText);
        BaseTile.setTextShadow(sdCardText);
        BaseTile.setTextShadow(batteryText);

        // apply progress color
        cpuPercent.setColor(textColor);
        ramPercent.setColor(textColor);
        storagePercent.setColor(textColor);
        sdCardPercent.setColor(textColor);
        batteryPercent.setColor(textColor);

        // tint battery icon
        chargingImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Registration here and removal in onDetachedFromWindow use the same MainActivity check, so
     * listener and battery registration stay paired across attach and detach cycles.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // register for page focus state to refresh the monitors
        if(getContext() instanceof MainActivity) {
            ((MainActivity)getContext()).addLifecycle(statusListener);

            // register battery status
            batteryStatus.register(((MainActivity)getContext()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(getContext() instanceof MainActivity) {
            ((MainActivity)getContext()).removeLifecycle(statusListener);

            // unregister the status
            batteryStatus.unregister(((MainActivity)getContext()));
        }
    }

    /**
     * Enlarges only the core layout by 3.75% when focused, e.g. a 200 px core draws at 207.5 px,
     * and restores scale 1 when focus leaves.
     */
    @Override
    protected void onFocusStateChanged(boolean focused) {
        // apply scale
        View view = findViewById(R.id.layoutCore);
        float scale = focused ? 1.0375f : 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * While locked, applying settings shows the purchase dialog instead of running the inherited
     * handling.
     */
    @Override
    protected void onSettingsApplied() {
        if(isLocked()) {
            CommonUtils.showPurchaseDialog((Activity)getContext());
        } else {
            super.onSettingsApplied();
        }
    }

    /**
     * Each absent key keeps the current value, starting from the constructor defaults; c is forced
     * false on API 26 and above, and showBatteryPercent is true whenever bp exists, whatever its
     * stored value.
     */
    @Override
    protected void loadSubclassJson(JSONObject json) throws JSONException {
        super.loadSubclassJson(json);

        showCpu = json.has("c") ? (json.getBoolean("c") && !isApi26OrHigher()) : showCpu;
        showRam = json.has("r") ? json.getBoolean("r") : showRam;
        showStorage = json.has("s") ? json.getBoolean("s") : showStorage;
        showSdCard = json.has("x") ? json.getBoolean("x") : showSdCard;
        showBattery = json.has("b") ? json.getBoolean("b") : showBattery;
        showBatteryPercent = json.has("bp");
    }

    //
    // handle default tap
    //

    @SuppressLint("StaticFieldLeak")
    private static SystemMonitorTile instance = null;

    /**
     * Stores this tile in the static instance field for the dialog to write to, and passes the
     * current flags as arguments so the checkboxes start from them. Only one tile can be targeted
     * at a time, because a later tap replaces the reference.
     */
    @Override
    protected void onDefaultTap() {
        instance = SystemMonitorTile.this;
        Bundle args = new Bundle();
        args.putBoolean("cpu", showCpu);
        args.putBoolean("ram", showRam);
        args.putBoolean("storage", showStorage);
        args.putBoolean("sdcard", showSdCard);
        args.putBoolean("battery", showBattery);
        args.putBoolean("showBatteryPercent", showBatteryPercent);

        DialogFragment df = new SystemMonitorOptionsDialog();
        df.setArguments(args);
        df.show(((Activity)getContext()).getFragmentManager(), "TileSystemMonitor.OptionsDlgFragment");
    }

    /**
     * Options dialog that reads its initial checkbox states from its arguments but writes results
     * to the static instance, which onStop and onDismiss clear.
     */
    public static class SystemMonitorOptionsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            // inflate view and bind items
            View body = View.inflate(getActivity(), R.layout.dlg_tile_sysmon_options, null);
            builder.setView(body);
            // The CPU checkbox is hidden on API 26 and above, matching updateCpu, so its stored
            // argument is ignored there.
            if(isApi26OrHigher()) {
                body.findViewById(R.id.checkCpu).setVisibility(View.GONE);
            } else {
                ((CheckBox)body.findViewById(R.id.checkCpu)).setChecked(getArguments().getBoolean("cpu"));
            }
            ((CheckBox)body.findViewById(R.id.checkRam)).setChecked(getArguments().getBoolean("ram"));
            ((CheckBox)body.findViewById(R.id.checkStorage)).setChecked(getArguments().getBoolean("storage"));
            ((CheckBox)body.findViewById(R.id.checkSdcard)).setChecked(getArguments().getBoolean("sdcard"));
            ((CheckBox)body.findViewById(R.id.checkBattery)).setChecked(getArguments().getBoolean("battery"));
            ((CheckBox)body.findViewById(R.id.checkShowBatteryPercent)).setChecked(getArguments().getBoolean("showBatteryPercent"));

            // Cancel has no listener, so only the positive button path can change the tile.
            builder.setPositiveButton(android.R.string.ok, new SystemMonitorDialogClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        /**
         * Handler for the OK click; all the work happens in saveOptions.
         */
        public void onPositive(DialogInterface dialog, int which) {
            saveOptions(dialog, which);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            instance = null;
        }

        /**
         * Because onStop clears instance, a dialog that is stopped and started again closes itself
         * rather than writing to a tile it no longer holds.
         */
        @Override
        public void onStart() {
            super.onStart();

            // dismiss if instance has been cleared
            if(instance == null) dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();
            instance = null;
        }

        /**
         * Returns without changes when the tile reference has been cleared; otherwise copies each
         * checkbox state onto the tile, with CPU forced false on API 26 and above, then calls
         * refresh4 to update rows and the repost chain before the inherited refresh.
         */
        private void saveOptions(DialogInterface dialog, int which) {
            if(instance == null) {
                // tile not available
                return;
            }

            // retrieve settings
            instance.showCpu = isApi26OrHigher() ? false :
                    ((CheckBox)getDialog().findViewById(R.id.checkCpu)).isChecked();
            instance.showRam = ((CheckBox)getDialog().findViewById(R.id.checkRam)).isChecked();
            instance.showStorage = ((CheckBox)getDialog().findViewById(R.id.checkStorage)).isChecked();
            instance.showSdCard = ((CheckBox)getDialog().findViewById(R.id.checkSdcard)).isChecked();
            instance.showBattery = ((CheckBox)getDialog().findViewById(R.id.checkBattery)).isChecked();
            instance.showBatteryPercent = ((CheckBox)getDialog().findViewById(R.id.checkShowBatteryPercent)).isChecked();

            // apply settings
            instance.refresh4();
            instance.refresh();
        }
    }
}
