/*
 * A dialog preference that picks a tile background style and shows the chosen style as a preview.
 * The dialog lists 15 numbered styles, or 16 when a tile background effect is set, with an extra
 * effect-only row at position 0. A click goes through TileStyleClickListener to onStyleSelected,
 * which stores an effect-only flag chosen by the preference key and the style index, then
 * refreshes the preview. Row positions and stored indices differ by one when the extra row exists.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.BaseTile;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;

public class TileStylePreference extends DialogPreference {

	/**
	 * List row that exposes its radio button as Checkable, so the single-choice ListView can mark
	 * the selected row.
	 */
	private static class StyleItemView extends FrameLayout implements Checkable {

		private RadioButton radioButton;

		public StyleItemView(Context context) {
			super(context);

			View.inflate(context, R.layout.l_kit_item_icon_text, this);

			radioButton = (RadioButton) findViewById(R.id.radioButton1);
		}

		@Override
		public boolean isChecked() {
			return radioButton.isChecked();
		}

		@Override
		public void setChecked(boolean checked) {
			radioButton.setChecked(checked);
		}

		@Override
		public void toggle() {
			radioButton.toggle();
		}
	}

	/**
	 * Set in onCreateView from the widget layout; updatePreview draws into it.
	 */
	private ImageView previewView;

	public TileStylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// No dialog title and no positive button: the title is passed into the custom view built
		// in onCreateDialogView, and a row click dismisses the dialog.
		setDialogTitle(null);
		setWidgetLayoutResource(R.layout.layout_tile_preview_widget);
		setPositiveButtonText(null);
	}

	private void onStyleSelected(String[] labels, AdapterView<?> a, View view, int which, long id) {

		// More than 15 labels means the effect-only row is present, so row 0 sets the flag and
		// other rows shift down by one. For example, row 3 clears the flag and stores style 2.
		if (labels.length > 15) {
			if (which == 0) // effect only
			{
				// The flag key follows this preference's key; any key other than
				// appdrawerTileStyle writes the contacts flag.
				if (getKey().equals("appdrawerTileStyle"))
					AppSettings.setBoolean(getContext(), "appdrawerEffectOnly", true);
				else
					AppSettings.setBoolean(getContext(), "contactsEffectOnly", true);
			} else {
				if (getKey().equals("appdrawerTileStyle"))
					AppSettings.setBoolean(getContext(), "appdrawerEffectOnly", false);
				else
					AppSettings.setBoolean(getContext(), "contactsEffectOnly", false);

				which -= 1;
				persistInt(which);
			}
		} else {
			// Without the extra row, the position is the style index directly, and the effect-only
			// flag is left as it was.
			persistInt(which);
		}

		updatePreview();
		getDialog().dismiss();
	}

	private void updatePreview() {

		boolean effectOnly = false;
		// Both flags read as true when unset.
		if (getKey().equals("appdrawerTileStyle"))
			effectOnly = AppSettings.getBoolean(getContext(),
					"appdrawerEffectOnly", true);
		else
			effectOnly = AppSettings.getBoolean(getContext(),
					"contactsEffectOnly", true);

		String key = getKey();
		// An unset style falls back to 13 for either key.
		int defStyle = 13;
		if ((key.equals("appdrawerTileStyle")) == false) {
			defStyle = 13;
		}
		int style = getPersistedInt(defStyle);
		Drawable drawable = BaseTile.getBackgroundDrawable(getContext(),
				effectOnly, style);

		previewView.setImageDrawable(drawable);
	}

	public void onStyleItemClick(String [] labels, AdapterView<?> a, View view, int which, long id) {
		onStyleSelected(labels, a, view, which, id);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updatePreview();
	}

	@Override
	protected View onCreateDialogView() {
		ListView lv = new ListView(getContext());
		lv.setDividerHeight(0);
		lv.setVerticalFadingEdgeEnabled(true);
		final String[] labels;

		// Without a tile effect there is no "effect only" entry in front of the styles
		if (AppSettings.getTileBgEffect(getContext()).equals("0")) {
			labels = new String[15];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = getContext().getString(R.string.style) + " #" + (i+1);
			}
		} else {
			labels = new String[16];
			labels[0] = getContext().getString(R.string.effect_only);
			for (int i = 0; i < 15; i++) {
				labels[i + 1] = getContext().getString(R.string.style) + " #" + (i+1);
			}
		}

		lv.setAdapter(new BaseAdapter() {

			// Transparent drawable shown for the effect-only row.
			ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);

			@Override
			public int getCount() {
				return labels.length;
			}

			@Override
			public Object getItem(int position) {
				Context context = getContext();

				// Shifts positions past the extra row, so row 1 previews style 0.
				if (getCount() > 15) {
					if (position == 0)
						return colorDrawable;
					else
						position -= 1;
				}

				return BaseTile.getBackgroundDrawable(context, false, position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View itemView = convertView;

				// New rows get the checkered backdrop, padding and scaling once; recycled rows
				// only get their image and label replaced.
				if (itemView == null) {
					itemView = new StyleItemView(getContext());

					ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
					imageView.setBackgroundResource(R.drawable.l_cp_check_repeat);

					int padding = getContext().getResources().getDimensionPixelSize(R.dimen.popupmenu_icon_padding);
					imageView.setPadding(padding, padding, padding, padding);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
				imageView.setImageDrawable((Drawable) getItem(position));

				TextView textView = (TextView) itemView.findViewById(R.id.text);
				textView.setText(labels[position]);

				return itemView;
			}

		});
		lv.setOnItemClickListener(new TileStyleClickListener(this, labels));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		boolean isAppDrawerStyle = getKey().equals("appdrawerTileStyle");
		if (labels.length > 15) {
			boolean effectOnly;
			if (getKey().equals("appdrawerTileStyle"))
				effectOnly = AppSettings.getBoolean(getContext(),
						"appdrawerEffectOnly", true);
			else
				effectOnly = AppSettings.getBoolean(getContext(),
						"contactsEffectOnly", true);

			// Restores the check from stored state: the flag wins, otherwise the stored style plus
			// one is checked. For example, style 13 checks row 14.
			if (effectOnly)
				lv.setItemChecked(0, true);
			else
				lv.setItemChecked(getPersistedInt(13) + 1, true);
		} else {
			lv.setItemChecked(getPersistedInt(13), true);
		}

		// 20dp of padding on the left, top and right, and none at the bottom.
		int padding = (int) CommonUtils.dpToPx(getContext(), 20);

		FrameLayout frameLayout = new FrameLayout(getContext());
		frameLayout.setPadding(padding, padding, padding, 0);
		frameLayout.addView(lv);

		return CommonUtils.createAlertDialogView(getContext(), getTitle(), frameLayout);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		previewView = (ImageView) view.findViewById(R.id.imageView);
		// A checkered backdrop behind the preview makes transparent parts of the style visible.
		previewView.setBackgroundResource(R.drawable.l_cp_check_repeat);
		previewView.setScaleType(ImageView.ScaleType.FIT_XY);
		updatePreview();

		return view;
	}
}
