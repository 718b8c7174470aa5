/*
 * Integer slider preference persisted as an int, defaulting to the XML defaultValue attribute or
 * 0.
 */
package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IntPreference extends SliderPreference {
	private int defaultValue = 0;

	public IntPreference(Context context) {
		super(context);
	}

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			for (int i = 0, c = attrs.getAttributeCount(); i < c; i++) {
				if (attrs.getAttributeName(i).equals("defaultValue")) {
					defaultValue = attrs.getAttributeIntValue(i, 0);
					break;
				}
			}
		}
	}

	@Override
	protected float getCurrentValue() {
		// The stored int is widened to float for the slider.
		return getPersistedInt(defaultValue);
	}

	@Override
	protected boolean isInteger() {
		return true;
	}
	
	@Override
	protected void setCurrentValue(float value) {
		// The cast truncates toward zero, so 3.7 is stored as 3 and -3.7 as -3.
		persistInt((int) value);
	}

	protected AlertDialog.Builder createDialogBuilder(CharSequence title, View contentView) {
		throw new AbstractMethodError();
	}
}
