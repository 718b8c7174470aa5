/*
 * Shows a list preference as a one-tap list of radio rows, with optional descriptions, when
 * usesCustomLayout is true; otherwise it defers to the standard ListPreference dialog. In the
 * custom case onCreateDialogView builds the list, checks the row for the persisted value, and on a
 * tap dismisses the dialog, stores the value and refreshes the summary. onPrepareDialogBuilder
 * skips the stock list for the custom case, and the constructor clears the title and positive
 * button, leaving the layout from createDialogLayout as the only content. updateSummary shows the
 * label of the stored value, falling back to a default value read from the XML attributes.
 */
package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ss.view.Dimens;
import com.ss.view.Ids;
import com.ss.view.Layouts;

public class SingleChoicePreference extends ListPreference {
    private CharSequence defaultSummary;
    /**
     * Raw text of the first attribute named defaultValue, in any namespace; null when none is
     * found.
     */
    private String defaultValue;

    public SingleChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readDefaultValue(attrs);
        defaultSummary = getSummary();
        // With the custom layout a tap commits at once, so the stock title and OK button are
        // removed.
        if (usesCustomLayout()) {
            setDialogTitle(null);
            setPositiveButtonText(null);
        }
    }

    private void readDefaultValue(AttributeSet attributeSet) {
        if (attributeSet != null) {
            for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
                if (attributeSet.getAttributeName(i).equals("defaultValue")) {
                    this.defaultValue = attributeSet.getAttributeValue(i);
                    return;
                }
            }
        }
    }

    protected boolean usesCustomLayout() {
        throw null;
    }

    protected CharSequence[] getEntryDescriptions() {
        throw null;
    }

    protected Context getDialogContext() {
        return getContext();
    }

    protected boolean isRadioVisible() {
        return true;
    }

    protected void updateSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        String currentValue = getPersistedString(this.defaultValue);
        boolean changed = false;
        // The default summary is used only when there are no entry values or no value is stored
        // and no defaultValue was found. A stored value matching no entry leaves the current
        // summary as it is.
        if (entryValues == null || currentValue == null) {
            changed = true;
        } else {
            int i = 0;
            while (true) {
                if (i >= entryValues.length) {
                    break;
                } else if (TextUtils.equals(entryValues[i], currentValue)) {
                    setSummary(entries[i]);
                    break;
                } else {
                    i++;
                }
            }
        }
        if (changed) {
            setSummary(this.defaultSummary);
        }
    }

    protected View createDialogLayout(CharSequence title, View layout) {
        throw null;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    @Override
    protected View onCreateDialogView() {
        if (usesCustomLayout()) {
            Context context = getDialogContext();
            final CharSequence[] entries = getEntries();
            final CharSequence[] descriptions = getEntryDescriptions();
            final CharSequence[] entryValues = getEntryValues();
            ListView listView = new ListView(context);
            listView.setId(16908298);
            listView.setDividerHeight(0);
            listView.setVerticalFadingEdgeEnabled(true);
            listView.setScrollBarStyle(33554432);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, 0, entries) {
                public View getView(final int position, View itemView, final ViewGroup parent) {
                    // Only new rows are built here; reused rows keep their radio visibility and
                    // just get new text.
                    if (itemView == null) {
                        RadioItemLayout itemLayout = new RadioItemLayout(getContext(), SingleChoicePreference.this.isRadioVisible());
                        itemLayout.findViewById(Ids.icon).setVisibility(View.GONE);
                        itemView = itemLayout;
                    }
                    TextView textView = (TextView)itemView.findViewById(Ids.title);
                    textView.setText(entries[position]);
                    // Visibility is set both ways because rows are reused, so a row that once had
                    // an empty description must be shown again for one with text.
                    if (descriptions != null) {
                        TextView descriptionView = (TextView)itemView.findViewById(Ids.summary);
                        if (TextUtils.isEmpty(descriptions[position])) {
                            descriptionView.setVisibility(View.GONE);
                        } else {
                            descriptionView.setVisibility(View.VISIBLE);
                            descriptionView.setText(descriptions[position]);
                        }
                    }
                    return itemView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap commits the choice right away; no confirm button is needed.
                    getDialog().dismiss();
                    String value = entryValues[position].toString();
                    setValue(value);
                    updateSummary();
                }
            });
            listView.setChoiceMode(1);
            int index = -1;
            // The check mark follows only the persisted value; the XML default is not checked when
            // nothing is stored.
            String value = getPersistedString(null);
            if (value != null) {
                for (int i = 0; i < entryValues.length; i++) {
                    if (TextUtils.equals(entryValues[i], value)) {
                        index = i;
                        break;
                    }
                }
            }
            // No row is checked when the stored value matches no entry.
            if (index >= 0) {
                listView.setItemChecked(index, true);
            }
            int padding = context.getResources().getDimensionPixelSize(Dimens.dialogPadding);
            FrameLayout popupLayout = new FrameLayout(getContext());
            popupLayout.setPadding(padding, padding, padding, 0);
            popupLayout.addView(listView);
            return createDialogLayout(getTitle(), popupLayout);
        } else {
            return super.onCreateDialogView();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        updateSummary();
        return super.onCreateView(parent);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Refreshes only on a positive result; a dismissed dialog changes nothing.
        if (positiveResult) {
            updateSummary();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // For the custom case the builder is left alone, so ListPreference adds no item list or
        // buttons of its own.
        if (!usesCustomLayout()) {
            super.onPrepareDialogBuilder(builder);
        }
    }

    /**
     * Checkable row whose checked state is kept in its radio button, so single-choice marks follow
     * the list.
     */
    private static class RadioItemLayout extends FrameLayout implements Checkable {
        private RadioButton radioButton;

        public RadioItemLayout(Context context, boolean isRadioVisible) {
            super(context);
            inflate(context, Layouts.radioItem, this);
            View v = getChildAt(0);
            v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
            this.radioButton = (RadioButton)findViewById(Ids.radioButton);
            // Hiding the radio still keeps the checked state it tracks.
            if (!isRadioVisible) {
                this.radioButton.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isChecked() {
            return this.radioButton.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            this.radioButton.setChecked(checked);
        }

        @Override
        public void toggle() {
            this.radioButton.toggle();
        }
    }
}
