/*
 * Persists a typeface choice for the TypefacePreference base class. The font path goes in this
 * preference's own string value, and the style int goes in a companion key made by appending
 * ".style" to the preference key. If the key is flagged pro-only and no purchase is recorded, a
 * click opens the purchase dialog instead of the picker. Created views are wrapped with a trial
 * overlay, and bound views get their banner visibility updated for the key.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;

public class PersistentTypefacePreference extends TypefacePreference {

    public PersistentTypefacePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPreviewText() {
        return null;
    }

    @Override
    protected int getTypefaceSize() {
        return 0;
    }

    @Override
    protected String getTypefacePath() {
        return getPersistedString(null);
    }

    @Override
    protected int getTypefaceStyle() {
        // Falls back to Typeface.NORMAL when no style has been saved. For example, a preference
        // keyed "font" keeps its style under "font.style".
        return AppSettings.getInt(getContext(), getKey() + ".style", Typeface.NORMAL);
    }

    @Override
    protected void setTypeface(String path, int style) {
        // The path and the style are written together, so a later read of the path and the style
        // always describes the same choice.
        persistString(path);
        AppSettings.setInt(getContext(), getKey() + ".style", style);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        CommonUtils.updateBannerVisibility(getContext(), getKey(), view);
    }

    @Override
    protected void onClick() {
        if (AppSettings.isProOnlyKey(getKey()) && !AppSettings2.isPurchased(getContext())) {
            // The context is cast to Activity, so this branch requires the preference to be hosted
            // by an activity.
            CommonUtils.showPurchaseDialog((Activity)getContext());
        } else {
            super.onClick();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View superWrapper = super.onCreateView(parent);
        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), superWrapper);
    }
}
