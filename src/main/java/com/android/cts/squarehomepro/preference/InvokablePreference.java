/*
 * Stores a chosen launch action as a JSON string and shows that action's label as the summary,
 * falling back to the summary the preference was built with. A click opens LaunchTargetHelper's
 * target menu with a clear option and an InvokableCallback. applyAction is the public path that
 * saves a result: it hands the previous JSON to LaunchTargetHelper.releaseJsonTarget, persists the
 * new JSON and refreshes the summary.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.result.ResultHost;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.LaunchTargetHelper;
import com.android.cts.squarehomepro.PanelItem;
import com.android.cts.squarehomepro.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InvokablePreference extends Preference {
    /**
     * Summary as it stood when constructed; it is restored whenever no usable action is stored.
     */
    private CharSequence defaultSummary;

    public InvokablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        defaultSummary = getSummary();
    }

    private void refreshSummary() {
        CharSequence summary;
        String json = getPersistedString(null);
        PanelItem item = null;
        try {
            // Empty or missing JSON, malformed JSON (the exception is swallowed) and a null
            // PanelItem all leave item null, so the default summary is shown.
            if (!TextUtils.isEmpty(json))
                item = PanelItem.fromJson(getContext(), new JSONObject(json));
        } catch (JSONException e) {
        }

        if (item != null)
            summary = item.getLabel(getContext());
        else
            summary = defaultSummary;
        setSummary(summary);
    }

    public void applyAction(String json) {
        saveAction(json);
    }

    private void saveAction(String json) {
        // The old value must be read before persistString overwrites it. When nothing is stored,
        // the key itself comes back as the default.
        String oldJson = getPersistedString(getKey());

        LaunchTargetHelper.releaseJsonTarget(getContext(), oldJson);

        persistString(json);

        refreshSummary();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        CommonUtils.updateBannerVisibility(getContext(), getKey(), view);

        refreshSummary();
    }

    @Override
    protected void onClick() {
        String key = getKey();
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            Resources res = getContext().getResources();
            // Requires the context to be a ResultHost.
            LaunchTargetHelper.showTargetMenuWithDefault(
                    (ResultHost) getContext(),
                    res.getString(R.string.select_action_summary),
                    getContext().getString(R.string.clear), new InvokableCallback(this)
            );
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        refreshSummary();

        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), super.onCreateView(parent));
    }
}
