/*
 * Checkbox preference whose enabled state follows its dependency in reverse. It uses the same
 * pro-only purchase gate, banner update on bind and trial-overlay wrapping as the other
 * preferences here.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;

public class InverseDependencyCheckBoxPreference extends CheckBoxPreference {
    public InverseDependencyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Runs after super.onBindView so it acts on the fully bound row view.
        CommonUtils.updateBannerVisibility(getContext(), getKey(), view);
    }

    @Override
    protected void onClick() {
        String key = getKey();
        // For a pro-only key without a purchase, the purchase dialog opens and the checkbox is not
        // toggled.
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            super.onClick();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), super.onCreateView(parent));
    }

    // enabled when the dependency is off, disabled when it is on
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, !disableDependent);
    }
}
