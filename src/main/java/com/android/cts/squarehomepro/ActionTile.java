/*
 * Abstract tile that stores two launch targets as JSON strings: one for a tap and one for a long
 * click. Menu entries open target-picker dialogs for each. Each setter releases the previous
 * target through LaunchTargetHelper before storing the new one and refreshing. putExtraJson saves
 * the targets under "t" and "t1", and loadSubclassJson reads them back. Applying settings launches
 * the tap target with the subclass default intent, while an unlock request launches the long-click
 * target only when one is set.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.ss.view.MenuLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionTile extends BaseTile {

    private String tapTarget;
    private String longClickTarget;

    public ActionTile(Context context) {
        super(context);
    }

    /**
     * Reads only the "t" key. A missing key or a JSONException leaves the target null, and the
     * icon is whatever LaunchTargetHelper returns for null.
     */
    static Drawable loadIcon(Context context, JSONObject response) {
        String tapTarget = null;
        try {
            if (response.has("t")) {
                tapTarget = response.getString("t");
            }
        } catch (JSONException ignored) {
        }
        return LaunchTargetHelper.loadTargetIcon(context, tapTarget);
    }

    private void setLongClickTarget(String longClickTarget) {
        // The old target is released before it is overwritten, since after the assignment nothing
        // refers to it any more.
        LaunchTargetHelper.releaseJsonTarget(getContext(), this.longClickTarget);
        this.longClickTarget = longClickTarget;
        refresh();
        // Clearing the target (null) shows the success message; setting one shows the long-click
        // hint.
        Toast.makeText(getContext(), longClickTarget == null ? R.string.success : R
                .string.long_click_action_message, Toast.LENGTH_LONG).show();
    }

    private void setTapTarget(String jsonStr) {
        // Uses the same release-then-replace order as setLongClickTarget, but shows no toast.
        LaunchTargetHelper.releaseJsonTarget(getContext(), tapTarget);
        tapTarget = jsonStr;
        refresh();
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout menuLayout) {
        super.onMenuLayoutCreated(menuLayout);
        menuLayout.findViewById(R.id.btnInfo).setVisibility(GONE);
    }

    @Override
    protected void addOptions(List<MenuEntry> entries) {
        // The five icons pair by position with the string array entries. onMenuEntrySelected
        // switches on these icon ids, so both lists must stay in step; ic_more has no case there
        // and falls to onDefaultTap.
        addMenuEntries(entries,
                new Integer[]{R.drawable.ic_play, R.drawable.ic_pressing, R.drawable.ic_color,
                        R.drawable.ic_launch_options, R.drawable.ic_more},
                getResources().getStringArray(
                        R.array.menu_tile_targetable_widget_options_entries));
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
        // Removal is the last point at which both targets can be released; putExtraJson no longer
        // saves them after this.
        LaunchTargetHelper.releaseJsonTarget(getContext(), tapTarget);
        LaunchTargetHelper.releaseJsonTarget(getContext(), longClickTarget);
    }

    @Override
    protected void putExtraJson(JSONObject object) throws JSONException {
        // Null targets are left out of the JSON, so loadSubclassJson reads them back as null.
        if (tapTarget != null) {
            object.put("t", tapTarget);
        }
        if (longClickTarget != null) {
            object.put("t1", longClickTarget);
        }
    }

    @Override
    protected boolean isUnlockable() {
        // An empty string counts the same as null, so only a non-empty long-click target enables
        // unlocking.
        return !TextUtils.isEmpty(longClickTarget);
    }

    protected abstract Intent getDefaultIntent();

    protected String getTarget() {
        return tapTarget;
    }

    @Override
    protected void onSettingsApplied() {
        // tapTarget may be null; the subclass default intent is passed along with it.
        LaunchTargetHelper.launchTarget(this, tapTarget, getDefaultIntent());
    }

    @Override
    protected void loadSubclassJson(JSONObject response) throws JSONException {
        // Unlike the setters, loading overwrites both fields without releasing, refreshing or
        // toasting.
        tapTarget = response.has("t") ? response.getString("t") : null;
        longClickTarget = response.has("t1") ? response.getString("t1") : null;
    }

    public void applyTapTarget(String jsonStr) {
        setTapTarget(jsonStr);
    }

    @Override
    protected void setPressedVisual(boolean isPressed) {
        showTileMenu(isPressed);
    }

    @Override
    protected void onUnlockRequested() {
        if (isUnlockable()) {
            // A null intent is passed here, so the long click has no default to fall back on.
            LaunchTargetHelper.launchTarget(this, longClickTarget, null);
        }
    }

    public void applyLongClickTarget(String jsonStr) {
        setLongClickTarget(jsonStr);
    }

    protected void onDefaultTap() {
    }

    protected void showTapActionDialog(MainActivity context) {
        LaunchTargetHelper.showTargetMenuWithDefault(context,
                getContext().getString(R.string.tap_action),
                getContext().getString(R.string.text_default),
                new StringValueListener(this));
    }

    protected void showLongClickActionDialog(MainActivity context) {
        LaunchTargetHelper.showTargetMenuWithDefault(context,
                getContext().getString(R.string.long_click_action),
                getContext().getString(R.string.clear),
                new TextForwarder(this));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onMenuEntrySelected(MenuEntry entry) {
        // The dialogs need a MainActivity, so a selection made under any other context is ignored.
        if (!(getContext() instanceof MainActivity)) {
            return;
        }
        MainActivity context = (MainActivity) getContext();
        switch (entry.iconRes) {
            case R.drawable.ic_play: {
                showTapActionDialog(context);
                break;
            }
            case R.drawable.ic_pressing: {
                showLongClickActionDialog(context);
                break;
            }
            case R.drawable.ic_launch_options: {
                showGeneralOptions();
                break;
            }
            case R.drawable.ic_color: {
                registerTileOptions();
                break;
            }
            default: {
                // Also reached by ic_more; the base onDefaultTap does nothing unless a subclass
                // overrides it.
                onDefaultTap();
            }
        }
    }
}
