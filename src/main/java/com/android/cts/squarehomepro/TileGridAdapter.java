/*
 * Builds square contact tiles for the contacts grid and keeps its own pool of tile views alongside
 * the grid's recycling. Tiles are taken from recycledViews when it has any, and are tracked in
 * activeViews once handed out. release returns detached active tiles to the pool, then resets
 * activeViews to the grid's current children. updateRows creates tiles until the pooled and active
 * tiles together reach tileCount. Style and name-on-photo changes go to both lists.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;

import app.ui.fade.ViewFader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class TileGridAdapter extends CloudSyncHelper.ContactsAdapter {
    private CloudSyncHelper grid;
    /**
     * Tiles built but not yet handed out; obtainTile takes from the front.
     */
    private LinkedList<View> recycledViews = new LinkedList();
    /**
     * Tiles handed out by obtainTile, replaced in release by the grid's current children.
     */
    private LinkedList<View> activeViews = new LinkedList();
    /**
     * The side of each square tile in pixels, read only at construction.
     */
    private int tileSize;

    TileGridAdapter(CloudSyncHelper cloudSyncHelper, ArrayList<CloudSyncHelper.ContactItem> list) {
        super(cloudSyncHelper, list);
        this.grid = cloudSyncHelper;
        this.tileSize = BaseTile.getTileSize(getContext());
    }

    @Override
    int computeSpan(boolean z) {
        return this.tileSize;
    }

    @Override
    void updateRows() {
        // It never removes tiles and only tops up the pool; e.g. with a target of 17, 10 pooled
        // and 4 active, it creates 3.
        int tileCount = tileCount();
        while (this.recycledViews.size() + this.activeViews.size() < tileCount) {
            this.recycledViews.add(createTile());
        }
    }

    @Override
    void release() {
        int tileCount = tileCount();
        GridView gridView = this.grid.getGridView();
        int childCount = gridView.getChildCount();
        // The loop pools parentless tiles until pooled tiles plus grid children reach the target.
        // Example: target 17, 12 children and 3 pooled means two detached tiles are added, and 5 +
        // 12 = 17 stops it.
        Iterator it = this.activeViews.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            View view = (View) it.next();
            if (this.recycledViews.size() + childCount >= tileCount) {
                break;
            } else if (view.getParent() == null) {
                this.recycledViews.add(view);
            }
        }
        this.activeViews.clear();
        for (int i = 0; i < childCount; i++) {
            this.activeViews.add(gridView.getChildAt(i));
        }
    }

    private int tileCount() {
        // The rows fitting the height, rounded up, plus one, times the column count, plus one.
        // Example: height 1000, tile 240 and 4 columns give ceil(4.17) = 5, so (5 + 1) * 4 + 1 =
        // 25.
        return ((((int) Math.ceil((double) this.grid.getHeight() / this.tileSize)) + 1) * this.grid.getNumColumns()) + 1;
    }

    @Override
    @SuppressLint({"NewApi"})
    public View getView(int i, View view, ViewGroup viewGroup) {
        AbsListView.LayoutParams layoutParams;
        // A new tile comes from the pool with new params; a reused tile keeps its params object,
        // with width and height reset to tileSize.
        if (view == null) {
            view = obtainTile();
            int size = this.tileSize;
            layoutParams = new AbsListView.LayoutParams(size, size);
        } else {
            layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            int size = this.tileSize;
            layoutParams.width = size;
            layoutParams.height = size;
        }
        view.setLayoutParams(layoutParams);
        ((TileHolder) view.getTag()).bind(getItem(i));
        return view;
    }

    @Override
    public void setShowPhoto(boolean z) {
        // Both pooled tiles and tiles in the active list are updated.
        for (int i = 0; i < this.recycledViews.size(); i++) {
            ((TileHolder) this.recycledViews.get(i).getTag()).contactView.setShowNameOnPhoto(z);
        }
        for (int j = 0; j < this.activeViews.size(); j++) {
            ((TileHolder) this.activeViews.get(j).getTag()).contactView.setShowNameOnPhoto(z);
        }
    }

    @Override
    void reloadItems() {
        // These are the same defaults createTile uses: effect-only true and style 13.
        boolean effectOnly = AppSettings.getBoolean(getContext(), "contactsEffectOnly", true);
        int style = AppSettings.getInt(getContext(), "contactsTileStyle", 13);
        for (int i = 0; i < this.recycledViews.size(); i++) {
            TileHolder tileHolder = (TileHolder) this.recycledViews.get(i).getTag();
            tileHolder.contactView.setEffectOnly(effectOnly);
            tileHolder.contactView.setStyle(style);
        }
        for (int j = 0; j < this.activeViews.size(); j++) {
            TileHolder tileHolder2 = (TileHolder) this.activeViews.get(j).getTag();
            tileHolder2.contactView.setEffectOnly(effectOnly);
            tileHolder2.contactView.setStyle(style);
        }
        notifyDataSetChanged();
    }

    private View obtainTile() {
        View view;
        // The oldest pooled tile goes first, and a new one is built if the pool is empty. Either
        // way, the tile is recorded as active.
        if (this.recycledViews.size() > 0) {
            view = (View) this.recycledViews.remove(0);
        } else {
            view = createTile();
        }
        this.activeViews.add(view);
        return view;
    }

    private View createTile() {
        final Context context = getContext();
        final TileHolder tileHolder = new TileHolder();
        // The focus tint goes over the tile only when the grid has focus and this tile is its
        // selected view. ViewFader draws last in both cases.
        FrameLayout layout = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                TileHolder tileHolder = (TileHolder) getTag();
                GridView gridView = TileGridAdapter.this.grid.getGridView();
                if (!gridView.hasFocus() || gridView.getSelectedView() != this) {
                    tileHolder.contactView.onFocusStateChanged(false);
                    super.dispatchDraw(canvas);
                } else {
                    tileHolder.contactView.onFocusStateChanged(true);
                    super.dispatchDraw(canvas);
                    canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 822083583));
                }
                ViewFader.draw(this, canvas);
            }
        };
        layout.setTag(tileHolder);
        // The second argument is a quarter of the tile side, e.g. 60 for 240px tiles.
        tileHolder.avatarView = new TextIconLayout(context, this.tileSize / 4);
        layout.addView(tileHolder.avatarView);
        // Tile spacing is truncated to whole pixels and used as the avatar's padding on all sides.
        int tileSpacing = (int) BaseTile.getTileSpacing(context);
        tileHolder.avatarView.setPadding(tileSpacing, tileSpacing, tileSpacing, tileSpacing);
        tileHolder.contactView = new ContactTile(context);
        layout.addView(tileHolder.contactView);
        // Starts from the stored setting, false by default.
        tileHolder.contactView.setShowNameOnPhoto(AppSettings.getBoolean(context, "showNameOnPhoto", false));
        tileHolder.contactView.setClickable(false);
        tileHolder.contactView.setLongClickable(false);
        tileHolder.contactView.setFocusable(false);
        tileHolder.applyStyle(AppSettings.getBoolean(getContext(), "contactsEffectOnly", true), AppSettings.getInt(context, "contactsTileStyle", 13));
        return layout;
    }

    /**
     * Static, since it uses nothing from the adapter instance.
     */
    private static class TileHolder implements CloudSyncHelper.ItemView {
        TextIconLayout avatarView;
        ContactTile contactView;

        private TileHolder() {
        }

        private void applyStyle(boolean z, int i) {
            this.avatarView.applyColor(z, i);
            this.contactView.setEffectOnly(z);
            this.contactView.setStyle(i);
        }

        @Override
        public void execute() {
            // Visibility 0 is VISIBLE; hidden tiles skip the settings refresh.
            if (this.contactView.getVisibility() == 0) {
                this.contactView.onSettingsApplied();
            }
        }

        @Override
        public void invalidate() {
            if (this.contactView.getVisibility() == 0) {
                this.contactView.invalidate();
            }
        }

        // Section headers are plain strings; everything else is a contact.
        void bind(Object obj) {
            // Null hides the avatar here and the tile in the shared last step. A contact shows
            // only the tile and returns early.
            if (obj == null) {
                this.avatarView.setVisibility(View.INVISIBLE);
            } else if (!(obj instanceof String)) {
                this.contactView.setContact((CloudSyncHelper.ContactItem) obj);
                this.avatarView.setVisibility(View.INVISIBLE);
                this.contactView.setVisibility(View.VISIBLE);
                return;
            } else {
                this.avatarView.setText(obj.toString());
                this.avatarView.setVisibility(View.VISIBLE);
            }
            this.contactView.setVisibility(View.INVISIBLE);
        }
    }
}
