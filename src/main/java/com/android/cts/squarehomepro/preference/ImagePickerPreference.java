/*
 * A preference that shows a thumbnail of a chosen image and lets the user pick a new one. A click
 * starts PickImageActivity through the context, which must be a ResultHost. The result comes back
 * via ImagePickerResultListener to onActivityResult, which stores the returned selection through
 * the subclass's setImagePath and refreshes the preview. Subclasses own the storage of the path
 * through getImagePath and setImagePath.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.result.ResultHost;

import com.android.cts.squarehomepro.BitmapLoader;
import com.android.cts.squarehomepro.PickImageActivity;
import com.android.cts.squarehomepro.R;

public abstract class ImagePickerPreference extends Preference {
	/**
	 * Assigned in onCreateView from the widget layout; updateImagePreview draws the current image
	 * into it.
	 */
	private ImageView imageView;

	public ImagePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.l_ip_layout_image_view);
	}

	private void onImagePicked(ResultHost host, int requestCode,
			int resultCode, Intent data) {
		// Only results tagged with the request code used in onClick and marked OK are applied, so
		// a cancelled pick leaves the stored path unchanged.
		if (requestCode == R.string.image && resultCode == Activity.RESULT_OK) {
			setImagePath(data
					.getStringExtra("PickImageActivity.extra.SELECTION"));
			updateImagePreview();
		}
	}

	/**
	 * Drawable shown when no path is set; returning null here clears the preview unless a subclass
	 * overrides it.
	 */
	protected Drawable getDefaultImageDrawable() {
		return null;
	}

	protected abstract String getImagePath();

	public void onActivityResult(ResultHost host, int requestCode,
			int resultCode, Intent data) {
		onImagePicked(host, requestCode, resultCode, data);
	}

	protected abstract void setImagePath(String path);

	public void updateImagePreview() {
		try {
			String imagePath = getImagePath();
			Context context = getContext();

			// A null path means the default: the summary shows the default text and the preview
			// shows getDefaultImageDrawable.
			if (imagePath == null) {
				setSummary(R.string.text_default);
				imageView.setImageDrawable(getDefaultImageDrawable());
			} else {
				setSummary(BitmapLoader.getLabelFor(context, imagePath));

				// The image is decoded at the icon size in pixels for both width and height, so
				// the preview is square.
				int iconSize = context.getResources().getDimensionPixelSize(
						R.dimen.icon_size);

				Drawable drawable = BitmapLoader.loadDrawable(getContext(),
						imagePath, iconSize, iconSize, true);
				imageView.setImageDrawable(drawable);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updateImagePreview();
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent(getContext(), PickImageActivity.class);
		intent.putExtra("PickImageActivity.extra.EXTRA_CLEAR_MENU_ON", true);
		((ResultHost) getContext()).startActivityWithCallback(intent,
				R.string.image, new ImagePickerResultListener(this));
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		imageView = (ImageView) view.findViewById(R.id.imageView);

		int padding = getContext().getResources().getDimensionPixelSize(
				R.dimen.menu_button_padding);
		imageView.setPadding(padding, padding, padding, padding);

		updateImagePreview();

		return view;
	}
}
