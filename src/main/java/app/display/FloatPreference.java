/*
 * Slider preference that stores its float value unchanged, defaulting to the XML defaultValue
 * attribute or 0.
 */
package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FloatPreference extends SliderPreference {
	private float defaultValue;

	public FloatPreference(Context context) {
		super(context);
		defaultValue = 0f;
	}
	
	public FloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		defaultValue = 0f;
		// Uses the first attribute named defaultValue; without one, the default stays 0.
		if (attrs != null) {
			for (int i = 0, c = attrs.getAttributeCount(); i < c; i++) {
				if (attrs.getAttributeName(i).equals("defaultValue")) {
					defaultValue = attrs.getAttributeFloatValue(i, 0);
					break;
				}
			}
		}
	}

	@Override
	protected float getCurrentValue() {
		return getPersistedFloat(defaultValue);
	}

	@Override
	protected void setCurrentValue(float value) {
		persistFloat(value);
	}

	protected AlertDialog.Builder createDialogBuilder(CharSequence title, View contentView) {
		throw new AbstractMethodError();
	}
}
