/*
 * Single-choice list preference whose dialog has no builder title or OK button;
 * CommonUtils.createAlertDialogView wraps the list with the preference title instead. It also
 * applies the pro-only purchase gate, the banner update on bind and the trial overlay.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.display.SingleChoicePreference;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;

public class MyListPreference extends SingleChoicePreference {

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogTitle(null);
        setPositiveButtonText(null);
    }

    @Override
    protected boolean usesCustomLayout() {
        // Always true, so the dialog uses the view built by createDialogLayout.
        return true;
    }

    @Override
    protected View createDialogLayout(CharSequence title, View list) {
        // Uses getTitle() rather than the title argument, since the constructor cleared the dialog
        // title.
        return CommonUtils.createAlertDialogView(getContext(), getTitle(), list);
    }

    @Override
    protected CharSequence[] getEntryDescriptions() {
        // No descriptions are provided for the entries.
        return null;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        CommonUtils.updateBannerVisibility(getContext(), getKey(), view);
    }

    @Override
    protected void onClick() {
        String key = getKey();
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isPurchased(getContext())) {
            // The purchase dialog replaces the list dialog for unpurchased pro-only keys; the
            // context must be an Activity.
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            super.onClick();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), super.onCreateView(parent));
    }

}
