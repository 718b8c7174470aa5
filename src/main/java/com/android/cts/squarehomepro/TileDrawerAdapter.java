/*
 * Grid adapter for the app drawer that shows each entry as a full tile: an AppTile from the
 * activity's page store, layered over a TextIconLayout used for string entries. Tile views are
 * pooled in tileCache. onLayoutChanged prefills it to about one screen plus a spare row,
 * obtainTile draws from it before building new tiles, onDetach trims it, and onDataChanged
 * reclaims the grid's views into it. Style settings are applied when a tile is built and again
 * lazily in getView, by comparing each holder's generation with refreshCount. Drawing adds the
 * focus tint and the edit hint for the selected tile.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;

import app.ui.fade.ViewFader;

import java.util.ArrayList;
import java.util.LinkedList;

class TileDrawerAdapter extends AppDrawerView.AppDrawerAdapter {
    private AppDrawerView grid;
    /**
     * Pool of prebuilt tile views. Tiles are taken from the front and added at the back.
     */
    private LinkedList<View> tileCache = new LinkedList<>();
    private int tileSize;

    /**
     * Bumped by onDataChanged. A holder whose generation is lower must reapply the style settings.
     */
    private int refreshCount = 0;

    TileDrawerAdapter(AppDrawerView grid, ArrayList<AppInfo> itemList) {
        super(grid, itemList);
        this.grid = grid;
        this.tileSize = BaseTile.getTileSize(getContext());
    }

    private int visibleTileCount() {
        // Example: grid height 1000, tileSize 240 and 4 columns give ceil(4.17) = 5 rows. That is
        // (5+1)*4+1 = 25 tiles, one spare row plus one extra tile.
        int numRows = (int) Math.ceil((double) grid.getHeight() / tileSize);
        return (numRows + 1) * grid.getNumColumns() + 1;
    }

    private View createTile() {
        final Context context = getContext();
        TileViewHolder holder = new TileViewHolder();
        FrameLayout layout = new FrameLayout(context) {

            @Override
            protected void dispatchDraw(Canvas canvas) {
                TileViewHolder holder = (TileViewHolder) getTag();
                GridView gridView = grid.getGridView();
                // The selected tile in a focused grid is drawn as focused and tinted with
                // focusColor. When getLastInteraction is positive and the selection bar is hidden,
                // it also gets the edit hint, unless item menus are disabled and the drawer is
                // locked. ViewFader draws last in both branches.
                if (gridView.hasFocus() && gridView.getSelectedView() == this) {
                    // Focus state is set before super.dispatchDraw so the children draw in the
                    // matching state.
                    holder.itemView.onFocusStateChanged(true);
                    super.dispatchDraw(canvas);
                    canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 0x30FFFFFF));

                    MainActivity mainActivity = (MainActivity) getContext();
                    if (MainActivity.getLastInteraction() > 0 && !mainActivity.isSelectionBarVisible()) {
                        if (!AppSettings.getBoolean(getContext(), "appdrawerDisableItemMenu", false)
                                || !mainActivity.isLocked()) {
                            Paint paint = UiUtils.getTextPaint(getContext());
                            String text = getResources().getText(R.string.press_1_to_edit).toString();
                            // Placing the baseline at the paint's text size puts the hint just
                            // inside the top-left corner.
                            canvas.drawText(text, 0, paint.getTextSize(), paint);
                        }
                    }
                } else {
                    holder.itemView.onFocusStateChanged(false);
                    super.dispatchDraw(canvas);
                }

                ViewFader.draw(this, canvas);
            }
        };
        layout.setTag(holder);
        TextIconLayout textIconLayout = new TextIconLayout(context, tileSize / 4);
        holder.iconView = textIconLayout;
        layout.addView(textIconLayout);
        int padding = (int) BaseTile.getTileSpacing(context);
        holder.iconView.setPadding(padding, padding, padding, padding);
        holder.itemView = grid.getActivity().getPageStore().obtain();
        // onSlotSizeChanged runs only when clearSlots returns true.
        if (holder.itemView.clearSlots()) {
            holder.itemView.onSlotSizeChanged();
        }
        // Passing -1 for both sizes means MATCH_PARENT, so the AppTile covers the whole cell above
        // the text layout.
        layout.addView(holder.itemView, -1, -1);
        // The pressing effect is forced unless item menus are disabled in the drawer.
        boolean hasMenu = !AppSettings.getBoolean(context, "appdrawerDisableItemMenu", false);
        holder.itemView.setForcePressingEffect(hasMenu);
        if (AppSettings.getBoolean(context, "tvApps", false)) {
            holder.itemView.setTvIconEnabled(true);
        }
        holder.itemView.setShowMatchedLabel(true);
        holder.itemView.setClickable(false);
        holder.itemView.setLongClickable(false);
        holder.itemView.setFocusable(false);
        // When unset, the defaults are effect-only on and style 13. getView repeats this same read
        // after each data change.
        holder.applyStyle(AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true),
                AppSettings.getInt(getContext(), "appdrawerTileStyle", 13));
        return layout;
    }

    private View obtainTile() {
        // Reuses the oldest cached tile if there is one; otherwise it builds a new tile.
        return tileCache.size() > 0 ? tileCache.remove(0) : createTile();
    }

    @Override
    public void onDetach() {
        // Trims the cache to what one screen still needs beyond the grid's current children. With
        // an estimate of 25 and 20 children, at most 5 tiles are kept. If there are more children
        // than the estimate, n is negative and the cache is left as it is.
        int n = visibleTileCount() - grid.getGridView().getChildCount();
        if (n >= 0) {
            while (tileCache.size() > n) {
                tileCache.removeLast();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        Object obj = getItem(position);
        View view;
        AbsListView.LayoutParams params;
        // A fresh cell takes a pooled tile and new square params. A recycled cell reuses its
        // params object, set to tileSize again.
        if (convertView == null) {
            view = obtainTile();
            params = new AbsListView.LayoutParams(tileSize, tileSize);
        } else {
            view = convertView;
            params = (AbsListView.LayoutParams) view.getLayoutParams();
            params.width = tileSize;
            params.height = tileSize;
        }
        view.setLayoutParams(params);

        TileViewHolder holder = (TileViewHolder) view.getTag();
        holder.bind(context, obj);

        // generation starts at -1. A tile built before any onDataChanged (refreshCount 0) is
        // therefore restyled on its first use here, and after that only once per onDataChanged.
        if (holder.generation < refreshCount) {
            holder.applyStyle(AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true),
                    AppSettings.getInt(getContext(), "appdrawerTileStyle", 13));
            holder.generation = refreshCount;
        }

        MainActivity activity = grid.getActivity();
        // During an active drag, the dragged item's cell is drawn at half opacity. Every other
        // path resets alpha to 1, because views are recycled between items.
        if (activity != null && activity.getDragState().isActive()) {
            AppInfo item = grid.draggedItem;
            if (item != null && item.equals(obj)) {
                view.setAlpha(0.5f);
                return view;
            }
        }
        view.setAlpha(1.0f);
        return view;
    }

    @Override
    int getColumnsForSections(boolean z) {
        return tileSize;
    }

    @Override
    public void onLayoutChanged() {
        int n = visibleTileCount() - grid.getGridView().getChildCount();
        // Builds tiles eagerly until the cache covers the estimate minus the current children. For
        // example, 25 needed with 10 children leaves at least 15 cached.
        while (tileCache.size() < n) {
            tileCache.add(createTile());
        }
    }

    @Override
    void onDataChanged() {
        refreshCount++;
        // refreshCount is bumped first so every existing holder is stale. reclaimViews then moves
        // the grid's current children into tileCache, onLayoutChanged tops the cache up, and
        // notifyDataSetChanged makes the grid rebind.
        grid.getGridView().reclaimViews(tileCache);
        onLayoutChanged();
        notifyDataSetChanged();
    }

    /**
     * Stored as the tag of each pooled FrameLayout. It holds the two stacked children and the
     * style generation that was last applied.
     */
    private static class TileViewHolder implements AppDrawerView.TileHolder {

        int generation = -1;
        TextIconLayout iconView;
        AppTile itemView;

        private void applyStyle(boolean effectOnly, int style) {
            iconView.applyColor(effectOnly, style);
            itemView.setEffectOnly(effectOnly);
            itemView.setStyle(style);
        }

        @Override
        public void onLaunch() {
            // Only a visible AppTile is told that settings were applied. Cells showing a string or
            // nothing are skipped, and invalidate below follows the same rule.
            if (itemView.getVisibility() == View.VISIBLE) {
                itemView.onSettingsApplied();
            }
        }

        /**
         * Null hides both children. A String shows only the text layout. Anything else is treated
         * as an AppInfo and shows only the AppTile.
         */
        void bind(Context context, Object obj) {
            if (obj == null) {
                iconView.setVisibility(View.INVISIBLE);
            } else if (obj instanceof String) {
                iconView.setText(obj.toString());
                iconView.setVisibility(View.VISIBLE);
            } else {
                itemView.setItem((AppInfo) obj);
                iconView.setVisibility(View.INVISIBLE);
                itemView.setVisibility(View.VISIBLE);
                return;
            }
            itemView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void invalidate() {
            if (itemView.getVisibility() == View.VISIBLE) {
                itemView.invalidate();
            }
        }
    }
}
