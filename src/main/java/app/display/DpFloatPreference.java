/*
 * Slider preference whose value is stored in dp but shown and edited in pixels. Its range and step
 * come from setRange, and its float default is read from the XML defaultValue attribute.
 */
package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class DpFloatPreference extends SliderPreference {
	private int stepValue;
	private int minValue2;
	private int maxValue2;
	private float defaultValue = 0f;

	public DpFloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Only the first attribute named defaultValue is read; without one the default stays
			// 0.
			for (int i = 0, c = attrs.getAttributeCount(); i < c; i++) {
				if (attrs.getAttributeName(i).equals("defaultValue")) {
					defaultValue = attrs.getAttributeFloatValue(i, 0);
					break;
				}
			}
		}
	}

	@Override
	protected int getStep() {
		return stepValue;
	}

	@Override
	protected int getMinValue() {
		return minValue2;
	}

	@Override
	protected int getMaxValue() {
		return maxValue2;
	}

	@Override
	protected float getCurrentValue() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Converts stored dp to pixels: 10 dp at 480 dpi shows as 10 * 480 / 160 = 30.
		return getPersistedFloat(defaultValue) * dm.densityDpi / 160f;
	}

	@Override
	public void setRange(int min, int max, int step) {
		minValue2 = min;
		maxValue2 = max;
		stepValue = step;
	}

	@Override
	protected boolean isInteger() {
		return true;
	}

	@Override
	protected void setCurrentValue(float value) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Inverse of getCurrentValue: a slider value of 30 at 480 dpi is stored as 10.
		persistFloat(value * 160f / dm.densityDpi);
	}

	protected AlertDialog.Builder createDialogBuilder(CharSequence title, View contentView) {
		throw new AbstractMethodError();
	}
}
