/*
 * Grid adapter for the app drawer: each cell is a FrameLayout around an inflated row, with its
 * child views kept in a holder stored as the cell's tag. Positions bind to a blank cell, a text
 * icon for a String, or an app icon with label and notification text. Styling comes from
 * AppSettings when a cell is created and is reapplied to existing cells in onDataChanged.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.fade.ViewFader;

import java.util.ArrayList;

class AppDrawerGridAdapter extends AppDrawerView.AppDrawerAdapter {

	/**
	 * Tile background effect, read only in the constructor; applyStyle compares it with "0" to
	 * choose the label color.
	 */
	private String tileColorMode;

	/**
	 * Child views of one cell; onLaunch and invalidate act only while the thumbnail is shown, so
	 * blank and text-icon cells ignore them.
	 */
	private class AppDrawerViewHolder implements AppDrawerView.TileHolder {
		private TextIconLayout textIcon;
		private TileThumbnail thumbnail;
		private TextView label;
		private TextView desc;

		@Override
		public void onLaunch() {
			if (thumbnail.getVisibility() == View.VISIBLE)
				thumbnail.launchItem();
		}

		@Override
		public void invalidate() {
			if (thumbnail.getVisibility() == View.VISIBLE)
				thumbnail.invalidate();
		}

		/**
		 * Null empties the cell, a String shows only the text icon, and anything else is cast to
		 * AppInfo; every path except an app with visible notifications ends by hiding desc.
		 */
		@SuppressLint("SetTextI18n")
		void bindItem(Context c, Object o) {
			if (o == null) {
				textIcon.setVisibility(View.INVISIBLE);
				thumbnail.setVisibility(View.INVISIBLE);
				label.setVisibility(View.INVISIBLE);
			} else if (o instanceof String) {
				// create a text icon
				textIcon.setText(o.toString());
				textIcon.setVisibility(View.VISIBLE);
				thumbnail.setVisibility(View.INVISIBLE);
				label.setVisibility(View.INVISIBLE);
			} else {
				textIcon.setVisibility(View.INVISIBLE);
				AppInfo item = (AppInfo) o;
				// set app icon
				thumbnail.setItem(item);
				thumbnail.bindNotification(item, item.getDrawable2(getContext()), 0, false, null, null);
				thumbnail.setVisibility(View.VISIBLE);
				thumbnail.setIconSizeLevel(item.isShortcut() ? 2 : 1);

				// set row label
				label.setVisibility(View.VISIBLE);
				label.setText(item.getDisplayTitle(c));

				// Empty notification text falls back to new_notification; the return keeps desc
				// visible rather than reaching the GONE below.
				if (item.getVisibleCount(c) > 0) {
					desc.setVisibility(View.VISIBLE);
					CharSequence cs = item.getNotiText();
					if (TextUtils.isEmpty(cs))
						desc.setText(R.string.new_notification);
					else desc.setText(cs);
					return;
				}
			}
			// hide description view
			desc.setVisibility(View.GONE);
		}

		private void applyStyle(boolean uiEffectOnly, int styleId) {
			// change tint color of icon and thumbnail
			textIcon.applyColor(uiEffectOnly, styleId);
			thumbnail.setTint(uiEffectOnly, styleId);

			Context c = getContext();
			// Text follows styleId when tileColorMode is "0" or the style is not UI-effect only;
			// otherwise the color for style 0 is used.
			int color = BaseTile.getTextColor(c, tileColorMode.equals("0") || !uiEffectOnly ? styleId : 0);
			label.setTextColor(color);
			desc.setTextColor(color);

			BaseTile.setTextShadow(label);
			BaseTile.setTextShadow(desc);

			boolean tabletMode = CommonUtils.isCompactLayout(c);
			// Base pixel size scaled by the appdrawerListTextSize percent, default 100: 40 px at
			// 125 gives 50 px. desc is not resized here.
			float factor = (float) c.getResources().getDimensionPixelSize(tabletMode ? R.dimen.listtype_text_size_tablet : R.dimen.listtype_text_size) * AppSettings.getInt(c, "appdrawerListTextSize", 100) / 100;
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor);

			label.setTypeface(FontUtils.getTypeface(c, AppSettings.getString(c, "appdrawerListTypeface", null)), AppSettings.getInt(c, "appdrawerListTypeface.style", Typeface.NORMAL));
			desc.setTypeface(FontUtils.getTypeface(c, AppSettings.getString(c, "appdrawerListTypeface", null)), AppSettings.getInt(c, "appdrawerListTypeface.style", Typeface.NORMAL));
		}
	}

	@Override
	public void onDetach() {

	}

	AppDrawerGridAdapter(AppDrawerView parent, ArrayList<AppInfo> items) {
		super(parent, items);

		tileColorMode = AppSettings.getTileBgEffect(getContext());
	}

	/**
	 * Only cells made here carry an AppDrawerViewHolder tag, which getView, onDataChanged and
	 * dispatchDraw cast back.
	 */
	@NonNull
	private View createItemView() {
		final Context c = getContext();
		FrameLayout layout = new FrameLayout(c) {

			@Override
			protected void dispatchDraw(Canvas canvas) {
				GridView gridView = owner.getGridView();
				AppDrawerViewHolder holder = (AppDrawerViewHolder) getTag();
				// Highlight only the grid's selected view while the grid has focus: pressed
				// thumbnail, label scaled 1.15 from its left edge, and the focusColor overlay
				// drawn over the children.
				if (gridView.hasFocus() && gridView.getSelectedView() == this) {
					holder.thumbnail.setPressedScale(true);
					holder.label.setPivotX(0);
					holder.label.setScaleX(1.15f);
					holder.label.setScaleY(1.15f);
					super.dispatchDraw(canvas);
					canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 0x30ffffff));
					// The edit hint needs a recorded interaction and a hidden selection bar; the
					// cast requires the cell's context to be a MainActivity.
					if (MainActivity.getLastInteraction() > 0 && !((MainActivity) getContext()).isSelectionBarVisible()) {
						Paint paint = UiUtils.getTextPaint(getContext());
						canvas.drawText(getResources().getText(R.string.press_1_to_edit).toString(), 0, paint.getTextSize(), paint);
					}
				} else {
					holder.thumbnail.setPressedScale(false);
					holder.label.setScaleX(1);
					holder.label.setScaleY(1);
					super.dispatchDraw(canvas);
				}
				ViewFader.draw(this, canvas);
			}
		};
		boolean tabletMode = CommonUtils.isCompactLayout(c);
		View view = View.inflate(c, tabletMode ? R.layout.item_appdrawer_list_tablet : R.layout.item_appdrawer_list, null);
		layout.addView(view);
		AppDrawerViewHolder h = new AppDrawerViewHolder();
		FrameLayout f = view.findViewById(R.id.frameIcon);
		// Text icon size is the list text size times 12 / 10 in integer math, so 36 px gives 432 /
		// 10 = 43 px.
		f.addView(h.textIcon = new TextIconLayout(c, c.getResources().getDimensionPixelSize(tabletMode ? R.dimen.listtype_text_size_tablet : R.dimen.listtype_text_size) * 12 / 10));
		int padding = BaseTile.shadowEnabled ? (int) CommonUtils.dpToPx(getContext(), 3) : 0;
		h.textIcon.setPadding(padding, padding, padding, padding);
		f.addView(h.thumbnail = TileThumbnail.createThumbnail(c, 0));
		h.thumbnail.setPadding(padding, padding, padding, padding);
		boolean enabled = !AppSettings.getBoolean(c, "appdrawerDisableItemMenu", false);
		h.thumbnail.setForcePressingEffect(enabled);
		if (AppSettings.getBoolean(c, "tvApps", false))
			h.thumbnail.addTvBadge();
		h.label = view.findViewById(R.id.textLabel);
		h.desc = view.findViewById(R.id.textDesc);
        layout.setTag(h);

        h.thumbnail.setClickable(false);
        h.thumbnail.setLongClickable(false);
        h.thumbnail.setFocusable(false);

		// apply view style
		boolean uiEffectOnly = AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true);
		int styleId = AppSettings.getInt(getContext(), "appdrawerTileStyle", 13);
		h.applyStyle(uiEffectOnly, styleId);
		return layout;
	}

	@Override
	int getColumnsForSections(boolean sectionMode) {
		// calculate the desired width
		// set to the width of icon plus margin
		Context c = getContext();
		Resources r = c.getResources();
		// Result is in pixels: the icon size plus 3 dp on each side, using the tablet icon size
		// when sectionMode is true.
		return r.getDimensionPixelSize(sectionMode ? R.dimen.listtype_icon_size_tablet : R.dimen.listtype_icon_size) + (int) CommonUtils.dpToPx(getContext(), 3) * 2;
	}

	/** @noinspection ConstantConditions*/
	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context c = getContext();
		// Reused cells all come from createItemView, so the tag cast below holds.
		if (convertView == null) {
			convertView = createItemView();
		}

        AppDrawerViewHolder h = (AppDrawerViewHolder) convertView.getTag();

		// bind item
		Object item = getItem(position);
		h.bindItem(c, item);

		final MainActivity activity = owner.getActivity();
		// Half opacity marks the dragged item while a drag is active; the else branch resets
		// reused cells that showed it before.
		if (activity != null && activity.getDragState().isActive() && owner.draggedItem != null && owner.draggedItem.equals(item)) {
			convertView.setAlpha(0.5f);
		} else {
			convertView.setAlpha(1f);
		}
		return convertView;
	}

	@Override
	public void onLayoutChanged() {
	}
	
	@Override
	void onDataChanged() {
		boolean uiEffectOnly = AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true);
		int styleId = AppSettings.getInt(getContext(), "appdrawerTileStyle", 13);

		ArrayList<View> views = new ArrayList<>();
		// reclaimViews collects both on-screen and recycled cells, so cells not yet shown again
		// are restyled too; notifyDataSetChanged then rebinds their content.
		owner.getGridView().reclaimViews(views);
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			AppDrawerViewHolder h = (AppDrawerViewHolder) v.getTag();
			h.applyStyle(uiEffectOnly, styleId);
		}
		notifyDataSetChanged();
	}
}
