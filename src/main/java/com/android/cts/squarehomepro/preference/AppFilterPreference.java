/*
 * A dialog preference that stores a set of chosen app entries as one JSON array string. When the
 * dialog opens, the persisted JSON is parsed into selectedApps. The same list object is handed to
 * the multi-select view. On a positive close the list is written back as JSON. Keys marked
 * pro-only open a purchase prompt instead of the dialog until a purchase is recorded.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppFilterPreference extends DialogPreference {
    /**
     * This list instance is shared with the view from createMultiSelectView. It is cleared and
     * refilled in place rather than replaced, so the view keeps seeing the current contents.
     */
    private ArrayList<String> selectedApps = new ArrayList<String>();
	public AppFilterPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // DialogPreference calls onBindDialogView right after onCreateDialogView, so the list is
        // filled before the dialog is shown.
        selectedApps.clear();
        // With nothing stored the list stays empty; for example, a stored value of ["a","b"]
        // yields the list a, b.
        String value = getPersistedString(null);
        if (value != null) {
            // If the JSON is malformed, the entries read before the failure remain and the rest
            // are dropped without notice.
            try {
                JSONArray array = new JSONArray(value);
                for (int i=0; i<array.length(); ++i) {
                    value = array.getString(i);
                    selectedApps.add(value);
                }
            } catch (JSONException e) {
            }
        }
    }

    protected void onClick() {
        // The context is cast to Activity, so this preference must live in an activity-hosted
        // screen.
        if (AppSettings.isProOnlyKey(getKey()) && !AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            super.onClick();
        }
    }

    protected View onCreateDialogView() {
        return CommonUtils.createMultiSelectView(getContext(), getDialogTitle(), selectedApps, true, true);
    }

    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the stored value untouched, even if the list was changed while
        // it was open.
        if (positiveResult) {
            JSONArray array = new JSONArray();
            for (String item : selectedApps) {
                array.put(item);
            }
            persistString(array.toString());
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The title is cleared after the superclass has prepared the builder, so the dialog shows
        // no standard title bar.
        builder.setTitle(null);
    }
}
