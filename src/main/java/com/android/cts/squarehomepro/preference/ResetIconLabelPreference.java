/*
 * Confirmation dialog that resets both custom icons and custom labels through AppSettings2 when
 * the user accepts, then shows a success or failure toast. The dialog body is a message view built
 * from the preference's title and summary. The dialog's own title is cleared in the constructor,
 * so the title text appears only once.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;

/**
 * Preference that lets the user reset custom icons and labels
 */
public class ResetIconLabelPreference extends DialogPreference {
    public ResetIconLabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(null);
    }

    @Override
    protected View onCreateDialogView() {
        return CommonUtils.createMessageView(getContext(), getTitle(), getSummary());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            AppSettings2 as2 = AppSettings2.getInstance(getContext());
            // The single & evaluates both calls, so labels are still reset when the icon reset
            // fails. Success is reported only when both return true.
            if (as2.resetIcons() & as2.resetLabels()) {
                Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
