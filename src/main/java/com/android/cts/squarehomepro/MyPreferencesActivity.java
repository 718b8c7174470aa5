/*
 * Hosts the launcher's settings as a list of headers. Most headers open a SettingsFragment, which
 * inflates the preference xml whose id is stored in that header's arguments. During
 * super.onCreate, onBuildHeaders fills the list. onCreate then restyles each row by wrapping the
 * list adapter, opens the first content header in multi-pane mode, and may show a
 * PasswordDialogFragment that finishes the activity unless a password or fingerprint is accepted.
 * onSharedPreferenceChanged keeps dependent settings consistent. The started and savedDarkFlag
 * fields, kept by onStart and onStop, let a theme change rebuild the screen.
 */
package com.android.cts.squarehomepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.squarehomepro.compat.SettingsCompat;
import com.ss.launcher.utils.HomeUtils;
import com.ss.view.AnimateTextView;
import app.result.PrefResultActivity;
import app.result.ResultHost;

import java.util.List;

public class MyPreferencesActivity extends PrefResultActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created in onCreate and handed out through getPermissionHelper; onRequestPermissionsResult
	 * offers each result to it before the superclass.
	 */
	private PermissionHelper permissionHelper;
	/**
	 * Set to the behavior and UI header while onBuildHeaders runs inside super.onCreate, so it can
	 * only be read after that call returns.
	 */
	private PreferenceActivity.Header initialHeader;
    /**
     * Null until the first onStop; after that it holds the dark theme flag seen when the activity
     * was last stopped.
     */
    private Boolean savedDarkFlag;
	private AnimateTextView titleView;
	/**
	 * True only between onStart and onStop; a theme change recreates the activity while it is
	 * visible and finishes it otherwise.
	 */
	private boolean started;

	/**
	 * Modal lock over the settings: closing the dialog in any way except a matching password or a
	 * fingerprint success finishes the host activity.
	 */
	public static class PasswordDialogFragment extends DialogFragment {

		/**
		 * Read in onDismiss, so it must be set before the dialog closes; the cancel button and a
		 * back press leave it false.
		 */
		private boolean passwordOk = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			TitledDialogBuilder b = new TitledDialogBuilder(activity);

			View layout = View.inflate(activity, R.layout.dlg_password, null);
			final EditText edit = (EditText) layout.findViewById(R.id.editPassword);

			CheckBox checkShowPassword = (CheckBox) layout.findViewById(R.id.checkShowPassword);
			checkShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							edit.setInputType(b? InputType.TYPE_TEXT_VARIATION_PASSWORD: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
			);

			b.setTitle(R.string.password).setView(layout);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// the stored password is the string form of its hash code
					String pwd = Integer.toString(edit.getText().toString().hashCode());
					// When no password is stored, TextUtils.equals gets null and returns false, so
					// the check fails without throwing.
					String preference = AppSettings.getString(getActivity(), "password", null);
					if (TextUtils.equals(pwd, preference)) {
						// The AlertDialog closes itself after this listener returns, and onDismiss
						// then reads the flag set here.
						passwordOk = true;
					} else {
						passwordOk = false;
						Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_LONG).show();
					}
				}
			});

			b.setNegativeButton(android.R.string.cancel, null);

			AlertDialog dlg = b.create();

			// Authentication starts only once the dialog is showing; without hardware or enrolled
			// fingerprints the fingerprint hint is hidden and only the typed password can unlock.
			if (app.auth.fingerprint.service.core.FingerprintAuth.isHardwareAvailable() && app.auth.fingerprint.service.core.FingerprintAuth.hasRegisteredFingerprints()) {
				dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						app.auth.fingerprint.service.core.FingerprintAuth.authenticate(new app.auth.fingerprint.service.core.AuthListener() {
							@Override
							public void onFailure(app.auth.fingerprint.service.core.FailureReason fingerprintResult, boolean flag, CharSequence payload, int keyid, int userId) {
							}

							@Override
							public void onSuccess(int keyid) {
								// The flag is set before dismiss() so onDismiss sees the success
								// and keeps the activity open.
								passwordOk = true;
								dismiss();
							}
						});
					}
				});
			} else {
				layout.findViewById(R.id.layoutFingerPrint).setVisibility(View.GONE);
			}

			return dlg;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			// Runs on every dismissal path, so a scan started in onShow never outlives the dialog.
			app.auth.fingerprint.service.core.FingerprintAuth.cancelAuthentication();
			if (!passwordOk) {
				// The fragment may already be detached, in which case there is no activity to
				// finish.
				if (getActivity() != null)
					getActivity().finish();
			}
		}
	}

	/**
	 * One settings screen: the preference xml named by the "resId" argument. Headers that open
	 * other activities carry no arguments, and the multi-pane layout may show one of them first,
	 * so without arguments the screen stays empty.
	 */
	public static class SettingsFragment extends android.preference.PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			if (args != null && args.getInt("resId") != 0) {
				addPreferencesFromResource(args.getInt("resId"));
			}
			SettingsCompat.prepareFragment(this);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			View v = getView();
			// getView can be null, and the list is looked up by the framework id
			// android.R.id.list.
			ListView l = v == null ? null : (ListView) v.findViewById(android.R.id.list);
			if (l != null) {
				l.setVerticalFadingEdgeEnabled(true);
				// Uses the same divider drawable that onCreate gives the activity's own header
				// list in single-pane mode.
				l.setDivider(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.l_kit_preference_divider));
			}
		}
	}
	
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}
	

	/**
	 * Headers appear in the order they are added. The set-default-home, purchase, backup and
	 * wizard headers carry no resId and are intercepted by title in onHeaderClick. Icon style is
	 * the only header that uses IconPreferenceFragment.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		// The warning header appears only while this app is not the default home screen, so its
		// position in the list can shift by one.
		if (! HomeUtils.isDefaultHome(getApplicationContext())) {
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_warning;
			header.titleRes = R.string.set_default_home;
			header.fragment = SettingsFragment.class.getName();
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_crown;
			header.titleRes = R.string.purchase;
			header.fragment = SettingsFragment.class.getName();
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_options;
			header.titleRes = R.string.behavior_n_ui;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_behavior_n_ui);
			header.fragmentArguments = args;
			target.add(header);

			initialHeader = header;
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_notification;
			header.titleRes = R.string.live_tile;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_noti_on_tile);
			header.fragmentArguments = args;
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_tile_colors;
			header.titleRes = R.string.size_n_style;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_size_n_style);
			header.fragmentArguments = args;
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_icon_style;
			header.titleRes = R.string.icon_style;
			header.fragment = IconPreferenceFragment.class.getCanonicalName();
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_appdrawer;
			header.titleRes = R.string.app_drawer;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_appdrawer);
			header.fragmentArguments = args;
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_contacts;
			header.titleRes = R.string.contacts;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_contacts);
			header.fragmentArguments = args;
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_gestures;
			header.titleRes = R.string.key_and_gestures;
			header.fragment = SettingsFragment.class.getName();
			Bundle args = new Bundle();
			args.putInt("resId", R.xml.prefs_gestures);
			header.fragmentArguments = args;
			target.add(header);
		}

		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_backup;
			header.titleRes = R.string.backup_center;
			header.fragment = SettingsFragment.class.getName();
			target.add(header);
		}
		
		{
			Header header = new Header();
			header.iconRes = R.drawable.ic_pref_wizard;
			header.titleRes = R.string.quick_setup_wizard;
			header.fragment = SettingsFragment.class.getName();
			target.add(header);
		}

		// Called last so that it sees the complete list.
		SettingsCompat.prepareHeaders(target);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme or custom action bar is set up before super.onCreate, which builds the headers
		// and list views. titleView stays null in multi-pane mode.
		if (onIsMultiPane()) {
			CommonUtils.applyAppTheme(this);
		} else {
            View cab = CommonUtils.setupCustomActionBar(this, false);
			if (cab != null)
				titleView = (AnimateTextView) cab.findViewById(R.id.title);
		}

		super.onCreate(savedInstanceState);
		
		AppSettings.initDefaults(this);

		permissionHelper = new PermissionHelper(this);
		
		// Read after super.onCreate, once the superclass has chosen its layout.
		boolean isMultiPane = isMultiPane();

		applyListStyle(isMultiPane);
		
		if (isMultiPane) {
			// Stays null if onBuildHeaders did not run, in which case no header is opened
			// automatically.
			if (initialHeader != null) {
				switchToHeader(initialHeader);
			}

			// The preference listener is registered in multi-pane mode, or from API 26 on in
			// single-pane mode; onDestroy unregisters under the same condition, so the two must
			// change together.
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		} else {
			ListView list = getListView();
			list.setDivider(androidx.core.content.ContextCompat.getDrawable(getActivity2(), R.drawable.l_kit_preference_divider));
			list.setDividerHeight(0);
			list.setVerticalFadingEdgeEnabled(true);
			if (Build.VERSION.SDK_INT >= 26)
				PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}
		
		// The lock is shown only on a fresh start, because a dialog fragment that is already shown
		// is restored by the fragment manager on recreation. It is also skipped for headerless
		// launches, and it needs both a stored password and menuLock.
		if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_NO_HEADERS, false) == false
				&& AppSettings.getPrefs(this).contains("password")) {
			if (AppSettings.getBooleanPref(this, "menuLock", false)) {
				{
					PasswordDialogFragment dlg = new PasswordDialogFragment();
					dlg.show(getFragmentManager(), "MyPreferencesActivity.PasswordDlgFragment");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Mirrors the registration condition in onCreate.
		if (isMultiPane() || Build.VERSION.SDK_INT >= 26)
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Four titles launch other screens instead of a fragment. Backup and wizard finish this
	 * activity before starting theirs, so back does not return here. Any other header opens its
	 * fragment, and in single-pane mode the action bar title animates to the header's name.
	 */
	@Override
	public void onHeaderClick(Header header, int position) {
		if (header.titleRes == R.string.set_default_home) {
			// set default launcher
			HomeUtils.showSetHomeDialog(this, new TitledDialogBuilder(this));
		} else if (header.titleRes == R.string.purchase) {
			startActivity(new Intent(this, PurchaseActivity.class));
		} else if (header.titleRes == R.string.backup_center) {
			finish();
			startActivity(new Intent(this, BackupManagementActivity.class));
		} else if (header.titleRes == R.string.quick_setup_wizard) {
			finish();
			startActivity(new Intent(this, WizardActivity.class));
		} else {
			super.onHeaderClick(header, position);
			
			if (titleView != null) {
				titleView.setTextWithAnimation(getString(header.titleRes));
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (titleView != null) {
			// Restores the top-level title after leaving a fragment; titleView exists only in
			// single-pane mode.
			titleView.setTextWithAnimation(getString(R.string.home_options));
		}
	}

	@Override
	public boolean onIsMultiPane() {
		return CommonUtils.isCompactLayout(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result the helper consumes never reaches the superclass.
		if (permissionHelper.onRequestPermissionsResult(requestCode, permissions)) {
			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity rejects any fragment name not accepted here, so a new fragment class
        // used in a header must be added to this check.
        return (SettingsFragment.class.getName().equals(fragmentName)
				|| IconPreferenceFragment.class.getName().equals(fragmentName));
	}

	@Override
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Reports every request as unhandled.
		return false;
	}

	public void onFolderResult(ResultHost host, int requestCode, int resultCode, Intent data) {
		handleFolderResult(host, requestCode, resultCode, data);
	}

	/**
	 * On success the folder grant is made persistent, so it stays usable after restart. The folder
	 * URI is saved as dailyWallpaperPath and a DailyWallpaperSetter is queued. A cancelled pick or
	 * missing data changes nothing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleFolderResult(ResultHost host, int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// Keeps only the read and write grant bits; for example, if the returned flags hold
			// read plus unrelated bits, only the read bit is passed on.
			int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(uri, flags);

			AppSettings.setString(this, "dailyWallpaperPath", uri.toString());

			AppSettings2.getInstance(this).getTaskQueue().add(new DailyWallpaperSetter(this, uri));
		}
	}

	void pickWallpaperFolder() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityWithCallback(intent, R.string.wallpaper_folder, new PreferencesResultForwarder(this));
	}

	/**
	 * Replaces the header adapter with a wrapper that delegates every call to it and restyles each
	 * row in getView; if no adapter exists yet, nothing is changed.
	 */
	private void applyListStyle(boolean isMultiPane) {
		ListView list = getListView();
		if (isMultiPane) {
			// Multi-pane mode adds an 8 dp top padding and keeps the other three paddings.
			list.setPadding(list.getPaddingLeft(), (int) CommonUtils.dpToPx(this, 8), list.getPaddingRight(), list.getPaddingBottom());
		}

		final ListAdapter orig = list.getAdapter();
		if (orig != null) {
			list.setAdapter(new ListAdapter() {
				@Override
				public void registerDataSetObserver(DataSetObserver dataSetObserver) {
					orig.registerDataSetObserver(dataSetObserver);
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
					orig.unregisterDataSetObserver(dataSetObserver);
				}

				@Override
				public int getCount() {
					return orig.getCount();
				}

				@Override
				public Object getItem(int pos) {
					return orig.getItem(pos);
				}

				@Override
				public long getItemId(int pos) {
					return orig.getItemId(pos);
				}

				@Override
				public boolean hasStableIds() {
					return orig.hasStableIds();
				}

				@Override
				public View getView(int pos, View view, ViewGroup viewGroup) {
					view = orig.getView(pos, view, viewGroup);

					ViewGroup vg = (ViewGroup) view;

					Drawable newDraw = null;
					// Every item in this adapter is a PreferenceActivity header, which is why the
					// cast is made without a check.
					PreferenceActivity.Header header = (Header) orig.getItem(pos);
					if (header.titleRes == R.string.purchase) {
						int inset = (int) CommonUtils.dpToPx(getActivity2(), 17);
						newDraw = new InsetDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_buy_key), inset, 0, inset, 0);
					}

					// The background is reset on every call, null for all rows except purchase,
					// because a recycled row may still carry the purchase background.
					vg.setBackground(newDraw);

					TextView title = (TextView) view.findViewById(android.R.id.title);
					if (isMultiPane) {
						// Pins the title to its default color, which drops the other state colors
						// from its color list.
						title.setTextColor(title.getTextColors().getDefaultColor());
					} else {
						int inset = (int) CommonUtils.dpToPx(getApplicationContext(), 16);
						title.setPadding(inset, title.getPaddingTop(), inset, title.getPaddingBottom());
					}

					// Each row is at least 55 dp high.
					view.setMinimumHeight((int) CommonUtils.dpToPx(getApplicationContext(), 55));

					return view;
				}

				@Override
				public int getItemViewType(int i) {
					return orig.getItemViewType(i);
				}

				@Override
				public int getViewTypeCount() {
					return orig.getViewTypeCount();
				}

				@Override
				public boolean isEmpty() {
					return orig.isEmpty();
				}

				@Override
				public boolean areAllItemsEnabled() {
					return orig.areAllItemsEnabled();
				}

				@Override
				public boolean isEnabled(int i) {
					return orig.isEnabled(i);
				}
			});
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sf, String key) {
		// A null key carries no setting name, so it is ignored.
		if (key == null)
			return;

		if (key.equals("tileBgEffect")) {
			// Only effect "2" turns off slopedScroll; other non-zero effects leave it alone.
			if (! TextUtils.equals(AppSettings.getString(this, key, "0"), "0")) {
				if ("2".equals(AppSettings.getString(this, key, "0"))) {
					AppSettings.setBoolean(this, "slopedScroll", false);
				}
			}
		} else if (key.equals("wallpaper")) {
			// Mode 0 switches off the tile effect and wallpaper colors; mode 2 opens
			// SetWallpaperActivity when no wallpaper is found; any other value does nothing here.
			switch (AppSettings.getInt(this, "wallpaper", 1)) {
			case 0:
				AppSettings.setString(this, "tileBgEffect", "0");
				AppSettings.setBoolean(this, "colorsFromWp", false);
				break;

			case 2:
				if (WallpaperHelper.isWallpaperMissing(this)) {
					startActivity(new Intent(this, SetWallpaperActivity.class));
				}
				break;
			}
		} else if (key.equals("dailyWallpaper")) {
			if (AppSettings.getBoolean(this, key, false)) {
				// A missing path, a failing fromTreeUri call, or a URI that is not a directory all
				// lead to the dialog, which asks the user to choose a folder.
				String path = AppSettings.getString(this, "dailyWallpaperPath", null);
				Uri uri = path != null? Uri.parse(path): null;

				androidx.documentfile.provider.DocumentFile folder = null;
				if (uri != null) {
					try {
						folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, uri);
					} catch (Exception e) {
					}
				}

				if (folder != null && folder.isDirectory()) {
					AppSettings2.getInstance(this).getTaskQueue().add(new DailyWallpaperSetter(this, uri));
				} else {
					new TitledDialogBuilder(this).setTitle(R.string.daily_wallpaper)
							.setMessage(R.string.wallpaper_folder_summary).setPositiveButton(android.R.string.ok, new PreferencesDialogClickListener(this))
							.show();
				}
			} else {
				// Turning the option off resets the daily timer instead of queuing work.
				DailyWallpaperSetter.resetTimer(this);
			}
		} else if (key.equals("colorsFromWp")) {
			// Wallpaper colors need a wallpaper, so mode 0 is switched to 1 and a notice explains
			// the change.
			if (AppSettings.getBoolean(this, key, false)
					&& AppSettings.getInt(this, "wallpaper", 0) == 0) {
				AppSettings.setString(this, "wallpaper", Integer.toString(1));
				new TitledDialogBuilder(this).setTitle(R.string.notice)
						.setMessage(R.string.wallpaper_enabled).setPositiveButton(android.R.string.ok, null)
						.show();
			}
		} else if (key.equals("darkTheme") || key.equals("theme")) {
			// Recreating while stopped is avoided; finishing lets the next launch start with the
			// new theme.
			if (started)
				recreate();
			else
				finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		started = true;

		// Catches a dark theme change made while this activity was stopped, and restarts it with
		// the same intent.
		if (savedDarkFlag != null && savedDarkFlag != AppSettings.isDarkTheme(this)) {
			finish();
			startActivity(getIntent());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		started = false;
        savedDarkFlag = AppSettings.isDarkTheme(this);
	}
}
