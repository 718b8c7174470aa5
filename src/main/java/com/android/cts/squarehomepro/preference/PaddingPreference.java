/*
 * A preference that edits four padding values in a dialog and shows them as its summary. onClick
 * inflates the padding layout, fills four fields from the subclass getters and wires the OK button
 * to a PaddingOkClickListener. That listener calls onDialogConfirmed, which parses the fields,
 * stores them through setPadding, refreshes the summary and dismisses the dialog held in the
 * dialog field. Subclasses supply the storage and decide whether the fields accept free text.
 */
package com.android.cts.squarehomepro.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public abstract class PaddingPreference extends Preference {
	/**
	 * The dialog from the latest onClick; the confirm path dismisses it, so confirmation has to
	 * follow a show.
	 */
	private AlertDialog dialog;

	public PaddingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void onPaddingDialogConfirmed(EditText editLeft, EditText editTop,
			EditText editRight, EditText editBottom, View contentView) {
		// The four values are read in left, top, right, bottom order, matching the setPadding
		// parameters, and each field goes through CommonUtils.parseIntOrZero.
		setPadding(CommonUtils.parseIntOrZero(editLeft.getText()),
				CommonUtils.parseIntOrZero(editTop.getText()),
				CommonUtils.parseIntOrZero(editRight.getText()),
				CommonUtils.parseIntOrZero(editBottom.getText()));
		// The summary is rebuilt after saving so it shows the new values.
		updatePaddingSummary();
		dialog.dismiss();
	}

	private void updatePaddingSummary() {
		setSummary(getContext().getString(R.string.margins_format,
				CommonUtils.formatFloat(getPaddingLeft()),
				CommonUtils.formatFloat(getPaddingTop()),
				CommonUtils.formatFloat(getPaddingRight()),
				CommonUtils.formatFloat(getPaddingBottom())));
	}

	protected abstract int getPaddingBottom();

	protected abstract int getPaddingLeft();

	protected abstract int getPaddingRight();

	protected abstract int getPaddingTop();

	public void onDialogConfirmed(EditText editLeft, EditText editTop,
			EditText editRight, EditText editBottom, View contentView) {
		onPaddingDialogConfirmed(editLeft, editTop, editRight, editBottom,
				contentView);
	}

	protected abstract void setPadding(int left, int top, int right, int bottom);

	protected abstract boolean allowsTextInput();

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updatePaddingSummary();
	}

    @SuppressLint("SetTextI18n")
	@Override
	protected void onClick() {

		Context context = getContext();
		View contentView = View.inflate(context, R.layout.dlg_padding, null);

		EditText editLeft = (EditText) contentView
				.findViewById(R.id.editPaddingLeft);
		EditText editTop = (EditText) contentView
				.findViewById(R.id.editPaddingTop);
		EditText editRight = (EditText) contentView
				.findViewById(R.id.editPaddingRight);
		EditText editBottom = (EditText) contentView
				.findViewById(R.id.editPaddingBottom);

		// When free text is not allowed, the fields switch to numeric input; otherwise the
		// layout's own input type stays.
		if (!allowsTextInput()) {
			editLeft.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTop.setInputType(InputType.TYPE_CLASS_NUMBER);
			editRight.setInputType(InputType.TYPE_CLASS_NUMBER);
			editBottom.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// Fields start with the current stored values, so confirming without edits submits the
		// same numbers.
		editLeft.setText(Integer.toString(getPaddingLeft()));
		editTop.setText(Integer.toString(getPaddingTop()));
		editRight.setText(Integer.toString(getPaddingRight()));
		editBottom.setText(Integer.toString(getPaddingBottom()));

		contentView.findViewById(R.id.btnOk).setOnClickListener(new PaddingOkClickListener(this, editLeft, editTop, editRight, editBottom));

		AlertDialog.Builder builder = new TitledDialogBuilder(context);
		builder.setTitle(getTitle().toString()).setView(contentView);

		// The shown dialog is kept so the OK path can dismiss it.
		dialog = builder.show();
	}

    @Override
	protected View onCreateView(ViewGroup parent) {

		// The summary is set before the view is built so the row shows current values on first
		// display.
		updatePaddingSummary();
		return super.onCreateView(parent);
	}
}
