/*
 * Builds list-style rows for the contacts grid. Each row is a FrameLayout that wraps an inflated
 * name-and-organization layout and an icon frame, which holds a text avatar and a contact tile. A
 * ListItemHolder kept in the row's tag binds items and applies style settings. Each row draws its
 * own focus highlight by checking whether it is the grid's selected view while the grid has focus.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import app.ui.fade.ViewFader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * List-style contact rows. Unlike the tile adapter, it keeps no pool of its own and relies on the
 * grid's recycling, so updateRows and release do nothing.
 */
public class ListItemGridAdapter extends CloudSyncHelper.ContactsAdapter {
    /**
     * The contacts host; its grid view is queried for reclaiming rows and, while drawing, for
     * focus and selection.
     */
    private CloudSyncHelper grid;

    ListItemGridAdapter(CloudSyncHelper cloudSyncHelper, ArrayList<CloudSyncHelper.ContactItem> list) {
        super(cloudSyncHelper, list);
        this.grid = cloudSyncHelper;
    }

    /**
     * Ignored: createTile turns name-on-photo off for every row's contact tile.
     */
    @Override
    public void setShowPhoto(boolean z) {
    }

    @Override
    void release() {
    }

    @Override
    int computeSpan(boolean z) {
        // Icon size in pixels, tablet or phone by the flag, plus 3dp on each side; e.g. a 48px
        // icon at density 2 gives 48 + 6*2 = 60.
        return getContext().getResources().getDimensionPixelSize(z ? R.dimen.listtype_icon_size_tablet : R.dimen.listtype_icon_size) + (((int) CommonUtils.dpToPx(getContext(), 3.0f)) * 2);
    }

    @Override
    @SuppressLint({"NewApi"})
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a null convertView gets a new row; binding always runs because a recycled row may
        // have shown another item.
        if (view == null) {
            view = createTile();
        }
        ((ListItemHolder) view.getTag()).bind(getItem(i));
        return view;
    }

    @Override
    void updateRows() {
    }

    @Override
    void reloadItems() {
        boolean effectOnly = AppSettings.getBoolean(getContext(), "contactsEffectOnly", true);
        int style = AppSettings.getInt(getContext(), "contactsTileStyle", 13);
        LinkedList linkedList = new LinkedList();
        // reclaimViews collects every row the grid holds, on screen or in its recycler, so rows in
        // the recycler are restyled too before the data change rebinds.
        this.grid.getGridView().reclaimViews(linkedList);
        Iterator it = linkedList.iterator();
        while (it.hasNext()) {
            ((ListItemHolder) ((View) it.next()).getTag()).applyStyle(effectOnly, style);
        }
        notifyDataSetChanged();
    }

    private View createTile() {
        final Context context = getContext();
        // The highlight applies only when the grid has focus and this row is its selected view.
        FrameLayout layout = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                GridView gridView = ListItemGridAdapter.this.grid.getGridView();
                ListItemHolder listItemHolder = (ListItemHolder) getTag();
                if (!gridView.hasFocus() || gridView.getSelectedView() != this) {
                    listItemHolder.contactView.onFocusStateChanged(false);
                    // The scale is reset on each unfocused draw, because a row that loses
                    // selection still carries the 1.15 scale from when it was selected.
                    listItemHolder.nameView.setScaleX(1.0f);
                    listItemHolder.nameView.setScaleY(1.0f);
                    super.dispatchDraw(canvas);
                } else {
                    listItemHolder.contactView.onFocusStateChanged(true);
                    // A pivot at the left edge keeps the enlarged name anchored at its start.
                    listItemHolder.nameView.setPivotX(0.0f);
                    listItemHolder.nameView.setScaleX(1.15f);
                    listItemHolder.nameView.setScaleY(1.15f);
                    super.dispatchDraw(canvas);
                    // The tint is drawn after the children, so it covers them.
                    canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 822083583));
                }
                ViewFader.draw(this, canvas);
            }
        };
        View inflate = View.inflate(context, CommonUtils.isCompactLayout(context) ? R.layout.item_contacts_list_tablet : R.layout.item_contacts_list, null);
        layout.addView(inflate);
        layout.setTag(new ListItemHolder());
        boolean isCompactLayout = CommonUtils.isCompactLayout(context);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(isCompactLayout ? R.dimen.listtype_text_size_tablet : R.dimen.listtype_text_size);
        ListItemHolder listItemHolder = (ListItemHolder) layout.getTag();
        listItemHolder.frame = (FrameLayout) inflate.findViewById(R.id.frameIcon);
        // The avatar text is 1.2 times the list text size in whole pixels; e.g. 40px gives 48.
        listItemHolder.avatarView = new TextIconLayout(context, (dimensionPixelSize * 12) / 10);
        listItemHolder.frame.addView(listItemHolder.avatarView);
        int i = 0;
        // With tile shadows on, the avatar gets 3dp of padding on each side; otherwise it gets
        // none.
        if (BaseTile.shadowEnabled) {
            i = (int) CommonUtils.dpToPx(getContext(), 3.0f);
        }
        listItemHolder.avatarView.setPadding(i, i, i, i);
        listItemHolder.contactView = new PaddedLayout(context);
        listItemHolder.frame.addView(listItemHolder.contactView);
        // The contact tile is display-only and takes no clicks, long clicks or focus, which leaves
        // input to the grid row.
        listItemHolder.contactView.setShowNameOnPhoto(false);
        listItemHolder.contactView.setClickable(false);
        listItemHolder.contactView.setLongClickable(false);
        listItemHolder.contactView.setFocusable(false);
        listItemHolder.nameView = (TextView) inflate.findViewById(R.id.textName);
        listItemHolder.organizationView = (TextView) inflate.findViewById(R.id.textOrganization);
        // Runs last, because applyStyle touches the avatar, tile, name and organization views.
        listItemHolder.applyStyle(AppSettings.getBoolean(getContext(), "contactsEffectOnly", true), AppSettings.getInt(context, "contactsTileStyle", 13));
        return layout;
    }

    private class ListItemHolder implements CloudSyncHelper.ItemView {
        private FrameLayout frame;
        private TextIconLayout avatarView;
        private ContactTile contactView;
        private TextView nameView;
        private TextView organizationView;

        private ListItemHolder() {
        }

        /**
         * z is the effect-only setting and i the tile style. Both go to the avatar and tile, then
         * text color, size and typeface are reread from settings.
         */
        private void applyStyle(boolean z, int i) {
            this.avatarView.applyColor(z, i);
            this.contactView.setEffectOnly(z);
            this.contactView.setStyle(i);
            Context context = ListItemGridAdapter.this.getContext();
            // When the tile background effect is not "0" and effect-only is on, the text color
            // uses style 0 instead of i.
            int textColor = BaseTile.getTextColor(context, !AppSettings.getTileBgEffect(context).equals("0") && z ? 0 : i);
            this.nameView.setTextColor(textColor);
            this.organizationView.setTextColor(textColor);
            BaseTile.setTextShadow(this.nameView);
            // The percentage scaling is integer arithmetic, so the fraction is dropped: 41px at
            // 125 gives 5125 / 100 = 51, not 51.25.
            float textSize = context.getResources().getDimensionPixelSize(CommonUtils.isCompactLayout(context) ? R.dimen.listtype_text_size_tablet : R.dimen.listtype_text_size)
                    * AppSettings.getInt(context, "contactsListTextSize", 100) / 100;
            this.nameView.setTextSize(0, textSize);
            // Unit 0 is raw pixels, and the organization line is four fifths of the name size,
            // e.g. 50px gives 40px.
            this.organizationView.setTextSize(0, textSize * 4.0f / 5.0f);
            this.nameView.setTypeface(FontUtils.getTypeface(context, AppSettings.getString(context, "contactsListTypeface", null)), AppSettings.getInt(context, "contactsListTypeface.style", 0));
            this.organizationView.setTypeface(FontUtils.getTypeface(context, AppSettings.getString(context, "contactsListTypeface", null)), AppSettings.getInt(context, "contactsListTypeface.style", 0));
        }

        @Override
        public void execute() {
            // Visibility 0 is VISIBLE; a hidden icon frame skips the settings refresh.
            if (this.frame.getVisibility() == 0) {
                this.contactView.onSettingsApplied();
            }
        }

        @Override
        public void invalidate() {
            if (this.frame.getVisibility() == 0) {
                this.contactView.invalidate();
            }
        }

        // Section headers are plain strings; everything else is a contact.
        void bind(Object obj) {
            // Null leaves an empty slot: avatar, tile and name are hidden, and the shared last
            // step removes the organization line.
            if (obj == null) {
                this.avatarView.setVisibility(View.INVISIBLE);
                this.contactView.setVisibility(View.INVISIBLE);
                this.nameView.setVisibility(View.INVISIBLE);
            } else if (!(obj instanceof String)) {
                this.avatarView.setVisibility(View.INVISIBLE);
                CloudSyncHelper.ContactItem contactItem = (CloudSyncHelper.ContactItem) obj;
                this.contactView.setContact(contactItem);
                this.contactView.setVisibility(View.VISIBLE);
                this.nameView.setVisibility(View.VISIBLE);
                this.nameView.setText(contactItem.displayName);
                // A non-empty organization returns early. An empty one falls through to be hidden.
                if (!TextUtils.isEmpty(contactItem.organization)) {
                    this.organizationView.setVisibility(View.VISIBLE);
                    this.organizationView.setText(contactItem.organization);
                    return;
                }
            } else {
                this.avatarView.setText(obj.toString());
                this.avatarView.setVisibility(View.VISIBLE);
                this.contactView.setVisibility(View.INVISIBLE);
                this.nameView.setVisibility(View.INVISIBLE);
            }
            // GONE rather than INVISIBLE, so a row with no organization takes no space for it.
            this.organizationView.setVisibility(View.GONE);
        }
    }
}
