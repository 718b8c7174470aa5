/*
 * A preference row that lets the user pick a storage folder through the system document-tree
 * picker. The picked tree URI is stored as a string, and read permission is kept across restarts.
 * The summary shows the folder's last path segment while the folder exists; otherwise it shows the
 * summary set at construction. onCreateView registers the row as a shared-preference listener. It
 * also gives the activity a destroy task built around this preference and the activity, and
 * detachListener is the unregistering counterpart. Changes to "dailyWallpaperPath" re-run
 * updateSummary.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.documentfile.provider.DocumentFile;

import app.result.ResultHost;

import com.android.cts.squarehomepro.MyPreferencesActivity;
import com.android.cts.squarehomepro.R;

public class FolderPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Captured in the constructor so updateSummary can fall back to the originally declared
     * summary after showing a path.
     */
    private CharSequence defaultSummary;
    public FolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultSummary = getSummary();
    }

    private Uri parseUri(String uri) {
        if (uri != null) {
            return Uri.parse(uri);
        }
        return null;
    }

	private void onFolderPicked(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result intent leaves the stored URI unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only the read and write grant bits are kept, as takePersistableUriPermission accepts
            // only those modes.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), flags);
            persistString(data.getData().toString());
        }
    }

    private void unregisterPreferenceListener(MyPreferencesActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onActivityResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        onFolderPicked(resultHost, requestCode, resultCode, data);
    }

    public void detachListener(MyPreferencesActivity activity) {
        unregisterPreferenceListener(activity);
    }

    protected void updateSummary() {
        // No stored value, an unparsable tree, or a folder that no longer exists all fall back to
        // defaultSummary.
        Uri uri = parseUri(getPersistedString(null));
        if (uri != null) {
            try {
                // Errors here, such as a lost permission grant, are swallowed so the fallback
                // summary is shown. For a tree URI ending in "tree/primary%3APictures", the
                // summary would read "primary:Pictures".
                DocumentFile entry = DocumentFile.fromTreeUri(getContext(), uri);
                if (entry.exists()) {
                    setSummary(uri.getLastPathSegment());
                    return;
                }
            }catch(Exception ex){}
        }
        setSummary(defaultSummary);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    @Override
    protected void onClick() {
        ResultHost resultHost = (ResultHost)(getContext());
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists from API 26; it opens the picker at the previously chosen
        // folder, or passes null if there is none.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, parseUri(getPersistedString(null)));
        }
        resultHost.startActivityWithCallback(intent, R.string.wallpaper_folder, new FolderResultListener(this));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        updateSummary();
        MyPreferencesActivity activity = (MyPreferencesActivity) getContext();
        // The host must be a MyPreferencesActivity. Registering the same listener again adds no
        // second entry, and the destroy task lets the activity unregister it later.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        activity.addDestroyTask(new FolderRunnable(this, activity));
        return super.onCreateView(parent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Newer Android versions send a null key when the preferences are cleared; that case is
        // ignored.
        if (key == null) return;
        if ("dailyWallpaperPath".equals(key)) {
            updateSummary();
        }
    }
}
