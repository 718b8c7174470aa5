/*
 * A multi-choice preference over built-in app tags that supplies its own labels and values. It
 * uses platform category titles where the system provides them. The labels and values are built
 * once from resource arrays in the constructor, and getEntries and getEntryValues return them by
 * index.
 */
package com.android.cts.squarehomepro.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.display.MultiChoicePreference;

import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public class BuiltInTagPreference extends MultiChoicePreference {
    private String[] entryLabels;
    private String[] entryValueIds;

	public BuiltInTagPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        // From API 26, the first 8 labels are replaced with ApplicationInfo.getCategoryTitle for
        // the matching id. Those ids must parse as integers, and both arrays need at least 8
        // entries.
        if (Build.VERSION.SDK_INT >= 26) {
            entryLabels = context.getResources().getStringArray(R.array.basic_tags);
            entryValueIds = context.getResources().getStringArray(R.array.basic_tag_ids);
            for (int i=0; i<8; ++i) {
                entryLabels[i] = ApplicationInfo.getCategoryTitle(context, Integer.parseInt(entryValueIds[i])).toString();
            }
        } else {
            // Before API 26, the alternative arrays are used unchanged, with labels taken from
            // resources.
            entryLabels = context.getResources().getStringArray(R.array.basic_tags_old);
            entryValueIds = context.getResources().getStringArray(R.array.basic_tag_ids_old);
        }
	}

	@Override
	protected AlertDialog.Builder createDialogBuilder(CharSequence title, View dlogView) {
		// Uses the app's titled dialog builder, so the dialog shows the given title with the
		// multi-choice view as its content.
		return new TitledDialogBuilder(getContext()).setTitle(title).setView(dlogView);
	}

	@Override
	public CharSequence[] getEntries() {
		// The label and value at the same index belong together, so both arrays must have equal
		// length.
		return entryLabels;
	}

	@Override
	public CharSequence[] getEntryValues() {
		return entryValueIds;
	}
}
