/*
 * A divider tile: a single text label whose look and behaviour switch on the enableBlankStyle
 * setting, which is read once at construction. In plain mode the label gets a fixed-colour backing
 * only while unlocked, the options request goes straight to text editing, and outlines and tile
 * shadows are off. Blank style uses the shared tile menu, a style-driven background and resizing.
 * The label text is restored by loadSubclassJson and saved by putExtraJson under the key "l".
 * While attached, the tile listens to the default shared preferences, so a change to "locked"
 * re-runs refreshLock.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.display.RoundRectDrawable;

import com.ss.view.MenuLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DividerTile extends BaseTile implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only in the constructor. It selects between plain-label and styled-tile behaviour in
     * nearly every override below.
     */
    private boolean blankStyle;
    private TextView label;
    /**
     * Meaningful only in blank style. It is computed by onAppearanceChanged and read by
     * hasNoIconShadow.
     */
    private boolean opaqueBackground = false;
    /**
     * Null when nothing was loaded or set. It is saved under "l" only when non-empty.
     */
    private String text;

    public DividerTile(Context context) {
        super(context);
        // Because no other code assigns blankStyle, toggling enableBlankStyle later does not
        // change an existing tile.
        blankStyle = AppSettings.getBoolean(getContext(), "enableBlankStyle", false);
        label = new TextView(context);
        addView(label);
        applyTextStyle(context);
        // Runs after the label exists and blankStyle is set, because it styles the label according
        // to that mode.
        onAppearanceChanged();
    }

    @SuppressLint("RtlHardcoded")
    private void applyTextStyle(Context context) {
        // Size is the text_normal dimension scaled by the dividerTxtSize percentage, using integer
        // arithmetic. For example, 41 px at 150 gives 41*150/100 = 61 px, truncated from 61.5.
        label.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(
                        R.dimen.text_normal) * AppSettings.getInt(context, "dividerTxtSize", 100) / 100);
        label.setAllCaps(AppSettings.getBoolean(context, "dividerCap", false));
        // Alignment, typeface and shadow are pro-only settings: they apply only when unlocked,
        // and every unlocked path returns early. Otherwise the gravity is start-bottom only.
        if (AppSettings2.isUnlocked(context)) {
            // If dividerTxtAlignment is absent, the gravity falls back to start-bottom. A stored
            // value other than 0, 1 or 2 matches no case and leaves the gravity unchanged.
            if (AppSettings.getPrefs(context).contains("dividerTxtAlignment")) {
                switch (AppSettings.getInt(context, "dividerTxtAlignment", 0)) {
                    case 0:
                        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                        break;
                    case 1:
                        label.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                        break;
                    case 2:
                        label.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                        break;
                }
            } else {
                label.setGravity(Gravity.START | Gravity.BOTTOM);
            }
            // An unset dividerTypeface passes null to FontUtils.getTypeface, and the style
            // defaults to Typeface.NORMAL.
            label.setTypeface(
                    FontUtils.getTypeface(context, AppSettings.getString(context, "dividerTypeface", null)),
                    AppSettings.getInt(context, "dividerTypeface.style", Typeface.NORMAL));
            int shadow = AppSettings.getInt(context, "dividerTxtShadow", 0);
            // Shadow setting 1 offsets the shadow one pixel down-right and setting 2 one pixel
            // up-left. Any other value adds no shadow layer.
            if (shadow == 1) {
                label.setShadowLayer(1.0f, 1.0f, 1.0f, -2013265920);
                return;
            } else if (shadow == 2) {
                label.setShadowLayer(1.0f, -1.0f, -1.0f, -2013265920);
                return;
            } else {
                return;
            }
        }
        label.setGravity(Gravity.START | Gravity.BOTTOM);
    }

    /**
     * Stores the text so putExtraJson and the edit dialog see it, shows it on the label, then
     * calls refresh, which the JSON load path does not do.
     */
    private void setLabelText(String text) {
        this.text = text;
        label.setText(text);
        refresh();
    }

    /**
     * Casts the context to MainActivity, so both callers check instanceof MainActivity first. The
     * current text is passed to the dialog, and its result goes to a StatusForwarder bound to this
     * tile.
     */
    private void editText() {
        MainActivity mainActivity = (MainActivity) getContext();
        CommonUtils.showTextInputDialog(
                mainActivity, null,
                mainActivity.getString(R.string.label), text, null, null,
                new StatusForwarder(this));
    }

    /**
     * When locked, a plain label's backing is cleared and the tile cannot take focus. When
     * unlocked, a plain label gets a fixed-colour backing that follows the rounded-corner setting,
     * and the tile becomes focusable again. Blank style leaves the label background to
     * onAppearanceChanged.
     */
    private void refreshLock() {
        if (AppSettings.getBoolean(getContext(), "locked", false)) {
            if (!blankStyle) {
                label.setBackgroundColor(0);
            }
            setFocusable(false);
            return;
        }
        if (!blankStyle) {
            CommonUtils.setViewBackground(label, BaseTile.roundEnabled
                    ? new RoundRectDrawable(0x50909090, BaseTile.cornerRadius)
                    : new ColorDrawable(0x50909090));
        }
        setFocusable(true);
    }

    @Override
    protected void showOptionsMenu() {
        if (getContext() instanceof MainActivity) {
            // A plain divider has no tile menu, so the options request opens text editing instead.
            // In any context other than MainActivity nothing happens.
            if (blankStyle) {
                super.showOptionsMenu();
            } else {
                editText();
            }
        }
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout menuLayout) {
        super.onMenuLayoutCreated(menuLayout);
        // The info and resize buttons are hidden in both modes.
        menuLayout.findViewById(R.id.btnInfo).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.btnResize).setVisibility(View.GONE);
    }

    @Override
    protected void addOptions(List<MenuEntry> list) {
        // onMenuEntrySelected matches on these two icon ids, so changing an icon here needs the
        // same change there.
        addMenuEntries(
                list,
                new Integer[]{
                        R.drawable.ic_color,
                        R.drawable.ic_text},
                getResources().getStringArray(R.array.menu_tile_divider_options_entries));
    }

    /**
     * Every slot query in this class returns a constant and setSlotRow does nothing. The divider's
     * slot geometry therefore never depends on x, y or stored state.
     */
    @Override
    public boolean isSlotBorder(int x, int y) {
        return false;
    }

    @Override
    public boolean isSlotFill(int x, int y) {
        return false;
    }

    @Override
    protected void putExtraJson(JSONObject jsonObject) throws JSONException {
        // Null or empty text writes no "l" key. loadSubclassJson then reads the missing key back
        // as null.
        if (!TextUtils.isEmpty(text)) {
            jsonObject.put("l", text);
        }
    }

    @Override
    public boolean isSlotEdge(int x, int y) {
        return false;
    }

    @Override
    public int getSlotHeight(int x, int y) {
        return 1;
    }

    @Override
    protected boolean supportsResize() {
        // Only blank-style dividers report resize support.
        return blankStyle;
    }

    @Override
    public void setSlotRow(int x, int y, int row) {
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onMenuEntrySelected(MenuEntry menuEntry) {
        // Menu actions need a MainActivity. In any other context, a selection does nothing.
        if (getContext() instanceof MainActivity) {
            switch (menuEntry.iconRes) {
                case R.drawable.ic_color:
                    registerTileOptions();
                    return;
                case R.drawable.ic_text:
                    editText();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected boolean hasNoIconShadow() {
        // In blank style the icon shadow is suppressed only over an opaque background. Plain
        // dividers always suppress it.
        if (blankStyle) {
            return opaqueBackground;
        }
        return true;
    }

    @Override
    protected boolean hasNoOutline() {
        return !blankStyle;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return !blankStyle;
    }

    @Override
    public boolean isPressed() {
        // Whenever the activity is locked, the pressed state is reported as false. This requires a
        // MainActivity context.
        return !((MainActivity) getContext()).isLocked() && super.isPressed();
    }

    @Override
    public int getDrawnHeight(int slotWidth, int slotHeight, int defaultSize) {
        // Height is dividerHeight percent of one fifth of the slot width. For example, a slot
        // width of 203 at 100 gives 100*40.6 = 4060 after the int cast, then 4060/100 = 40 px. At
        // 150 with a width of 210 it gives 6300/100 = 63 px.
        return (int) (AppSettings.getInt(
                getContext(), "dividerHeight", 100) * ((float) slotWidth / 5.0f)) / 100;
    }

    @Override
    protected void onAppearanceChanged() {
        int backgroundColor;
        if (blankStyle) {
            // Blank style takes the background drawable, opacity and text colour from the tile's
            // style and effect-only flag. Plain mode only takes the text colour of style 0.
            int style = getStyle();
            CommonUtils.setViewBackground(label, BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));
            // Cached here because hasNoIconShadow needs it later without recomputing.
            opaqueBackground = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);
            backgroundColor = BaseTile.getTextColor(getContext(), style);
        } else {
            backgroundColor = BaseTile.getTextColor(getContext(), 0);
        }
        label.setTextColor(backgroundColor);
    }

    @Override
    public int getSlotWidth(int x, int y) {
        return 100000;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow. refreshLock runs at
        // once so the lock state is correct on attach, not only after the next preference change.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        refreshLock();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // The listener can receive a null key (newer Android does this when preferences are
        // cleared), so the key is checked before equals.
        if (key == null) {
            return;
        }
        if (key.equals("locked")) {
            refreshLock();
        }
    }

    @Override
    protected void onSettingsApplied() {
    }

    @Override
    public int getSlotRow(int x, int y) {
        return 0;
    }

    @Override
    protected void loadSubclassJson(JSONObject jsonObject) {
        try {
            // A missing "l" key throws, which leaves the text null and the label empty.
            this.text = jsonObject.getString("l");
        } catch (JSONException e) {
            this.text = null;
        }
        label.setText(this.text);
    }

    public void setDividerText(String text) {
        setLabelText(text);
    }

    @Override
    protected void setPressedVisual(boolean pressed) {
        // The pressed state is forwarded to showTileMenu instead of being drawn on the tile.
        showTileMenu(pressed);
    }
}
