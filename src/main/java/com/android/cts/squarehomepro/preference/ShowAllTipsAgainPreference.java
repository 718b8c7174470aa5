/*
 * Confirmation dialog that clears the never-show-tips flag and marks tips 0 through 7 as not
 * shown. Unlike the other reset dialogs, the message view uses the confirm string as its heading
 * and the preference title as its body text.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.ss.view.TipLayout;

/**
 * Preference that lets the user mark tips as unread.
 */
public class ShowAllTipsAgainPreference extends DialogPreference {

    public ShowAllTipsAgainPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(null);
    }

    @Override
    protected View onCreateDialogView() {
        return CommonUtils.createMessageView(getContext(),
                getContext().getString(R.string.confirm), getTitle());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The global flag is cleared as well; resetting the individual tips alone would leave
            // them hidden while it is set.
            TipLayout.setNeverShowTips(getContext(), false);
            // Only tip ids 0 to 7 are reset; a tip with an id of 8 or higher would keep its shown
            // state.
            for (int i = 0; i < 8; i++) {
                TipLayout.setTipShown(getContext(), i, false);
            }

            Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
        }
    }
}
