/*
 * Base for numeric preferences edited in a dialog that pairs a text field with a needle gauge.
 * Subclasses supply the stored value through getCurrentValue and setCurrentValue, and the dialog
 * through createDialogBuilder. The field and gauge mirror each other while the dialog is open; on
 * confirm the typed number is clamped to the range, stored and shown in the summary with the unit.
 * A summary given in the preference definition is never overwritten.
 */
package app.display;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.view.Ids;
import com.ss.view.Layouts;
import com.ss.view.NeedleGaugeView;

public abstract class SliderPreference extends Preference {
    /**
     * Set only by the attribute constructor; true when a summary was given, and then updateSummary
     * does nothing.
     */
    private boolean hasSummary;
    private int maxValue;
    private int minValue;
    private int step;

    protected abstract AlertDialog.Builder createDialogBuilder(CharSequence title, View layout);

    protected abstract float getCurrentValue();

    protected abstract void setCurrentValue(float value);

    public SliderPreference(Context context) {
        super(context);
        this.maxValue = 100;
        this.step = 5;
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxValue = 100;
        this.step = 5;
        this.hasSummary = !TextUtils.isEmpty(getSummary());
    }

    protected int getStep() {
        return this.step;
    }

    /**
     * Range bounds are stored as given; nothing checks that minValue is below maxValue.
     */
    public void setRange(int minValue, int maxValue, int step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Without a given step, derive one from the range
        if (step <= 0) {
            // The derived step is a twentieth of the span. Below 1 it becomes 1, from 6 to 9 it is
            // capped at 5, and from 10 up it is rounded down to a multiple of 10. Spans of 100,
            // 150 and 300 give 5, 5 and 10.
            step = (maxValue - minValue) / 20;
            if (step <= 0) {
                step = 1;
            } else if (step < 10) {
                if (step > 5) {
                    step = 5;
                }
            } else {
                // For any step of 10 or more the remainder is the units digit, so 37 gives 37 - 37
                // % 30 = 30.
                step -= step % (step / 10 * 10);
            }
        }
        this.step = step;
    }

    protected int getMinValue() {
        return this.minValue;
    }

    protected int getMaxValue() {
        return this.maxValue;
    }

    protected Context getDialogContext() {
        return getContext();
    }

    protected boolean isInteger() {
        return false;
    }

    protected String getUnit() {
        return "";
    }

    protected void updateSummary() {
        if (!this.hasSummary) {
            StringBuilder stringBuilder;
            if (isInteger()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(Math.round(getCurrentValue()));
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(formatValue(getCurrentValue()));
            }
            // The unit follows a space, so an empty unit leaves a trailing space.
            setSummary(stringBuilder.append(" ").append(getUnit()).toString());
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    protected void onClick() {
        View popupLayout = View.inflate(getDialogContext(), Layouts.valueDialog, null);
        final EditText input = (EditText) popupLayout.findViewById(Ids.editValue);
        // Integer sliders switch the field to a different input type; otherwise the type from the
        // layout stays. A negative minimum then adds one more input flag to whichever type is set.
        if (isInteger()) {
            input.setInputType(2);
        }
        if (getMinValue() < 0) {
            input.setInputType(input.getInputType() | 4096);
        }
        input.setText(isInteger() ? Integer.toString(Math.round(getCurrentValue())) : formatValue(getCurrentValue()));
        final NeedleGaugeView gaugeView = (NeedleGaugeView) popupLayout.findViewById(Ids.gaugeView);
        gaugeView.setRange(getMinValue(), getMaxValue(), getStep());
        gaugeView.setPosition(getCurrentValue());
        gaugeView.setOnClickListener(null);
        gaugeView.setClickable(false);
        final NeedleGaugeView.PositionChangeListener listener = new NeedleGaugeView.PositionChangeListener() {
            public void onPositionChanged(NeedleGaugeView view, float newPosition) {
                // Gauge moves are written with formatValue even for integer sliders, so a
                // fractional position shows its fraction.
                input.setText(formatValue(newPosition));
            }
        };
        gaugeView.setOnPositionChangeListener(listener);
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Detach the listener so the gauge does not write back into the text field
                gaugeView.setOnPositionChangeListener(null);
                try {
                    gaugeView.setPosition(Float.parseFloat(charSequence.toString()));
                } catch (Exception e) {
                    // Text that does not parse, including an empty field, puts the needle at the
                    // minimum.
                    gaugeView.setPosition((float) getMinValue());
                }
                gaugeView.setOnPositionChangeListener(listener);
            }
        });
        AlertDialog.Builder builder = createDialogBuilder(getTitle(), popupLayout);
        builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newVal = input.getText().toString();
                float value;
                try {
                    // Empty or unparsable text counts as 0 before clamping, so with a range of 10
                    // to 50, text "abc" stores 10.
                    value = TextUtils.isEmpty(newVal) ? 0.0f : Float.parseFloat(newVal);
                } catch (NumberFormatException e) {
                    value = 0.0f;
                }
                setCurrentValue(Math.min((float) getMaxValue(), Math.max((float) getMinValue(), value)));
                updateSummary();
            }
        });
        // The negative button only closes the dialog; the stored value is left unchanged.
        builder.setNegativeButton(17039360, null);
        builder.show();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        updateSummary();
        return super.onCreateView(parent);
    }

    private static String formatValue(float value) {
        // Whole values print without a decimal part: 3.0 gives "3", 2.5 gives "2.5".
        int intValue = (int) value;
        return ((float) intValue == value) ? Integer.toString(intValue) : Float.toString(value);
    }
}
