/*
 * Turns a list preference into a multi-select dialog that stores the chosen entry values as one
 * JSON array string. onClick reads the persisted array to pre-check rows in a list of checkbox
 * rows, then places that list in a padded frame and passes it to createDialogBuilder. On confirm,
 * the checked values are written back in entry order, and updateSummary shows the matching entry
 * labels joined by commas. The summary is also refreshed whenever the preference view is created
 * or bound.
 */
package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.view.Dimens;
import com.ss.view.Ids;
import com.ss.view.Layouts;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiChoicePreference extends ListPreference {
    /**
     * Summary from the preference definition, restored when nothing is selected.
     */
    private CharSequence defaultSummary;

    /**
     * Checkable row, so the list's checked state for a position is shown on and read back from the
     * row's checkbox.
     */
    private static class CheckItemLayout extends FrameLayout implements Checkable {
        private CheckBox checkBox;

        public CheckItemLayout(Context context) {
            super(context);
            inflate(context, Layouts.checkItem, this);
            View v = getChildAt(0);
            // Removes the row's side padding; the dialog frame supplies the horizontal padding
            // instead.
            v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
            this.checkBox = (CheckBox) findViewById(Ids.checkBox);
        }

        @Override
        public boolean isChecked() {
            return this.checkBox.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            this.checkBox.setChecked(checked);
        }

        @Override
        public void toggle() {
            this.checkBox.toggle();
        }
    }

    public MultiChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultSummary = getSummary();
    }

    protected AlertDialog.Builder createDialogBuilder(CharSequence title, View layout) {
        throw null;
    }

    protected Context getDialogContext() {
        return getContext();
    }

    protected void updateSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        try {
            // A missing value is read as "[]", an empty selection.
            JSONArray selectedValues = new JSONArray(getPersistedString("[]"));
            StringBuilder builder = new StringBuilder();
            boolean changed = false;
            // The default summary is used only when there are no entry values or the array is
            // empty. Stored values that match no entry add nothing, so a selection made only of
            // such values gives an empty summary, not the default.
            if (entryValues == null || selectedValues.length() <= 0) {
                changed = true;
            } else {
                for (int i = 0; i < selectedValues.length(); i++) {
                    String curValue = selectedValues.getString(i);
                    // A stored value is checked against every entry, so a value stored twice is
                    // listed twice.
                    for (int entryValueIndex = 0; entryValueIndex < entryValues.length; entryValueIndex++) {
                        if (TextUtils.equals(entryValues[entryValueIndex], curValue)) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            // Assumes entries and entryValues are parallel arrays of the same
                            // length.
                            builder.append(entries[entryValueIndex]);
                        }
                    }
                }
            }
            if (changed) {
                setSummary(this.defaultSummary);
            } else {
                setSummary(builder.toString());
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    @Override
    protected void onClick() {
        Context context = getDialogContext();
        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        final ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setScrollBarStyle(33554432);
        listView.setAdapter(new ArrayAdapter<CharSequence>(context, 0, entries) {
            // Recycled rows are reused as they are; only the title text is set again for the new
            // position.
            public View getView(final int position, View itemView, final ViewGroup parent) {
                if (itemView == null) {
                    CheckItemLayout itemLayout = new CheckItemLayout(getContext());
                    itemLayout.findViewById(Ids.icon).setVisibility(View.GONE);
                    itemView = itemLayout;
                }
                ((TextView) itemView.findViewById(Ids.title)).setText(entries[position]);
                return itemView;
            }
        });
        listView.setChoiceMode(2);
        try {
            JSONArray selectedValues = new JSONArray(getPersistedString("[]"));
            // Each entry is checked if any stored value equals it. Stored values with no matching
            // entry are dropped the next time the dialog is confirmed.
            for (int i = 0; i < entryValues.length; i++) {
                for (int selectedIndex = 0; selectedIndex < selectedValues.length(); selectedIndex++) {
                    if (TextUtils.equals(selectedValues.getString(selectedIndex), entryValues[i])) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }
        // Padding on the top and sides only, so the list reaches the bottom edge of the frame.
        int padding = context.getResources().getDimensionPixelSize(Dimens.dialogPadding);
        FrameLayout popupLayout = new FrameLayout(getContext());
        popupLayout.setPadding(padding, padding, padding, 0);
        popupLayout.addView(listView);
        AlertDialog.Builder builder = createDialogBuilder(getTitle(), popupLayout);
        builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A new array is built from the current check marks, so its order follows entries,
                // not the order in which rows were checked.
                JSONArray selectedValues = new JSONArray();
                for (int i = 0; i < entryValues.length; i++) {
                    if (listView.isItemChecked(i)) {
                        selectedValues.put(entryValues[i].toString());
                    }
                }
                persistString(selectedValues.toString());
                updateSummary();
            }
        });
        // Cancel writes nothing, so the persisted selection and summary stay as they were.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        updateSummary();
        return super.onCreateView(parent);
    }
}
