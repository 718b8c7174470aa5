/*
 * A preference for picking a font. Its summary shows the stored font's label, and a click opens
 * PickTypefaceActivity with the current path, style, preview text and size. The context must be a
 * ResultHost; the result returns through TypefaceResultListener to onActivityResult, which saves
 * path and style via setTypeface and refreshes the summary. Subclasses provide the storage and the
 * preview inputs.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.result.ResultHost;

import com.android.cts.squarehomepro.FontUtils;
import com.android.cts.squarehomepro.PickTypefaceActivity;
import com.android.cts.squarehomepro.R;

public abstract class TypefacePreference extends Preference {

	public TypefacePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void onTypefacePicked(ResultHost host, int requestCode,
			int resultCode, Intent data) {
		// Only the typeface request with RESULT_OK is applied; a missing style extra falls back to
		// Typeface.NORMAL.
		if (requestCode == R.string.typeface && resultCode == Activity.RESULT_OK) {
			setTypeface(data.getStringExtra("PickTypefaceActivity.extra.PATH"),
					data.getIntExtra("PickTypefaceActivity.extra.STYLE",
							Typeface.NORMAL));
			updateSummary();
		}
	}

	private void updateSummary() {
		String typefacePath = getTypefacePath();
		int typefaceStyle = getTypefaceStyle();
		setSummary(FontUtils.getFontLabel(getContext(), typefacePath,
				typefaceStyle));
	}

	protected abstract String getTypefacePath();

	protected abstract int getTypefaceSize();

	protected abstract String getPreviewText();

	protected abstract int getTypefaceStyle();

	public void onActivityResult(ResultHost host, int requestCode,
			int resultCode, Intent data) {
		onTypefacePicked(host, requestCode, resultCode, data);
	}

	protected abstract void setTypeface(String typefacePath, int typefaceStyle);

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updateSummary();
	}

	@Override
	protected void onClick() {
		ResultHost host = (ResultHost) getContext();
		Intent intent = new Intent(getContext(), PickTypefaceActivity.class);

		intent.putExtra("PickTypefaceActivity.extra.PATH", getTypefacePath());
		intent.putExtra("PickTypefaceActivity.extra.STYLE", getTypefaceStyle());
		intent.putExtra("PickTypefaceActivity.extra.TEXT", getPreviewText());
		intent.putExtra("PickTypefaceActivity.extra.SIZE", getTypefaceSize());
		// This request code is also what onTypefacePicked checks, so both places must use
		// R.string.typeface.
		host.startActivityWithCallback(intent, R.string.typeface,
				new TypefaceResultListener(this));
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The summary is set before the view is created so the first display already shows the
		// font label.
		updateSummary();
		return super.onCreateView(parent);
	}
}
