/*
 * A list preference for choosing an icon pack: its dialog lists the icon-pack packages held by
 * PackageListCache, stores the chosen package name as its persisted string and shows that app's
 * icon and label in its row. A click loads the cache first when a PickerListener is set. Otherwise
 * the dialog opens at once and onBindDialogView loads the cache, with a toast showing progress.
 * Choosing a row persists the choice, dismisses the dialog and posts updateRunnable so that
 * updateSummary redraws the row.
 */
package com.ss.iconpack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AppPickerPreference extends DialogPreference {
	/**
	 * This can be used to provide the icon which should be displayed
	 * initially.
	 */
	public interface IconSupplier {
		Drawable getIcon();
	}

	/**
	 * onStart, onProgress and onFinish frame the first cache load started from onClick, and
	 * onProgress gets a percentage. With 200 installed packages the total is 201, so after 50
	 * packages it gets 50 * 100 / 201 = 24. While isActive returns true, clicks are ignored.
	 */
	public interface PickerListener {
		void onStart();

		void onProgress(int progress);

		void onFinish();

		boolean isActive();
	}

	private PackageManager packageManager;
	private ArrayAdapter<PackageInfo> adapter;
	private ImageView iconView;
	private CharSequence defaultSummary;
	private IconSupplier iconSupplier;
	private Toast toast;
	private PickerListener listener;
	private Context overrideContext;

	/**
	 * Created on the constructing thread, so posted summary updates run there.
	 */
	private Handler handler = new Handler();
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateSummary();
		}
	};

	private static class ViewHolder {
		ImageView icon;
		TextView label;
	}

	private boolean inverseBackground = false;
	/**
	 * Backs the adapter; refreshPackages refills this same list so notifyDataSetChanged shows the
	 * new content.
	 */
	private ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();

	public AppPickerPreference(Context context, AttributeSet attrs,
							   int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AppPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Copies the cached packs and drops the first entry whose name matches this app's own package.
	 */
	private void refreshPackages() {
		packages.clear();
		PackageListCache.copyInto(packages);

		// remove the own package from the list
		for (int i = 0; i < packages.size(); i++) {
			if (packages.get(i).packageName.equals(getContext().getPackageName())) {
				packages.remove(i);
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return overrideContext == null ? super.getContext() : overrideContext;
	}

	/**
	 * The summary from the layout is kept so updateSummary can restore it when no stored package
	 * resolves.
	 */
	protected void init() {
		setWidgetLayoutResource(LayoutIds.widgetLayout);
		packageManager = getContext().getPackageManager();
		defaultSummary = getSummary();
	}

	/**
	 * Set an icon supplier which can provide the icon to display instead of
	 * the selected package's icon.
	 *
	 * @param supplier Supplies the icon to display
	 */
	public void setIconSupplier(IconSupplier supplier) {
		iconSupplier = supplier;
	}

	/**
	 * With the default value "" getPackageInfo throws, so the catch path shows the supplier's icon
	 * or none, plus the default summary; iconView must already be set by onCreateView.
	 */
	public void updateSummary() {
		try {
			PackageInfo info = packageManager.getPackageInfo(getPersistedString(""), 0);
			if (iconSupplier != null) {
				iconView.setImageDrawable(iconSupplier.getIcon());
			} else {
				iconView.setImageDrawable(info.applicationInfo.loadIcon(packageManager));
			}
			setSummary(info.applicationInfo.loadLabel(packageManager));
		} catch (Exception ex) {
			if (iconSupplier != null) {
				iconView.setImageDrawable(iconSupplier.getIcon());
			} else {
				iconView.setImageDrawable(null);
			}
			setSummary(defaultSummary);
		}
	}

	@Override
	@SuppressLint("ShowToast")
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (PackageListCache.isLoaded()) {
			refreshPackages();
			adapter.notifyDataSetChanged();
		} else {
			toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
			IconPackLoader.IndexCallback callback = new IconPackLoader.IndexCallback() {
				@Override
				public void onResult(int result) {
					toast.setText(getContext().getString(StringIds.summaryFormat, result));
					toast.show();
				}
			};
			PackageListCache.load(getContext(), callback, new Runnable() {
				@Override
				public void run() {
					toast.cancel();
					toast = null;
					refreshPackages();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updateSummary();
	}

	@Override
	protected void onClick() {
		if (listener != null && listener.isActive()) {
			// make sure only one dialog is active
			return;
		}

		if (listener != null && !PackageListCache.isLoaded()) {
			if (listener != null) {
				listener.onStart();
			}
			PackageListCache.load(getContext(), new IconPackLoader.IndexCallback() {
				@Override
				public void onResult(int index) {
					listener.onProgress(index);
				}
			}, new Runnable() {
				@Override
				public void run() {
					listener.onFinish();
					showDialog(null);
				}
			});
		} else {
			showDialog(null);
		}
	}

	@Override
	protected View onCreateDialogView() {
		// Rebuilt for each dialog, with a header row at position 0 for the default icons and a
		// footer row linking to the market.
		ListView list = new ListView(getContext());
		int pad = getContext().getResources().getDimensionPixelSize(DimenIds.padding);
		list.setDividerHeight(0);
		list.setPadding(pad, pad, pad, pad);
		list.setVerticalFadingEdgeEnabled(true);

		// create header and footer
		View entry = View.inflate(getContext(), LayoutIds.pickerItem, null);
		((TextView) entry.findViewById(ViewIds.appLabel)).setText(StringIds.headerText);
		((ImageView) entry.findViewById(ViewIds.appIcon)).setImageResource(DrawableIds.headerIcon);
		list.addHeaderView(entry);
		entry = View.inflate(getContext(), LayoutIds.pickerItem, null);
		((TextView) entry.findViewById(ViewIds.appLabel)).setText(StringIds.footerText);
		((ImageView) entry.findViewById(ViewIds.appIcon)).setImageResource(DrawableIds.footerIcon);
		list.addFooterView(entry);

		// Rows reuse inflated views through ViewHolder tags; icons and labels are loaded on every
		// bind.
		adapter = new ArrayAdapter<PackageInfo>(getContext(), 0, packages) {
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				if (v == null) {
					v = View.inflate(getContext(), LayoutIds.pickerItem, null);
					ViewHolder holder = new ViewHolder();
					holder.icon = (ImageView) v.findViewById(ViewIds.appIcon);
					holder.label = (TextView) v.findViewById(ViewIds.appLabel);
					v.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) v.getTag();
				PackageInfo entry = getItem(pos);
				holder.icon.setImageDrawable(entry.applicationInfo.loadIcon(packageManager));
				holder.label.setText(entry.applicationInfo.loadLabel(packageManager));
				return v;
			}
		};

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Dialog dlg = getDialog();
				PackageInfo entry = (PackageInfo) parent.getItemAtPosition(pos);
				if (entry == null) {
					if (pos != 0) {
						try {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IconPackLoader.getMarketUrl())));
							if (dlg != null && dlg.isShowing())
								getDialog().dismiss();
							return;
						} catch (Exception ex) {
							Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						// default
						persistString("");
						if (dlg != null && dlg.isShowing())
							getDialog().dismiss();
					}
				} else {
					persistString(entry.packageName);
					if (dlg != null && dlg.isShowing())
						getDialog().dismiss();
				}
				// Posted so the summary refresh runs after the click handling and dialog
				// dismissal.
				handler.post(updateRunnable);
			}
		});
		return list;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		// The widget icon must be looked up here before updateSummary can draw into it.
		iconView = (ImageView) v.findViewById(ViewIds.widgetIcon);
		updateSummary();
		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setInverseBackgroundForced(inverseBackground);
		// Without a positive button, only a tap on a row makes a choice.
		builder.setPositiveButton(null, null);
	}
}
