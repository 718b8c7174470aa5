/*
 * Builds a settings screen of live controls for one device exposed by an add-on content provider.
 * onCreate requires the launching intent to carry a provider authority and a device id, reads the
 * device's display name through ContentResolver.call with "getDeviceInfo", then
 * addControllerPreferences asks the provider for the controller list and creates one preference
 * per entry according to its type code. None of these preferences use local storage: each read
 * goes through getControllerInfo and each write through setControllerValue. Both call the same
 * provider URI, which getProviderUri builds lazily from the intent.
 */
package com.android.cts.squarehomepro;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.display.IntPreference;
import app.result.PrefResultActivity;
import com.android.cts.squarehomepro.preference.MyListPreference;
import com.ss.colorpicker.ColorPreference;

public class AddOnControllerActivity extends PrefResultActivity{
    /**
     * Cached content URI of the add-on's provider; null until getProviderUri first builds it from
     * the intent extra.
     */
    private Uri providerUri;

    /**
     * Calls the provider's "getControllers" once and adds a preference for each controller whose
     * type code is 0 (switch), 1 (integer), 2 (color) or 3 (list). The id, name and type arrays
     * are read by the same index i, so the provider must return them with matching lengths and
     * order.
     */
    private void addControllerPreferences() {
        final ContentResolver cr = getActivity2().getContentResolver();

        final String deviceId = getIntent().getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_ID");
        final Bundle res1 = cr.call(getProviderUri(), "getControllers", deviceId, null);
        // With no reply, the screen keeps only what prefs_empty supplied.
        if (res1 == null) return;
        final String[] ids = res1.getStringArray("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_IDS");
        final String[] names = res1.getStringArray("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_NAMES");
        final int[] types = res1.getIntArray("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_TYPES");
        for(int i = 0; i < ids.length; i++) {
            final String id = ids[i];
            final int type = types[i];
            Preference pref;
            switch (type) {
                case 0: {
                    pref = new SwitchPreference(this) {
                        // Reads the provider's current value on every call instead of shared
                        // preferences; Boolean.parseBoolean gives true only for "true" in any
                        // case, so a missing value (null from the empty fallback bundle) shows as
                        // off.
                        @Override
                        protected boolean getPersistedBoolean(boolean defaultReturnValue) {
                            final Bundle res = getControllerInfo(deviceId, id);
                            final String val = res.getString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_CURRENT_VALUE");
                            return Boolean.parseBoolean(val);
                        }

                        @Override
                        protected void onBindView(View view) {
                            super.onBindView(view);
                            setChecked(getPersistedBoolean(false));
                        }

                        @Override
                        protected View onCreateView(ViewGroup parent) {
                            View v = super.onCreateView(parent);
                            setChecked(getPersistedBoolean(false));
                            return v;
                        }
                        
                        @Override
                        protected boolean persistBoolean(boolean value) {
                            boolean res = setControllerValue(deviceId, id, Boolean.toString(value));
                            if (!res) {
                                setChecked(getPersistedBoolean(false));
                                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                            return res;
                        }
                    };
                    break;
                }
                case 1: {
                    // Fetched once while building, for the unit and range; the current value is
                    // fetched again on every read.
                    Bundle res = getControllerInfo(deviceId, id);
                    final String unit = res.getString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_INTEGER_UNIT");
                    IntPreference ip = new IntPreference(this) {
                        @Override
                        protected AlertDialog.Builder createDialogBuilder(CharSequence title, View contentView) {
                            return new TitledDialogBuilder(getContext())
                                    .setTitle(title)
                                    .setView(contentView);
                        }

                        @Override
                        protected String getUnit() {
                            return unit;
                        }

                        @Override
                        protected int getPersistedInt(int defaultReturnValue) {
                            Bundle res = getControllerInfo(deviceId, id);
                            String val = res.getString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_CURRENT_VALUE");
                            return Integer.parseInt(val);
                        }

                        @Override
                        protected boolean persistInt(int value) {
                            boolean res = setControllerValue(deviceId, id, Integer.toString(value));
                            if (!res) {
                                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                            return res;
                        }
                    };
                    // Missing min or max keys read as 0 through Bundle.getInt on the info bundle.
                    ip.setRange(res.getInt("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_INTEGER_MIN"),
                                res.getInt("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_INTEGER_MAX"),
                                -1);
                    pref = ip;
                    break;
                }
                case 3: {
                    Bundle res = getControllerInfo(deviceId, id);
                    final String[] entries = res.getStringArray("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_LIST_ENTRIES");
                    final String[] entryValues = res.getStringArray("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_LIST_ENTRY_VALUES");
                    // Entries and entry values are fixed from the info fetched while building the
                    // screen; only the selected value is read live.
                    MyListPreference lp = new MyListPreference(this, null) {
                        @Override
                        public CharSequence[] getEntries() {
                            return entries;
                        }

                        @Override
                        public CharSequence[] getEntryValues() {
                            return entryValues;
                        }

                        @Override
                        protected String getPersistedString(String defaultReturnValue) {
                            Bundle res = getControllerInfo(deviceId, id);
                            String val = res.getString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_CURRENT_VALUE");
                            return val;
                        }

                        @Override
                        protected boolean persistString(String value) {
                            boolean res = setControllerValue(deviceId, id, value);
                            if (!res) {
                                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                            return res;
                        }
                    };
                    pref = lp;
                    break;
                }
                case 2: {
                    // Colors travel as signed decimal strings from Integer.toString, e.g. opaque
                    // white 0xFFFFFFFF is sent as "-1" and parsed back to the same int.
                    pref = new ColorPreference(this, null) {
                        @Override
                        protected int getPersistedInt(int defaultReturnValue) {
                            Bundle res = getControllerInfo(deviceId, id);
                            String val = res.getString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_CURRENT_VALUE");
                            return Integer.parseInt(val);
                        }

                        @Override
                        protected boolean persistInt(int value) {
                            boolean res = setControllerValue(deviceId, id, Integer.toString(value));
                            if (!res) {
                                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                            return res;
                        }
                    };
                    break;
                }
                default: {
                    pref = null;
                    break;
                }
            }

            // Unknown type codes leave pref null and add nothing; the title comes from names at
            // the same index.
            if(pref != null) {
                pref.setTitle(names[i]);
                this.getPreferenceScreen().addPreference(pref);
            }
        }
    }

    /**
     * Passes the device id as the call's arg and the controller id in the extras. A null reply
     * becomes an empty Bundle, so callers read missing keys as null or 0 instead of failing on the
     * bundle itself.
     */
    private Bundle getControllerInfo(String deviceId, String id) {
        final ContentResolver cr = getActivity2().getContentResolver();

        Bundle arg = new Bundle();
        arg.putString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_ID", id);
        Bundle res = cr.call(getProviderUri(), "getControllerInfo", deviceId, arg);
        return res != null ? res : new Bundle();
    }

    /**
     * Succeeds only when the provider returns a bundle whose result flag is true; a null reply or
     * a missing flag counts as failure.
     */
    private boolean setControllerValue(String deviceId, String id, String value) {
        final ContentResolver cr = getActivity2().getContentResolver();

        Bundle param = new Bundle();
        param.putString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_ID", id);
        param.putString("com.android.cts.squarehomepro.addon.EXTRA_CONTROLLER_CURRENT_VALUE", value);
        Bundle result = cr.call(getProviderUri(), "setControllerCurrentValue", deviceId, param);
        return result != null && result.getBoolean("com.android.cts.squarehomepro.addon.EXTRA_RESULT");
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Uri getProviderUri() {
        if(providerUri == null) {
            providerUri = Uri.parse("content://" + getIntent().getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_PROVIDER"));
        }
        return providerUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the theme is set before the activity builds any views.
        CommonUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);

        // Both extras are required; if either is missing, the screen closes without contacting the
        // provider.
        if (getIntent().getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_PROVIDER") == null
                || getIntent().getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_ID") == null) {
            finish();
            return;
        }

        final ContentResolver cr = getActivity2().getContentResolver();
        final String deviceId = getIntent().getStringExtra("com.android.cts.squarehomepro.addon.EXTRA_DEVICE_ID");
        final Bundle res2 = cr.call(getProviderUri(), "getDeviceInfo", deviceId, null);
        // The title is null when the provider gives no device info.
        final String displayName = res2 == null ? null : res2.getString("com.android.cts.squarehomepro.addon.EXTRA_DISPLAY_NAME");
        this.setTitle(displayName);
        // Supplies the preference screen that addControllerPreferences appends to, so it must be
        // loaded first.
        this.addPreferencesFromResource(R.xml.prefs_empty);

        addControllerPreferences();
    }
}
