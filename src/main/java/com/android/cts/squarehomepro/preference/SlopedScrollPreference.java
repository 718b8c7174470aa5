/*
 * Checkbox preference whose click first checks the tile background effect. When the effect is "2",
 * the click only shows a notice that the option does not work with that style, and the checkbox is
 * left unchanged. For any other effect it toggles normally. The exception is a pro-only key with
 * no recorded purchase, where the purchase dialog opens instead.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public class SlopedScrollPreference extends MyCheckBoxPreference {
    public SlopedScrollPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        String style = AppSettings.getTileBgEffect(getContext());
        switch (style) {
            case "2": {
                // hollow style
                AlertDialog.Builder builder = new TitledDialogBuilder(getContext());
                builder.setTitle(R.string.notice).setMessage(R.string.not_working_for_hollow);
                // A null listener means OK only dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            } break;

            default: {
                // other styles
                if (AppSettings.isProOnlyKey(getKey()) && !AppSettings2.isPurchased(getContext())) {
                    CommonUtils.showPurchaseDialog((Activity)getContext());
                } else {
                    super.onClick();
                }
            } break;
        }
    }
}
