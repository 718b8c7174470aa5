/*
 * A preference row that shows only its title, using the wizard title layout. onCreateView inflates
 * that layout itself instead of calling super, so the default row with summary and widget is not
 * built; the title text is set once, when the view is created.
 */
package com.android.cts.squarehomepro.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.cts.squarehomepro.R;

public class TitlePreference extends Preference {

	public TitlePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TitlePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitlePreference(Context context) {
		super(context);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = View.inflate(getContext(), R.layout.wizard_title, null);

		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		textViewTitle.setText(getTitle());

		return view;
	}
}
