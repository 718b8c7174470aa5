/*
 * Shows an Android app widget inside a home-screen tile and lets the user set its margins, scale,
 * opacity, scrolling, long-click action and whether tile effects are skipped. When the tile is
 * attached, createWidgetView asks the activity's AppWidgetHost for a view of the bound widget id.
 * If the id has no provider info, it shows a "tap to configure" preview instead, and applying
 * settings then opens the widget picker or the app market. The inner container's first child is a
 * widget view, a preview layout or a message, and most methods branch on which one it is. Settings
 * go to and from JSON under short keys, with margins held in px but stored in dp. Dialogs write
 * back through the public callback methods, and the options fragment reaches its tile through the
 * static optionsTile2.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.MenuLayout;

import app.result.ResultActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TileAppWidget extends BaseTile implements MainActivity.PageLifecycle {
    /**
     * Dialog with two checkboxes, scrolling and skipping all effects. It reads its initial states
     * from arguments and reaches its tile only through the static optionsTile2. A fragment the
     * system recreates has no such reference, so onStart closes it.
     */
    public static class OptionsDlgFragment extends DialogFragment {
        public void onOkClicked(DialogInterface dialog, int which) {
            applyOptions(dialog, which);
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The checkbox states come from the Bundle built in onMenuEntrySelected, not from the
            // tile itself.
            AlertDialog.Builder b = new TitledDialogBuilder(getActivity());
            b.setTitle(R.string.options);

            View v = View.inflate(getActivity(), R.layout.dlg_tile_app_widget_options, null);
            b.setView(v);
            ((CheckBox)v.findViewById(R.id.checkScrollable)).setChecked(getArguments().getBoolean("scrollable"));
            ((CheckBox)v.findViewById(R.id.checkSkipAllEffects)).setChecked(getArguments().getBoolean("skipAllEffects"));

            b.setPositiveButton(android.R.string.ok, new DialogClickListener3(this));
            // A null listener lets Cancel just close the dialog, so the tile keeps its old values.
            b.setNegativeButton(android.R.string.cancel, null);

            return b.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Clearing the shared reference keeps a later dialog from writing to a tile it was not
            // opened for.
            optionsTile2 = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            // optionsTile2 is null after onStop or onDismiss has run, so a dialog that is
            // restarted or restored closes itself instead of showing options with no tile behind
            // them.
            if (optionsTile2 == null)
                dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Because the reference is dropped here, sending the activity to the background and
            // back closes an open options dialog.
            optionsTile2 = null;
        }

        /**
         * Reads the checkboxes from the dialog that is showing. invalidate redraws the tile
         * because skipAllEffects drives hasNoOutline, hasNoTileShadow and hasNoIconShadow.
         */
        private void applyOptions(DialogInterface dlg, int button) {
            if (optionsTile2 != null) {
                optionsTile2.scrollable = ((CheckBox) getDialog().findViewById(R.id.checkScrollable)).isChecked();
                optionsTile2.skipAllEffects = ((CheckBox) getDialog().findViewById(R.id.checkSkipAllEffects)).isChecked();
                optionsTile2.invalidate();
                optionsTile2.refresh();
            }
        }
    }

    /**
     * Shared by all tiles, so only one options dialog can have a target at a time.
     * onMenuEntrySelected sets it just before showing the fragment.
     */
    private static TileAppWidget optionsTile2;
    /**
     * Its child 0 is an AppWidgetHostView, the broken-widget preview layout or a message TextView.
     * getAppWidgetHostView, applyLayoutMargins, onFocusStateChanged and onSettingsApplied all
     * branch on that type.
     */
    private CornerDecorFrame container;
    /**
     * -1 means no widget is bound. Every use checks for a value of at least 0 before treating it
     * as a host id.
     */
    private int appWidgetId;
    /**
     * Kept apart from the widget info so that the preview, the package check and the app-market
     * fallback still work once the id no longer resolves to provider info.
     */
    private ComponentName provider;
    /**
     * Held in pixels. initLayout starts them at -8 dp, which lets the widget view reach past the
     * container's edges, while JSON stores them in dp.
     */
    private float marginLeft, marginTop, marginRight, marginBottom;
    /**
     * Kept only so applyMargins can close the margins dialog, whose OK button sits in the custom
     * view and does not close it by itself.
     */
    private AlertDialog optionsDialog;
    private boolean scrollable;
    /**
     * Set from the scale dialog, which allows 50 to 150. It is applied as view scale and also
     * changes the size reported in updateWidgetSize.
     */
    private int scalePercent = 100;
    private int opacityPercent = 100;
    private String longClickAction;
    /**
     * Set from isOpaqueBackground in onAppearanceChanged. Its only effect here is to suppress the
     * icon shadow.
     */
    private boolean sizeLocked = false;
    private boolean skipAllEffects;
    /**
     * Becomes true during a touch once the activity's gesture detector reports a gesture, and is
     * reset on the next ACTION_DOWN. It makes ACTION_UP reach the widget as a cancel.
     */
    private boolean longPressed2;

    /**
     * Creates an unbound tile: with id -1 and no provider, the first createWidgetView shows the
     * configure preview.
     */
    public TileAppWidget(Context context) {
        super(context);

        // initLayout must run before onAppearanceChanged, because the latter paints getChildAt(0),
        // which is the frame initLayout adds.
        initLayout(context);
        appWidgetId = -1;
        onAppearanceChanged();
    }

    /**
     * Creates a tile for a widget id the caller has already allocated and bound to the given
     * provider.
     */
    public TileAppWidget(Context context, int widgetId, ComponentName provider) {
        super(context);

        initLayout(context);
        appWidgetId = widgetId;
        this.provider = provider;

        onAppearanceChanged();
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Turns the provider's minWidth into a default width in px that fills whole columns of the
     * screen's short side. For example, on a short side of 411 dp: 411/80 gives 5 columns (clamped
     * to 4..8), each 82 dp wide. A minWidth of 110 dp gives (110+31)/70 = 2 cells, so the result
     * is 164 dp in px, capped at the short side.
     */
    public static int calcDefaultWidth(Context context, AppWidgetProviderInfo info) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int defaultCellSize = Math.max(4, Math.min(8, (int)CommonUtils.pxToDp(context, Math.min(dm.widthPixels, dm.heightPixels)) / 80));
        defaultCellSize = (int) CommonUtils.pxToDp(context, (float) Math.min(dm.widthPixels, dm.heightPixels) / (float) defaultCellSize);
        defaultCellSize = (int) CommonUtils.dpToPx(context, (Math.max(1, ((int) CommonUtils.pxToDp(context, info.minWidth) + 31) / 70)) * defaultCellSize);
        return Math.min(defaultCellSize, Math.min(dm.widthPixels, dm.heightPixels));
    }

    /**
     * Does the same as calcDefaultWidth for height, using rows of the long side less 88 dp. For
     * example, 731 dp gives 643 dp, and 643/106 = 6 rows of 107 dp each. A minHeight of 40 dp
     * gives (40+31)/70 = 1 cell, so 107 dp. The result is still capped at the short side.
     */
    public static int calcDefaultHeight(Context context, AppWidgetProviderInfo info) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int defaultCellSize = (int) CommonUtils.pxToDp(context, Math.max(dm.widthPixels, dm.heightPixels)) - 88;
        defaultCellSize /= Math.max(4, Math.min(8, defaultCellSize / 106));
        defaultCellSize = (int) CommonUtils.dpToPx(context, (Math.max(1, ((int) CommonUtils.pxToDp(context, info.minHeight) + 31) / 70)) * defaultCellSize);
        return Math.min(defaultCellSize, Math.min(dm.widthPixels, dm.heightPixels));
    }

    /**
     * createWidgetView calls this with null info, so the loop below matches the stored provider
     * against the installed providers to find a preview image or an icon.
     */
    private void showWidgetPreview(AppWidgetManager manager, AppWidgetProviderInfo info) {
        View v = View.inflate(getContext(), R.layout.layout_broken_widget, null);
        // The preview layout fills the container and becomes child 0, so later code sees a
        // non-widget child and opens the picker when settings are applied.
        container.addView(v, -1, -1);

        if (provider != null) {
            try {
                // Drawables for the preview and icon come from the provider package's resources.
                // If that package is not installed, the catch below leaves the inflated layout
                // without icon or text.
                Resources r = getContext().getPackageManager().getResourcesForApplication(provider.getPackageName());
                // look up the provider info again among the installed providers
                List<AppWidgetProviderInfo> l = manager.getInstalledProviders();
                // If no installed provider matches, info stays as passed in, which from
                // createWidgetView is null, and only the build icon is shown.
                if (l != null) {
                    for (AppWidgetProviderInfo i : l) {
                        if (i.provider.equals(provider)) {
                            info = i;
                            break;
                        }
                    }
                }

                Drawable preview = null;
                if (info != null && info.previewImage != 0) {
                    try {
                        preview = ResourcesCompat.getDrawable(r, info.previewImage, null);
                    } catch (Exception | OutOfMemoryError ignored) {
                        ignored.printStackTrace();
                    }
                }

                ImageView icon = ((ImageView) v.findViewById(R.id.icon));
                if (preview != null) {
                    // The margins are turned into padding on the preview image, so it lines up
                    // with where the widget itself would sit.
                    applyPreviewPadding();

                    ((ImageView) v.findViewById(R.id.imagePreview)).setImageDrawable(preview);
                    icon.setImageResource(R.drawable.ic_build);
                } else {
                    if (info != null) {
                        icon.setImageDrawable(ResourcesCompat.getDrawable(r, info.icon, null));
                    } else
                        icon.setImageResource(R.drawable.ic_build);
                }
                ((TextView) v.findViewById(R.id.text)).setText(R.string.tap_to_configure);
            } catch (PackageManager.NameNotFoundException e) {
                // package not installed
            }
        } else {
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_build);
            ((TextView) v.findViewById(R.id.text)).setText(R.string.tap_to_configure);
        }
    }

    /**
     * Adds a translucent, centered text over the container. onSettingsApplied treats a TextView in
     * child 0 as a message and does not open the picker for it.
     */
    private void showMessage(String msg) {
        TextView messageView = new TextView(getContext());
        messageView.setBackgroundColor(0x50000000);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageView.setTextColor(Color.LTGRAY);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(msg);

        container.addView(messageView);
    }

    /**
     * Rebuilds the container's content from scratch. Scale, opacity and margins are applied to a
     * new host view, and the widget is then told its size.
     */
    private void createWidgetView() {
        container.removeAllViews();

        AppWidgetProviderInfo info = getAppWidgetProviderInfo();
        Context context = getContext();
        if (info == null) {
            showWidgetPreview(AppWidgetManager.getInstance(context), info);
        } else {
            // The context must be MainActivity, because the host that owns the widget ids is taken
            // from it.
            AppWidgetHost host = ((MainActivity) context).getAppWidgetHost();
            try {
                AppWidgetHostView newView = host.createView(getContext(), appWidgetId, info);
                newView.setAppWidget(appWidgetId, info);
                // Neutral values are skipped because a new view already has scale 1 and alpha 1.
                if (scalePercent != 100) {
                    newView.setScaleX(scalePercent / 100f);
                    newView.setScaleY(scalePercent / 100f);
                }
                if (opacityPercent != 100)
                    newView.setAlpha(opacityPercent / 100f);

                // Margins are cast from px floats to ints. Negative values make the widget larger
                // than the container.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int) marginLeft;
                lp.topMargin = (int) marginTop;
                lp.rightMargin = (int) marginRight;
                lp.bottomMargin = (int) marginBottom;

                container.addView(newView, lp);
                updateWidgetSize();
            } catch (Exception ignored) {
                showMessage("error");
            } catch (OutOfMemoryError ignored) {
                showMessage("Out of memory error");
                CommonUtils.showOutOfMemoryToast(getContext());
            }
        }
    }

    /**
     * Rebuilds when no host view is present, which retries binding after a preview or message. It
     * also rebuilds when the provider's package is no longer installed, so the tile falls back to
     * the preview.
     */
    private void refreshWidget() {
        if (getAppWidgetHostView() == null)
            createWidgetView();
        else if (provider != null) {
            try {
                getContext().getPackageManager().getPackageInfo(provider.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                createWidgetView();
            }
        }
    }

    /**
     * The dialog fields show and take whole pixel values, unlike the dp values kept in JSON.
     * parseIntOrZero is applied to each field's text. Margins are applied to the live view before
     * refresh, and only then is the dialog closed.
     */
    private void applyMargins(EditText editLeft, EditText editTop, EditText editRight, EditText editBottom, View v) {
        marginLeft = CommonUtils.parseIntOrZero(editLeft.getText());
        marginTop = CommonUtils.parseIntOrZero(editTop.getText());
        marginRight = CommonUtils.parseIntOrZero(editRight.getText());
        marginBottom = CommonUtils.parseIntOrZero(editBottom.getText());
        applyLayoutMargins();
        refresh();
        optionsDialog.dismiss();
    }

    private void clearOptionsDialog(DialogInterface dlg) {
        optionsDialog = null;
    }

    /**
     * Alpha is applied directly to the existing view, so changing opacity needs no rebuild.
     */
    private void setOpacity(float value) {
        opacityPercent = (int) value;

        AppWidgetHostView hostView = getAppWidgetHostView();
        if (hostView != null)
            hostView.setAlpha(opacityPercent / 100f);

        refresh();
    }

    /**
     * The old target is released before it is replaced, so changing or clearing the action
     * releases the old one. A null action shows a plain success toast and also makes isUnlockable
     * false.
     */
    private void setLongClickAction(String action) {
        LaunchTargetHelper.releaseJsonTarget(getContext(), longClickAction);

        longClickAction = action;
        refresh();

        Toast.makeText(getContext(), longClickAction == null ? R.string.success : R.string.long_click_action_message, Toast.LENGTH_LONG).show();
    }

    /**
     * updateWidgetSize must follow the new scale, because below 100% the size reported to the
     * widget depends on it.
     */
    private void setScale(float value) {
        scalePercent = (int) value;

        AppWidgetHostView hostView = getAppWidgetHostView();
        if (hostView != null) {
            hostView.setScaleX(scalePercent / 100f);
            hostView.setScaleY(scalePercent / 100f);
        }
        updateWidgetSize();
        refresh();
    }

    /**
     * Builds tile, then a frame, then the container. The frame is child 0 of the tile and gets the
     * background from onAppearanceChanged.
     */
    private void initLayout(Context context) {
        marginLeft = marginTop = marginRight = marginBottom = -CommonUtils.dpToPx(context, 8f);
        scrollable = true;

        FrameLayout titledContainer = new FrameLayout(context);
        addView(titledContainer);

        // A size change of the container, such as after a resize of the tile, passes the new size
        // on to the widget through updateWidgetSize.
        container = new CornerDecorFrame(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                updateWidgetSize();
            }
        };
        titledContainer.addView(container, -1, -1);

        // The widget's views cannot take focus until onSettingsApplied unblocks them. Back or
        // Escape blocks them again in dispatchKeyEvent.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    @SuppressLint("SetTextI18n")
    private void showMarginsDialog() {
        View v = View.inflate(getContext(), R.layout.dlg_padding, null);
        EditText editLeft = v.findViewById(R.id.editPaddingLeft);
        EditText editTop = v.findViewById(R.id.editPaddingTop);
        EditText editRight = v.findViewById(R.id.editPaddingRight);
        EditText editBottom = v.findViewById(R.id.editPaddingBottom);
        // The fields are filled with the pixel values cast to int.
        editLeft.setText(Integer.toString((int) marginLeft));
        editTop.setText(Integer.toString((int) marginTop));
        editRight.setText(Integer.toString((int) marginRight));
        editBottom.setText(Integer.toString((int) marginBottom));

        v.findViewById(R.id.btnOk).setOnClickListener(new MarginsOkListener(this, editLeft, editTop, editRight, editBottom));

        AlertDialog.Builder b = new TitledDialogBuilder(getContext());
        b.setTitle(R.string.margins)
                .setView(v);

        // The dialog is stored so applyMargins can close it, and the dismiss listener set next
        // clears the reference again.
        optionsDialog = b.show();
        optionsDialog.setOnDismissListener(new DismissListener(this));
    }

    /**
     * Public entry to the private applyMargins for code outside this class.
     */
    public void applyMarginsFromDialog(EditText editLeft, EditText editTop, EditText editRight, EditText editBottom, View v) {
        applyMargins(editLeft, editTop, editRight, editBottom, v);
    }

    public void onOptionsDialogDismissed(DialogInterface dlg) {
        clearOptionsDialog(dlg);
    }

    private void showOpacityDialog() {
        // The context must be a ResultActivity. The dialog starts at the current opacity with
        // bounds 0 and 100, and the result arrives through onOpacityChanged.
        CommonUtils.showNumberEditDialog((ResultActivity) getContext(), null, getContext().getString(R.string.opacity), opacityPercent, true, 0, 100, 5, new FloatValueListener2(this));
    }

    public void onOpacityChanged(float value) {
        setOpacity(value);
    }

    private void showScaleDialog() {
        // Same as the opacity dialog, but with bounds 50 and 150, and the result arrives through
        // onScaleChanged.
        CommonUtils.showNumberEditDialog((ResultActivity) getContext(), null, getContext().getString(R.string.scale), scalePercent, true, 50, 150, 5, new FloatValueListener(this));
    }

    public void onLongClickActionChanged(String action) {
        setLongClickAction(action);
    }

    public void refresh2() {
        refreshWidget();
    }

    public void onScaleChanged(float value) {
        setScale(value);
    }

    /**
     * For a real widget it updates the layout params and reports the new size. For the preview it
     * pads the preview image instead. When a message is shown, applyPreviewPadding finds no image
     * and does nothing.
     */
    private void applyLayoutMargins() {
        if (container.getChildCount() > 0) {
            View child = container.getChildAt(0);
            if (child instanceof AppWidgetHostView) {
                AppWidgetHostView hostView = (AppWidgetHostView) child;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hostView.getLayoutParams();
                lp.leftMargin = (int) marginLeft;
                lp.topMargin = (int) marginTop;
                lp.rightMargin = (int) marginRight;
                lp.bottomMargin = (int) marginBottom;
                container.updateViewLayout(hostView, lp);
                updateWidgetSize();
            } else
                applyPreviewPadding();
        }
    }

    private void applyPreviewPadding() {
        // Searches the whole tile, and returns null unless the preview layout is shown.
        View v = findViewById(R.id.imagePreview);
        if (v != null)
            v.setPadding((int) marginLeft, (int) marginTop, (int) marginRight, (int) marginBottom);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only acts while a child holds focus, which happens after onSettingsApplied unblocked the
        // widget. Both the down and the up of Back or Escape are consumed, so neither the widget
        // nor the activity sees them.
        if (getFocusedChild() != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Blocking descendants first keeps the widget from taking focus back when
                        // the tile requests it.
                        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        requestFocus();
                    }
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MainActivity ma = ((MainActivity) getContext());
                // In selection mode the tile only toggles its checked state. The down is consumed,
                // so the widget sees no touch and longPressed2 is not reset.
                if (ma.isSelectionBarVisible()) {
                    ma.getGestureDetector().cancelGesture2();
                    WorkspaceHost container = getContainer();
                    if (container != null)
                        container.toggleChecked(this);
                    return true;
                }

                longPressed2 = false;

                AppWidgetHostView hostView = getAppWidgetHostView();
                // When scrolling is on and the touch lands on a view inside the widget, the
                // workspace is told an update has started. The gesture detector's 'd' and 'u'
                // directions are blocked for this touch.
                if (scrollable) {
                    WorkspaceHost container = getContainer();
                    if (container != null && CommonUtils.findTouchedView(hostView, (int) event.getRawX(), (int) event.getRawY()) != null) {
                        container.onUpdate(true, this);
                        ma.getGestureDetector().blockDirection('d');
                        ma.getGestureDetector().blockDirection('u');
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // This pairs with onUpdate(true, ...) on down and ends the update whether the
                // touch ends or is cancelled.
                if (scrollable) {
                    WorkspaceHost container = getContainer();
                    if (container != null)
                        container.onUpdate(false, this);
                }

                // After a swipe the activity took as a gesture, the widget receives CANCEL
                // instead of UP so it does not treat it as a click. The action is then restored
                // because the caller still owns the event.
                if (event.getAction() == MotionEvent.ACTION_UP && longPressed2) {
                    // the widget gets a cancel instead of the up event
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(event);

                    event.setAction(MotionEvent.ACTION_UP);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The flag accumulates across moves and is reset only on the next down, so a
                // swipe the gesture detector records marks the whole touch.
                longPressed2 |= ((MainActivity) getContext()).getGestureDetector().isGestureInProgress();

                // With scrolling off, moves are consumed before they reach the widget. Down and up
                // still pass, so taps work but the widget cannot scroll.
                if (!scrollable) {
                    return true;
                }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onShown() {
        // Page lifecycle callbacks are registered only up to API 28, which matches
        // onAttachedToWindow and onDetachedFromWindow. The widget view is rebuilt when widget
        // updates were stopped while the home screen was in the background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && AppSettings.shouldStopUwb(getContext()))
            createWidgetView();
    }

    @Override
    public void onHidden() {
    }

    /**
     * Unlocking needs a long-click action, and onUnlockRequested launches that same action.
     */
    @Override
    protected boolean isUnlockable() {
        return !TextUtils.isEmpty(longClickAction);
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    /**
     * Paints the background on the frame added in initLayout, not on the tile, and stores
     * isOpaqueBackground in sizeLocked.
     */
    @Override
    protected void onAppearanceChanged() {
        CommonUtils.setViewBackground(getChildAt(0), getBackgroundDrawable(getContext(), isEffectOnly(), getStyle()));
        sizeLocked = isOpaqueBackground(getContext(), isEffectOnly(), getStyle());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is limited to API 28 and below, the same limit that onShown checks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            ((MainActivity) getContext()).addLifecycle(this);

        // A reattached tile keeps the view it already has, so the widget is only created the first
        // time or after the container was emptied.
        if (container.getChildCount() == 0)
            createWidgetView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            ((MainActivity) getContext()).removeLifecycle(this);
    }

    @Override
    protected void onFocusStateChanged(boolean focus) {
        if (container.getChildCount() > 0) {
            View child = container.getChildAt(0);
            // The focused widget is enlarged by 3.75%. Losing focus gives the widget back the
            // scale set by setScale; a preview shown instead of it keeps its own size.
            float scale = focus ? 1.0375f : (child instanceof AppWidgetHostView ? scalePercent / 100f : 1f);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();

        // Frees the widget id from the host when the tile is removed, then releases the long-click
        // target the same way setLongClickAction does.
        if (appWidgetId >= 0)
            ((MainActivity) getContext()).getAppWidgetHost().deleteAppWidgetId(appWidgetId);

        LaunchTargetHelper.releaseJsonTarget(getContext(), longClickAction);
    }

    @Override
    protected void onSettingsApplied() {
        // For a real widget, applying settings gives it keyboard focus. For the preview it starts
        // configuration: first the app market if the provider's package is missing, otherwise the
        // widget picker for that provider.
        if (container.getChildCount() > 0) {
            if (container.getChildAt(0) instanceof AppWidgetHostView) {
                container.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                container.getChildAt(0).requestFocus();
            } else if (!(container.getChildAt(0) instanceof TextView)) {
                MainActivity ma = (MainActivity) getContext();
                if (provider != null) {
                    try {
                        getContext().getPackageManager().getPackageInfo(provider.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        CommonUtils.openAppMarket(ma, provider.getPackageName());
                        return;
                    }
                }

                ma.pickAppWidget(provider, new MainActivity.WidgetPickCallback() {
                    @Override
                    public void onWidgetPicked(int appWidgetId, AppWidgetProviderInfo info) {
                        // The picked id and provider replace the stored ones before the view is
                        // rebuilt, so createWidgetView binds the new widget.
                        TileAppWidget.this.appWidgetId = appWidgetId;
                        TileAppWidget.this.provider = info.provider;

                        createWidgetView();

                        refresh();
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    private void updateWidgetSize() {
        if (container.getWidth() > 0 && container.getHeight() > 0) {
            AppWidgetHostView hostView = getAppWidgetHostView();
            if (hostView != null) {
                // set the provider info again before resizing
                AppWidgetProviderInfo info = getAppWidgetProviderInfo();
                hostView.setAppWidget(hostView.getAppWidgetId(), info);

                int w = (int) CommonUtils.pxToDp(getContext(), container.getWidth() - marginLeft - marginRight);
                int h = (int) CommonUtils.pxToDp(getContext(), container.getHeight() - marginTop - marginBottom);
                if (scalePercent < 100) {
                    w = w * 100 / scalePercent;
                    h = h * 100 / scalePercent;
                }

                hostView.updateAppWidgetSize(null, w, h, w, h);
            }
        }
    }

    /**
     * Returns null when the container is empty or shows the preview or a message.
     */
    private AppWidgetHostView getAppWidgetHostView() {
        return container.getChildCount() > 0 && container.getChildAt(0) instanceof AppWidgetHostView ? (AppWidgetHostView) container.getChildAt(0) : null;
    }

    /**
     * Returns null for an unbound tile. The manager may also return null for an id it no longer
     * knows, which createWidgetView treats as "show the preview".
     */
    private AppWidgetProviderInfo getAppWidgetProviderInfo() {
        return appWidgetId >= 0 ? AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(appWidgetId) : null;
    }

    @Override
    protected void onInfoClicked() {
        // Any failure, including missing provider info, ends in the "failed" toast.
        try {
            AppWidgetProviderInfo info = getAppWidgetProviderInfo();
            LauncherCompat.getInstance().openAppDetails(getContext(), info.provider, info.getProfile(), CommonUtils.getViewScreenRect(this), null);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the provider package's icon from the "p" key that putExtraJson writes, falling back
     * to the generic widget icon when the key is missing or cannot be read.
     */
    static Drawable loadIcon(Context context, JSONObject item) {
        if (item.has("p")) {
            try {
                ComponentName p = ComponentName.unflattenFromString(item.getString("p"));
                return AppSettings2.getInstance(context).getPackageIcon(p.getPackageName(), true);
            } catch (JSONException ignored) {
            }
        }
        // fall back to the generic widget icon
        return ContextCompat.getDrawable(context, R.drawable.ic_widget);
    }

    @Override
    protected void loadSubclassJson(JSONObject obj) throws JSONException {
        // Each key is optional. Missing margin keys load as 0, not the -8 dp a new tile starts
        // with, and the presence of "s" or "se" alone sets the flag, whatever its value.
        appWidgetId = obj.has("id") ? obj.getInt("id") : -1;
        provider = obj.has("p") ? ComponentName.unflattenFromString(obj.getString("p")) : null;
        // Margins are stored in dp and turned into px here, so a layout moves between screen
        // densities at the same physical size.
        marginLeft = obj.has("ml") ? CommonUtils.dpToPx(getContext(), (float) obj.getDouble("ml")) : 0f;
        marginTop = obj.has("mt") ? CommonUtils.dpToPx(getContext(), (float) obj.getDouble("mt")) : 0f;
        marginRight = obj.has("mr") ? CommonUtils.dpToPx(getContext(), (float) obj.getDouble("mr")) : 0f;
        marginBottom = obj.has("mb") ? CommonUtils.dpToPx(getContext(), (float) obj.getDouble("mb")) : 0f;
        scrollable = !obj.has("s");
        scalePercent = obj.has("c") ? obj.getInt("c") : 100;
        opacityPercent = obj.has("o") ? obj.getInt("o") : 100;
        longClickAction = obj.has("t1") ? obj.getString("t1") : null;
        skipAllEffects = obj.has("se");
    }

    @Override
    protected void putExtraJson(JSONObject item) throws JSONException {
        // Mirrors loadSubclassJson and leaves out default values. A margin of 0 is omitted and
        // reloads as 0, while the -8 dp default is non-zero and is written.
        if (provider != null)
            item.put("p", provider.flattenToShortString());
        if (appWidgetId >= 0)
            item.put("id", appWidgetId);
        if (marginLeft != 0f)
            item.put("ml", CommonUtils.pxToDp(getContext(), marginLeft));
        if (marginTop != 0f)
            item.put("mt", CommonUtils.pxToDp(getContext(), marginTop));
        if (marginRight != 0f)
            item.put("mr", CommonUtils.pxToDp(getContext(), marginRight));
        if (marginBottom != 0f)
            item.put("mb", CommonUtils.pxToDp(getContext(), marginBottom));
        // Only the key's presence matters when loading, so the stored false is never read as a
        // value.
        if (!scrollable)
            item.put("s", false);
        if (scalePercent != 100)
            item.put("c", scalePercent);
        if (opacityPercent != 100)
            item.put("o", opacityPercent);
        if (longClickAction != null)
            item.put("t1", longClickAction);
        if (skipAllEffects)
            item.put("se", true);
    }

    @Override
    protected int getDefaultWidthCount() {
        AppWidgetProviderInfo info = getAppWidgetProviderInfo();
        if (info != null) {
            int cellSize = getTileSize(getContext());
            // Rounds the default width to the nearest whole tile. For example, 430 px with 200 px
            // tiles gives (430+100)/200 = 2.
            return (calcDefaultWidth(getContext(), info) + cellSize / 2) / cellSize;
        }
        return super.getDefaultWidthCount();
    }

    @Override
    protected int getDefaultHeightCount() {
        AppWidgetProviderInfo info = getAppWidgetProviderInfo();
        if (info != null) {
            int cellSize = getTileSize(getContext());
            // Rounds to the nearest tile like the width, using calcDefaultHeight.
            return (calcDefaultHeight(getContext(), info) + cellSize / 2) / cellSize;
        }
        return super.getDefaultHeightCount();
    }

    @Override
    protected boolean hasNoOutline() {
        return skipAllEffects;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return skipAllEffects;
    }

    @Override
    protected boolean hasNoIconShadow() {
        return sizeLocked || skipAllEffects;
    }

    @Override
    protected void setPressedVisual(boolean pressed) {
        // Pressing the tile shows or hides its menu instead of drawing a pressed state.
        showTileMenu(pressed);
    }

    @Override
    protected void onHidden2() {
        super.onHidden2();

        // Posts a CallbackRunnable2 built with this tile, to run 1000 ms after the base onHidden2.
        postDelayed(new CallbackRunnable2(this), 1000);
    }

    @Override
    protected void onUnlockRequested() {
        if (isUnlockable()) {
            LaunchTargetHelper.launchTarget(this, longClickAction, null);
        }
    }

    @Override
    protected void addOptions(List<MenuEntry> entries) {
        // onMenuEntrySelected switches on these ids, so each icon also identifies its menu entry.
        Integer[] iconResIds = {
                R.drawable.ic_pressing,
                R.drawable.ic_color,
                R.drawable.ic_margins,
                R.drawable.ic_percent,
                R.drawable.ic_gradient,
                R.drawable.ic_more
        };
        addMenuEntries(entries, iconResIds, getResources().getStringArray(R.array.menu_tile_appwidget_options_entries));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onMenuEntrySelected(MenuEntry me) {
        // Menus only act when the tile lives in MainActivity, since the dialogs below rely on that
        // activity.
        if (getContext() instanceof MainActivity) {
            switch (me.iconRes) {
                case R.drawable.ic_color:
                    registerTileOptions();
                    break;
                case R.drawable.ic_gradient:
                    showOpacityDialog();
                    break;
                case R.drawable.ic_margins:
                    showMarginsDialog();
                    break;
                // Sits in the middle of the switch, but Java chooses it only when no case matches.
                // ic_more and any unknown id open the options fragment, with optionsTile2 set
                // first so the fragment can find this tile.
                default:
                    optionsTile2 = this;
                    Bundle b = new Bundle();
                    b.putBoolean("scrollable", scrollable);
                    b.putBoolean("skipAllEffects", skipAllEffects);
                    DialogFragment f = new OptionsDlgFragment();
                    f.setArguments(b);
                    f.show(((Activity) getContext()).getFragmentManager(), "TileAppWidget.OptionsDlgFragment");
                    break;
                case R.drawable.ic_percent:
                    showScaleDialog();
                    break;
                case R.drawable.ic_pressing:
                    LaunchTargetHelper.showTargetMenuWithDefault((MainActivity) getContext(), getContext().getString(R.string.long_click_action),
                            getContext().getString(R.string.clear), new MessageListener(this));
                    break;
            }
        }
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout menu) {
        super.onMenuLayoutCreated(menu);

        // Hides Info when there is no provider info, since onInfoClicked needs it to open the app
        // details.
        if (appWidgetId < 0 || getAppWidgetProviderInfo() == null)
            menu.findViewById(R.id.btnInfo).setVisibility(GONE);
    }
}
