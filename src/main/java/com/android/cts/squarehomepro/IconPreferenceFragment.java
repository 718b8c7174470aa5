/*
 * Shows the icon style preferences from XML and listens to the default shared preferences from
 * onCreate until onDestroy. Icon-related changes only set a pending flag, and onStop turns that
 * flag into a single AppSettings2 icon refresh. Switching the icon pack also clears the stored
 * icon adjustments and updates the icon pack preference's summary.
 */
package com.android.cts.squarehomepro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.android.cts.squarehomepro.compat.SettingsCompat;
import com.ss.iconpack.AppPickerPreference;

public class IconPreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by icon changes and cleared in onStop, so several edits during one visit cause one
     * refresh.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set list divider
        View v = getView();
        if (v != null) {
            ListView l = v.findViewById(android.R.id.list);
            if (l != null) {
                l.setVerticalFadingEdgeEnabled(true);
                l.setDivider(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.l_kit_preference_divider));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_icon_style);

        SettingsCompat.prepareFragment(this);

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Returning here keeps the equals and startsWith calls below off a null key.
        if (key == null) return;
        if (key.equals("uniformIconSize")) {
            // Returns early, so unlike the other icon keys it skips the summary update below.
            pendingRefresh = true;
            return;
        } else if (key.equals("iconPack")) {
            pendingRefresh = true;
            // clear all existing icon adjustments when user switches Icon pack
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("iconScale");
            editor.remove("iconDx");
            editor.remove("iconDy");
            editor.remove("iconBg");
            editor.remove("iconFg");
            editor.remove("iconMask");
            editor.apply();
            prefs.registerOnSharedPreferenceChangeListener(this);
        } else if (key.startsWith("icon") || key.equals("adaptiveIcon")) {
            pendingRefresh = true;
        } else {
            return;
        }
        // Reached only for iconPack and other icon keys. The cast requires this preference to be
        // an AppPickerPreference.
        AppPickerPreference p = (AppPickerPreference) findPreference("iconPack");
        p.updateSummary();
    }

    @Override
    public void onStop() {
        if (pendingRefresh) {
            AppSettings2.getInstance(getActivity()).refreshIcons();
            pendingRefresh = false;
        }
        super.onStop();
    }
}
