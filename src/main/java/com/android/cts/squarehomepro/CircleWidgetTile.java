/*
 * Base class for circular gauge tiles. Each subclass supplies an icon and an integer value, which
 * is shown as a number and as arc progress, and a default tap opens system settings. While the
 * tile is purchased and hosted in a started MainActivity, updateContent redraws and posts
 * refreshTask at the next second boundary, and refreshTask calls updateContent again. Attaching
 * and each page show restart that loop, and it is not rescheduled once the activity is not
 * started. Unpurchased installs get a fixed placeholder and a lock image.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.view.ArcProgressView;

import java.util.List;

import org.json.JSONObject;

public abstract class CircleWidgetTile extends ActionTile {
    private TextView levelText, unitText;
    private ArcProgressView arcView;
    private ImageView iconView;
    private View lockedView;
    private boolean opaqueBg = false;

    /**
     * Each page show redraws and restarts the per-second loop. onHidden does nothing; the loop is
     * cut off only by the isStarted check in updateContent.
     */
    private MainActivity.PageLifecycle lockListener = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            updateContent();
        }

        @Override
        public void onHidden() {
        }
    };

    public CircleWidgetTile(Context context) {
        super(context);

        View innerView = inflate(context, R.layout.layout_tile_widget_circle, null);
        addView(innerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        levelText = findViewById(R.id.textLevel);
        unitText = findViewById(R.id.textUnit);
        arcView = findViewById(R.id.arcProgress);
        iconView = findViewById(R.id.imageIcon);
        lockedView = findViewById(R.id.imageLocked);

        BaseTile.setTextTypeface(levelText);
        BaseTile.setTextTypeface(unitText);

        onAppearanceChanged();
    }

    /**
     * Sizes scale with the shorter tile side: at 200 px the level text is 52 px, the unit text 26
     * px and the square icon 34 px.
     */
    private void setTextSizes(int tileSize) {
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileSize * .26f);
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileSize * .13f);

        ViewGroup.LayoutParams iparams = iconView.getLayoutParams();
        // Casts the icon's parent to ViewGroup; updateViewLayout applies the new size.
        iparams.width = iparams.height = (int) (tileSize * .17f);
        ((ViewGroup) iconView.getParent()).updateViewLayout(iconView, iparams);
    }

    /**
     * Drawable resource shown with the value, tinted in the text color.
     */
    protected abstract int getIcon();

    protected abstract int getValue();

    @SuppressLint("SetTextI18n")
    private void updateContent() {
        // Placeholder state with an empty arc, the fixed text 50 and the lock image; no refresh is
        // scheduled.
        if (!AppSettings2.isPurchased(getContext())) {
            arcView.setValue(0);
            levelText.setText("50");
            iconView.setImageResource(getIcon());
            lockedView.setVisibility(VISIBLE);
            return;
        }

        lockedView.setVisibility(INVISIBLE);

        levelText.setText(Integer.toString(getValue()));
        arcView.setValue(getValue());
        iconView.setImageResource(getIcon());

        // The next update lands on the next whole second: at 250 ms past the second it waits 750
        // ms.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).isStarted()) {
            postDelayed(refreshTask, 1000 - System.currentTimeMillis() % 1000);
        }
    }

    /**
     * Uses a custom icon from the extras first, then the icon of the app that resolves the system
     * settings intent (its entry is created if needed), and otherwise returns null.
     */
    static Drawable loadIcon(Context context, JSONObject extras) {
        Drawable icon = ActionTile.loadIcon(context, extras);
        if (icon != null) {
            return icon;
        }

        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        ComponentName defaultApp = CommonUtils.resolveComponentForIntent(context, intent, null);
        if (defaultApp != null) {
            String key = ComponentUtils.flattenKey(defaultApp, null);
            AppSettings2 dataManager = AppSettings2.getInstance(context);
            AppInfo app = dataManager.findItem(key);
            if (app == null) {
                app = dataManager.createItem(key);
            }

            if (app != null) {
                return app.getIcon(context, true);
            }
        }

        return null;
    }

    public void setTileSize(int tileSize) {
        setTextSizes(tileSize);
    }

    @Override
    protected void addOptions(List<BaseTile.MenuEntry> out) {
        // The icon resources double as ids that onMenuEntrySelected switches on.
        addMenuEntries(out, new Integer[]{R.drawable.ic_play, R.drawable.ic_pressing, R.drawable.ic_color, R.drawable.ic_launch_options}
                , getResources().getStringArray(R.array.menu_tile_widget_circle_options_entries));
    }

    @Override
    protected boolean hasNoIconShadow() {
        return opaqueBg;
    }

    @Override
    protected Intent getDefaultIntent() {
        return new Intent(Settings.ACTION_SETTINGS);
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();

        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));

        opaqueBg = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);

        int textColor = BaseTile.getTextColor(getContext(), style);
        levelText.setTextColor(textColor);
        unitText.setTextColor(textColor);
        BaseTile.setTextShadow(levelText);
        BaseTile.setTextShadow(unitText);

        // The arc takes the text color for both of its colors, and SRC_IN tints the icon the same
        // color.
        arcView.setColors(textColor, textColor);
        iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers for page shows and draws at once, which also starts the loop if the activity
        // is started.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).addLifecycle(lockListener);

            updateContent();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).removeLifecycle(lockListener);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The arc inset is a twelfth of the shorter side minus twice the left padding: 200 px high
        // with 10 px padding gives 15 px.
        int pad = (Math.min(w, h) - getPaddingLeft() * 2) / 12;
        arcView.setPadding(pad, pad, pad, pad);

        final int tileSize = Math.min(w, h);
        // Text and icon sizing is posted with the shorter side, so it runs after this size change
        // returns.
        post(new IntCallbackRunnable(this, tileSize));
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
        // Only the arc grows on focus, by 3.75 percent.
        float scale = hasFocus ? 1.0375f : 1;

        arcView.setScaleX(scale);
        arcView.setScaleY(scale);
    }

    @Override
    protected void onSettingsApplied() {
        // Without a purchase the purchase dialog opens and the settings are not applied. The
        // context must be an Activity.
        if (!AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
            return;
        }

        super.onSettingsApplied();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected void onMenuEntrySelected(BaseTile.MenuEntry entry) {
        // Entries act only in a MainActivity host; any other icon falls through and does nothing.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = ((MainActivity) getContext());

            switch (entry.iconRes) {
                case R.drawable.ic_play:
                    showTapActionDialog(activity);
                    break;
                case R.drawable.ic_pressing:
                    showLongClickActionDialog(activity);
                    break;
                case R.drawable.ic_color:
                    registerTileOptions();
                    break;
                case R.drawable.ic_launch_options:
                    showGeneralOptions();
                    break;
            }
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy first so updateContent leaves exactly one queued.
            removeCallbacks(this);

            updateContent();
        }
    };
}
