/*
 * A tile with no content of its own, whose look depends on the "enableBlankStyle" setting. With
 * that setting off, it shows a translucent gray placeholder only while "locked" is false, and
 * reports no resize, no outline and no tile shadow. With it on, its background comes from the tile
 * style in onAppearanceChanged, and the options button becomes a color button. While attached, it
 * listens to the default shared preferences and re-applies the lock state whenever "locked"
 * changes.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.display.RoundRectDrawable;

import com.ss.view.MenuLayout;

import org.json.JSONObject;

public class BlankStyleView extends BaseTile implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ImageView backgroundImage;
    /**
     * Caches isOpaqueBackground for the current style; it is set only in blank style, so
     * hasNoIconShadow is true there when the background is opaque.
     */
    private boolean styleFlag = false;
    /**
     * Read once per instance, so changing the setting later does not affect a view that already
     * exists.
     */
    private boolean blankStyle = AppSettings.getBoolean(getContext(), "enableBlankStyle", false);

    public BlankStyleView(Context context) {
        super(context);
        backgroundImage = new ImageView(context);
        addView(backgroundImage);
    }

    /**
     * In blank style only focusability follows the lock, and the image set by onAppearanceChanged
     * stays; otherwise the gray placeholder, rounded when roundEnabled, shows only while unlocked.
     */
    private void updateLockState() {
        if (AppSettings.getBoolean(getContext(), "locked", false)) {
            if (!blankStyle) {
                backgroundImage.setImageDrawable(null);
            }
            setFocusable(false);
        } else {
            if (!blankStyle) {
                backgroundImage.setImageDrawable(roundEnabled ?
                        new RoundRectDrawable(0x50909090, cornerRadius) :
                        new ColorDrawable(0x50909090));
            }
            setFocusable(true);
        }
    }

    @Override
    protected void showOptionsMenu() {
        registerTileOptions();
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout menu) {
        super.onMenuLayoutCreated(menu);
        // The info button is always hidden; the options button stays only in blank style, where it
        // gets the color icon.
        menu.findViewById(R.id.btnInfo).setVisibility(View.GONE);
        if (blankStyle) {
            ImageButton appearance = (ImageButton) menu.findViewById(R.id.btnOptions);
            appearance.setImageResource(R.drawable.ic_btn_color);
        } else {
            menu.findViewById(R.id.btnOptions).setVisibility(View.GONE);
        }
    }

    @Override
    protected void putExtraJson(JSONObject out) {
        // nothingToDo
    }

    @Override
    protected boolean supportsResize() {
        return blankStyle;
    }

    @Override
    protected boolean hasNoIconShadow() {
        // Outside blank style this always reports no icon shadow.
        return blankStyle ? styleFlag : true;
    }

    @Override
    protected boolean hasNoOutline() {
        return !blankStyle;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return !blankStyle;
    }

    @Override
    protected void onAppearanceChanged() {
        if (blankStyle) {
            CommonUtils.setViewBackground(backgroundImage, BaseTile.getBackgroundDrawable(
                    getContext(), isEffectOnly(), getStyle())
            );
            styleFlag = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), getStyle());
        }
    }

    @Override
    protected void setPressedVisual(boolean pressed) {
        // Passes the pressed state to showTileMenu instead of drawing a pressed look.
        showTileMenu(pressed);
    }

    @Override
    public boolean isPressed() {
        // Assumes the context is a MainActivity; while it is locked the tile never reports
        // pressed.
        return ((MainActivity)getContext()).isLocked() ? false : super.isPressed();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).
                registerOnSharedPreferenceChangeListener(this);
        // Applied on every attach because changes to "locked" made while detached are not heard.
        updateLockState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Null keys are skipped, and any key other than "locked" is ignored.
        if (key != null) {
            if (key.equals("locked")) {
                updateLockState();
            }
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    protected void loadSubclassJson(JSONObject in) {
        // nothingToDo
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
        // nothingToDo
    }

    @Override
    protected void onSettingsApplied() {
        // nothingToDo
    }
}
