/*
 * Shows a tile whose content comes from an add-on content provider, named by a provider authority
 * and a device id. The tile calls provider methods on a lazily built content URI. getTileStuff
 * runs on the task queue and fills tileBundle, which the TileData getters read. hasController,
 * getStatus, tap, slideUp and slideDown run directly on the calling thread. While the tile is
 * attached, a broadcast receiver refreshes it when an update names the same provider and device
 * id. Dragging the up/down overlay turns vertical movement into slide calls and shows the
 * provider's slider message in a panel. Provider and device id persist under "p" and "i".
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.display.TaskQueue;

import com.ss.view.MenuLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOnTile extends BaseTile implements SquareTileView.TileData {

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals treats two nulls as equal, so an update with no extras matches a
            // tile whose provider and device id are both null.
            if (TextUtils.equals(
                    intent.getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_PROVIDER"), provider)
                    && TextUtils.equals(
                    intent.getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_ID"), deviceId)) {
                refreshTileState();
            }
        }
    };

    private SquareTileView container;

    private String provider;
    private String deviceId;
    private Bundle tileBundle;
    private Uri uri;
    private View sliderToast;
    private boolean sliding;
    private View upDownButton;

    public AddOnTile(Context context) {
        super(context);
        container = new SquareTileView(context);
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The tile passes itself as TileData, so the container draws from the getters below, which
        // read tileBundle.
        container.bind(this, this);

        View overlayView = View.inflate(context, R.layout.layout_updown_button, null);
        container.addOverlay(overlayView);
        upDownButton = overlayView.findViewById(R.id.btnUpDown);
        // Dragging the up/down button sends one slide step to the add-on per stepSize pixels.
        upDownButton.setOnTouchListener(new View.OnTouchListener() {

            private float downY;
            // The slop only decides when the button stops looking pressed; stepping does not wait
            // for it.
            private float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            private int lastStep;
            private int stepSize;

            {
                Context context = getContext();
                // One step per quarter of the menu button size; with a 48 px button, every 12 px
                // of drag is one step.
                stepSize = context.getResources().getDimensionPixelSize(
                        R.dimen.menu_button_size) / 4;
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Tells an AppSorter parent that this tile is sliding; ACTION_UP and
                        // ACTION_CANCEL both clear it, so every drag ends with setSliding(false).
                        if (getParent() instanceof AppSorter) {
                            ((AppSorter) getParent()).setSliding(true, AddOnTile.this);
                        }
                        view.setPressed(true);
                        downY = motionEvent.getRawY();
                        lastStep = 0;
                        // Refresh stays paused for the whole drag and is resumed by ACTION_UP or
                        // ACTION_CANCEL.
                        container.pauseRefresh();
                        // sliding becomes true only on the first step change, so a plain tap never
                        // shows the slider panel.
                        sliding = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        sliding = false;
                        hideSliderToast();
                        container.resumeRefresh();
                        if (getParent() instanceof AppSorter) {
                            ((AppSorter) getParent()).setSliding(false, AddOnTile.this);
                        }
                        view.setPressed(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Raw Y falls as the finger moves up, so an upward drag gives a positive
                        // move and slideUp calls.
                        float move = downY - motionEvent.getRawY();
                        if (Math.abs(move) > touchSlop) {
                            view.setPressed(false);
                        }
                        // Both the cast and the division truncate toward zero, so step 0 spans −11
                        // to +11 px with a 12 px step. For example, move 30 gives step 2, and move
                        // −30 gives step −2.
                        int step = move >= 0 ? (int) move : -(int) (-move);
                        step = step / stepSize;
                        // One provider call is sent per step crossed, so a fast move from lastStep
                        // 0 to step 3 sends three slideUp calls.
                        if (step != lastStep) {
                            sliding = true;
                            ContentResolver contentResolver = getContext().getContentResolver();
                            if (step > lastStep) {
                                for (int i = 0; i < step - lastStep; i++) {
                                    contentResolver.call(getUri(),
                                            "slideUp", deviceId, null);
                                }
                            } else {
                                for (int i = 0; i < lastStep - step; i++) {
                                    contentResolver.call(getUri(),
                                            "slideDown", deviceId, null);
                                }
                            }
                            lastStep = step;
                        }
                }
                // Returning true consumes every event, so the button's own touch handling never
                // runs.
                return true;
            }
        });
    }

    private void hideSliderToast() {
        if (sliderToast != null) {
            ((MainActivity) getContext()).hidePanelChild(sliderToast, this);
            // Clearing the field makes the next showSliderMessage inflate and show a fresh panel.
            sliderToast = null;
        }
    }

    /**
     * The JSON is ignored; every add-on tile gets the same default icon.
     */
    static Drawable defaultIcon(Context context, JSONObject object) {
        return ContextCompat.getDrawable(context, R.drawable.ic_extension);
    }

    @SuppressLint("SetTextI18n")
    private void showSliderMessage(String text) {
        // A message that arrives while no drag is stepping hides the panel instead of updating it.
        if (!sliding) {
            hideSliderToast();
            return;
        }
        if (sliderToast == null) {
            sliderToast = View.inflate(getContext(), R.layout.layout_slide_toast, null);
            ((MainActivity) getContext()).showPanel(sliderToast, this);
        }
        TextView textView = sliderToast.findViewById(R.id.text);
        textView.setText(text);
    }

    /**
     * The provider call runs in execute. run() then updates the views from the result; a
     * null bundle hides the slider button.
     */
    private void refreshTileState() {
        AppSettings2.getInstance(getContext()).getTaskQueue().add(new TaskQueue.Task() {
            @Override
            public void execute() {
                // The result is written to the shared field off the UI thread, and run() reads it
                // afterwards. A null bundle makes the getters fall back to the unknown label and
                // the question icon.
                tileBundle = getContext().getContentResolver().call(getUri(),
                        "getTileStuff", deviceId, null);
            }

            @Override
            public void run() {
                if (tileBundle != null && tileBundle.getBoolean(
                        "com.android.cts.squarehomepro.addon.EXTRA_USE_SLIDER", false)) {
                    upDownButton.setVisibility(VISIBLE);
                    showSliderMessage(
                            tileBundle.getString("com.android.cts.squarehomepro.addon.EXTRA_SLIDER_MESSAGE"));
                } else {
                    upDownButton.setVisibility(INVISIBLE);
                }
                container.onAttach();
            }
        });
    }

    private Uri getUri() {
        // The URI is cached; bind and loadSubclassJson reset it to null so that a changed provider
        // gets a new one.
        if (uri == null) {
            uri = Uri.parse("content://" + provider);
        }
        return uri;
    }

    @Override
    public boolean isNotiDisabled() {
        return false;
    }

    @Override
    protected void showOptionsMenu() {
        registerTileOptions();
    }

    public void bind(String provider, String deviceId) {
        this.provider = provider;
        this.deviceId = deviceId;
        // The URI is reset before the refresh so the new provider is used at once.
        this.uri = null;
        refreshTileState();
    }

    @Override
    public boolean isNotiIconPreferred() {
        return true;
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout layout) {
        super.onMenuLayoutCreated(layout);
        try {
            // Uses the provider authority as a package name; if no installed package has that
            // name, the info button, which opens that package's details, is hidden.
            getContext().getPackageManager().getPackageInfo(provider, 0);
        } catch (PackageManager.NameNotFoundException e) {
            layout.findViewById(R.id.btnInfo).setVisibility(GONE);
        }
        ((ImageButton) layout.findViewById(R.id.btnOptions)).setImageResource(
                R.drawable.ic_btn_color);
    }

    @Override
    protected void putExtraJson(JSONObject object) throws JSONException {
        // Null ids are left out; loadSubclassJson catches the missing key and restores null.
        if (provider != null) {
            object.put("p", provider);
        }
        if (deviceId != null) {
            object.put("i", deviceId);
        }
    }

    @Override
    protected boolean isUnlockable() {
        // A synchronous provider call made every time this is called, including from
        // getBubbleIcon. A null bundle or a missing EXTRA_RESULT gives false.
        Bundle result = getContext().getContentResolver().call(getUri(),
                "hasController", deviceId, null);
        return result != null && result.getBoolean(
                "com.android.cts.squarehomepro.addon.EXTRA_RESULT");
    }

    @Override
    public void initPadding() {
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }

    @Override
    public Drawable getBubbleIcon() {
        return isUnlockable() ? ContextCompat.getDrawable(getContext(), R.drawable.ic_tune) : null;
    }

    @Override
    public SquareTileView.ImageFactory getFullImageFactory() {
        return null;
    }

    @Override
    public Drawable getIcon() {
        if (tileBundle != null) {
            // Falls back to the question icon when there is no bundle or the parcelable does not
            // load as a drawable.
            Drawable icon = BitmapLoader.loadDrawable(getContext(),
                    tileBundle.getParcelable(
                            "com.android.cts.squarehomepro.addon.EXTRA_ICON"));
            if (icon != null) {
                return icon;
            }
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.ic_question);
    }

    @Override
    public CharSequence getLabel() {
        CharSequence text = tileBundle == null ? null : tileBundle.getString(
                "com.android.cts.squarehomepro.addon.EXTRA_LABEL");
        return text != null ? text : getContext().getString(R.string.unknown);
    }

    @Override
    public int getNotiCount() {
        // The count is only ever 0 or 1, depending on whether the provider sent a notification
        // icon.
        return tileBundle != null && tileBundle.getParcelable("com.android.cts.squarehomepro.addon.EXTRA_NOTI_ICON")
                != null ? 1 : 0;
    }

    @Override
    public Icon getNotiLargeIcon() {
        return null;
    }

    @Override
    public Icon getNotiSmallIcon() {
        return tileBundle == null ? null : (Icon) tileBundle.getParcelable(
                "com.android.cts.squarehomepro.addon.EXTRA_NOTI_ICON");
    }

    @Override
    public CharSequence getNotiText() {
        return tileBundle == null ? null : tileBundle.getString(
                "com.android.cts.squarehomepro.addon.EXTRA_INFO");
    }

    @Override
    public int getPrimaryColor() {
        return 0;
    }

    @Override
    public int getType() {
        return 19;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        container.invalidate();
    }

    @Override
    public boolean isSquareLayout() {
        return true;
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    public boolean isBadgeShown() {
        return false;
    }

    @Override
    protected void onAppearanceChanged() {
        container.onResume();
    }

    @Override
    public boolean isTvIcon() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This registration pairs with the unregister in onDetachedFromWindow, so updates reach
        // the tile only while it is attached.
        getContext().registerReceiver(updateReceiver,
                new IntentFilter("com.android.cts.squarehomepro.addon.ACTION_UPDATE_TILE"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
        container.setEnabledState(hasFocus);
    }

    @Override
    protected void onSettingsApplied() {
        ContentResolver contentResolver = getContext().getContentResolver();
        // A missing status bundle or missing EXTRA_STATUS (default −1) stops here without a toast,
        // and no tap is sent.
        Bundle status = contentResolver.call(getUri(), "getStatus", deviceId,
                null);
        if (status == null || status.getInt("com.android.cts.squarehomepro.addon.EXTRA_STATUS", -1) == -1) {
            return;
        }
        Bundle result = contentResolver.call(getUri(), "tap", deviceId, null);
        // Only a tap that was sent and then failed, or that returned a null result, shows the
        // failure toast.
        if (result == null || !result.getBoolean("com.android.cts.squarehomepro.addon.EXTRA_RESULT")) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSlotSizeChanged() {
        super.onSlotSizeChanged();
        container.onHide();
    }

    @Override
    protected void loadSubclassJson(JSONObject response) {
        try {
            // getString throws when the key is absent, and the catch turns that into null.
            provider = response.getString("p");
        } catch (JSONException e) {
            provider = null;
        }
        try {
            deviceId = response.getString("i");
        } catch (JSONException e) {
            deviceId = null;
        }
        // Resets the URI, clears the container and starts a refresh so the loaded ids take effect.
        uri = null;
        container.onHide();
        refreshTileState();
    }

    @Override
    protected void setPressedVisual(boolean isPressed) {
        showTileMenu(isPressed);
    }

    @Override
    protected void onUnlockRequested() {
        Intent intent = new Intent(getContext(), AddOnControllerActivity.class);
        // Sends the same extra keys that the update receiver filters on.
        intent.putExtra("com.android.cts.squarehomepro.addon.EXTRA_PROVIDER", provider);
        intent.putExtra("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_ID", deviceId);
        getContext().startActivity(intent);
    }

    @Override
    protected void onInfoClicked() {
        // Opens the system app-details screen, using the provider as the package name.
        Uri uri = Uri.fromParts("package", provider, null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        getContext().startActivity(intent);
    }

}
