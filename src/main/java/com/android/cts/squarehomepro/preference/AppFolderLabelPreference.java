/*
 * A preference row that shows and edits the label of the folder held by the EditAppFolderActivity
 * that hosts it. A click opens a text-input dialog prefilled with the current label. The new text
 * arrives through onLabelChanged and goes to Folder.setLabel. The summary always shows the
 * Folder's display label.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.EditAppFolderActivity;
import com.android.cts.squarehomepro.Folder;
import com.android.cts.squarehomepro.R;

public class AppFolderLabelPreference extends Preference {
	public AppFolderLabelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private EditAppFolderActivity getEditActivity() {
        return (EditAppFolderActivity) getContext();
    }

    private void applyLabel(String label) {
        // The activity is marked modified only when setLabel reports a change, but the summary is
        // refreshed either way.
        if (getEditActivity().getFolder().setLabel(label))
            getEditActivity().setModified(true);
        refreshSummary();
    }

    private void refreshSummary() {
        setSummary(getEditActivity().getFolder().getDisplayLabel(getContext()));
    }

    public void onLabelChanged(String value) {
        applyLabel(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        refreshSummary();
    }

    @Override
    protected void onClick() {
        Folder f = getEditActivity().getFolder();
        // The hint text is the generic folder string; the AppFolderLabelListener receives the
        // dialog's result.
        CommonUtils.showTextInputDialog((EditAppFolderActivity) getContext(),
                                        null,
                                        getTitle(),
                                        f.getLabel(),
                                        getContext().getText(R.string.app_folder),
                                        null,
                                        new AppFolderLabelListener(this)
                                       );
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The summary is set before the superclass builds the view, so the new row shows it from
        // the start.
        refreshSummary();
        return super.onCreateView(parent);
    }
}
