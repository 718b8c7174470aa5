package com.ss.iconpack;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Cache to store a list of available icon packs.
 */
class PackageListCache {
	/**
	 * Fired only for changes picked up by the package receivers, not when the first load finishes.
	 */
	public static interface PackageListListener {
		void onPackagesChanged();
	}

	/**
	 * total is the installed package count plus one, so progress stays below 100 percent until the
	 * final sort has run.
	 */
	private static int total, progress;
	private static IconPackLoader.IndexCallback listener;
	private static LinkedList<PackageInfo> packages = new LinkedList<PackageInfo>();
	private static boolean loaded = false;
	private static LinkedList<PackageListListener> listeners = new LinkedList<PackageListListener>();

	// This runnable is used to update progress bars and such.
	private static Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				// Integer percentage, rounded down. With 199 installed packages total is 200, so
				// after the 50th package this gives 50 * 100 / 200 = 25.
				int amount = progress * 100 / total;
				listener.onResult(amount);
			}
		}
	};

	/**
	 * Adds a package to the cache.
	 */
	private static void addPackage(Context con, String pack) {
		try {
			addInfo(con.getPackageManager().getPackageInfo(pack, 0));
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps at most one entry per package name. A later entry with the same name is dropped, so
	 * the existing PackageInfo is not refreshed.
	 */
	private static void addInfo(PackageInfo info) {
		// skip packages that are already in the cache
		for (PackageInfo i : packages) {
			if (i.packageName.equals(info.packageName)) {
				return;
			}
		}

		// Appended unsorted; every caller sorts afterwards.
		packages.add(info);
	}

	/**
	 * Adds all cached package infos to the given list.
	 *
	 * @param list package list
	 */
	static void copyInto(List<PackageInfo> list) {
		list.addAll(packages);
	}

	/**
	 * Whether the package list was loaded before.
	 *
	 * @return true if package list was loaded
	 */
	static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Registers a receiver which listens for changes made to installed
	 * applications.
	 */
	@SuppressLint("InlinedApi")
	private static void registerReceivers(Context con) {
		BroadcastReceiver rec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
						|| Intent.ACTION_PACKAGE_ADDED.equals(action)
						|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					// Package broadcasts carry a "package:" data URI, whose scheme-specific part
					// is the package name.
					String package_ = intent.getData().getSchemeSpecificPart();
					if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
						removePackage(package_);
					} else if (IconPackLoader.isIconPack(context, package_)) {
						// The old entry must go first, because addInfo ignores names already
						// present and would keep the stale PackageInfo.
						if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
							removePackage(package_);
						}
						addPackage(context, package_);
						sortPackages(context);
					} else {
						// the package was changed and the package that was
						// changed is not an icon pack
						return;
					}
					// Reached for removals and for icon pack adds or changes only; other packages
					// return above without notifying.
					notifyListeners();
				} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
					String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if (packages != null) {
						for (int i = 0; i < packages.length; i++) {
							if (IconPackLoader.isIconPack(context, packages[i]))
								addPackage(context, packages[i]);
						}
						sortPackages(context);
					}
					// Listeners are notified even when the broadcast has no package list.
					notifyListeners();
				} else {
					if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
						String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
						if (packages != null) {
							for (int i = 0; i < packages.length; i++) {
								removePackage(packages[i]);
							}
						}
					}
					notifyListeners();
				}

			}

		};

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// The package actions only match with the "package" data scheme. The external application
		// broadcasts carry no data, so they need the separate filter below.
		filter.addDataScheme("package");
		con.registerReceiver(rec, filter);

		IntentFilter avFilter = new IntentFilter();
		avFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		avFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		con.registerReceiver(rec, avFilter);
	}

	/**
	 * Adds a package list change listener
	 *
	 * @param listener listener to be added
	 */
	static void addListener(PackageListListener listener) {
		// Removing first means each listener is registered at most once, and a repeated add moves
		// it to the end.
		listeners.remove(listener);
		listeners.add(listener);
	}

	/**
	 * Removes a package from the cache.
	 */
	private static void removePackage(String pack) {
		for (PackageInfo i : packages) {
			if (i.packageName.equals(pack)) {
				// Removing inside the loop only works because the loop breaks right after.
				packages.remove(i);
				break;
			}
		}
	}

	private static void notifyListeners() {
		for (PackageListListener l : listeners) {
			l.onPackagesChanged();
		}
	}

	/**
	 * The app's own package always sorts first, then the rest by label using the default locale's
	 * Collator.
	 */
	private static void sortPackages(Context con) {
		final Collator coll = Collator.getInstance();
		final PackageManager pm = con.getPackageManager();
		final String packageName = con.getPackageName();

		Collections.sort(packages, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo arg0, PackageInfo arg1) {
				if (arg0.packageName.equals(packageName))
					return -1;

				if (arg1.packageName.equals(packageName))
					return 1;

				return coll.compare(
						arg0.applicationInfo.loadLabel(pm),
						arg1.applicationInfo.loadLabel(pm));
			}
		});
	}

	// Attempts to load the package list in the background and reports progress
	// using a IndexCallback and completion with a simple Runnable.
	static void load(final Context con, IconPackLoader.IndexCallback cb, final Runnable after) {
		// The Handler binds to the calling thread's Looper. Progress, the after runnable and
		// receiver registration all run on that thread.
		final Handler handler = new Handler();
		// Only the most recent callback gets progress, and it is replaced even when no load
		// starts.
		listener = cb;
		// This is only necessary for the first time
		if (!loaded) {
			// Set before the scan starts, so a second call during loading does not start another
			// scan. isLoaded() is already true while the list is still filling.
			loaded = true;
			// The worker thread and the receivers keep only the application context, never the
			// caller's.
			final Context appContext = con.getApplicationContext();
			new Thread() {
				public void run() {
					PackageManager pm = appContext.getPackageManager();
					List<PackageInfo> installedPacks = pm.getInstalledPackages(0);
					total = installedPacks.size() + 1;
					for (int i = 0; i < installedPacks.size(); i++) {
						PackageInfo info = installedPacks.get(i);
						if (IconPackLoader.isIconPack(appContext, info.packageName))
							addInfo(info);
						progress = i + 1;
						handler.post(progressRunnable);
					}
					sortPackages(appContext);
					progress = total;
					handler.post(progressRunnable);
					handler.post(after);
					// register receiver on main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Receivers are registered only after the first scan, so package
							// changes during the scan are not seen.
							registerReceivers(appContext.getApplicationContext());
						}
					});
					listener = null;
				}
			}.start();
		}
	}

	static void removeListener(PackageListListener listener) {
		listeners.remove(listener);
	}
}
