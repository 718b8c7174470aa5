/*
 * Holds the launcher's in-memory model of launchable items and folders, and the user's changes to
 * them, which are kept as JSON files in per-purpose data folders. The constructor reads those
 * files, registers package callbacks and the key-status receiver, and queues the first icon-style
 * load and item load. refresh builds new item collections in a TaskQueue task's execute step, and
 * that task's run step swaps them in. items, itemMap and keysInFolders are replaced whole rather
 * than edited, so a reader iterating a reference it already took keeps a consistent snapshot. The
 * JSON fields are guarded by this object's monitor, and each edit writes its file first and
 * replaces the cached object only if the write succeeds. Changes reach the UI through listener
 * lists, and the delayed list is debounced on the main handler.
 */
package com.android.cts.squarehomepro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.ss.iconpack.IconPackLoader;
import com.ss.launcher.counter.BadgeCounter2;
import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.launcher.utils.LauncherActivityWrapper;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.squarehome.key.C;
import com.ss.squarehome.key.IKeyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.cache.LogStore;
import app.display.BitmapUtils;
import app.display.HangulUtils;
import app.display.TaskQueue;

/**
 * The app's data model, one per process (created by Application): the launcher items of every
 * user profile and the folders, with what the user set on them (labels, icons, hidden items, tags,
 * manual order), kept in the data folders of UiUtils.folderNames; search by query and initials;
 * the icon style; the usage log; the licence state.
 */
public class AppSettings2 {

    /**
     * Package whose key service is bound to learn the licence status; a change to this package
     * makes processPending ask the service again.
     */
    private static final String KEY_PACKAGE = "com.ss.squarehome.key";
    /**
     * Milliseconds notifyAppListChanged waits before running the delayed listeners; each new
     * change restarts the wait.
     */
    private static final long DEFERRED_DELAY = 1000;

    /**
     * Created once by getInstance under the class lock.
     */
    private static AppSettings2 instance;

    private final Context context;
    /**
     * Main-thread handler: package callbacks, the refresh debounce and the delayed listeners are
     * all posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the item load, the icon-style load and the call lookups as tasks, each with an execute
     * step followed by a run step.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    private final LogStore logStore;
    private final Store localStore, localCache;
    /**
     * Runnable that processPending reposts on every package change, so a burst of changes leads to
     * a single post after the last one.
     */
    private final RefreshTask refreshTask = new RefreshTask(this);
    /**
     * Runnable that notifyAppListChanged reposts after DEFERRED_DELAY.
     */
    private final OwnerRunTask2 deferredTask = new OwnerRunTask2(this);

    /**
     * The next three are published by swapping references: refresh's run, addFolder, removeFolder
     * and onFolderChanged build new collections and assign them, so the objects already read are
     * never changed.
     */
    private volatile ArrayList<AppInfo> items = new ArrayList<>();
    private volatile HashMap<String, AppInfo> itemMap = new HashMap<>();
    private volatile HashSet<String> keysInFolders = new HashSet<>();
    /**
     * Guarded by its own monitor, because processPending adds names while a running load copies
     * and later removes them.
     */
    private final HashSet<String> pendingPackages = new HashSet<>();
    /**
     * The most recently queued load; a task whose run finds this field pointing elsewhere throws
     * its result away.
     */
    private TaskQueue.Task loadTask;
    /**
     * loaded turns true when the first load is published; rebuildAll, set by onRestoreCompleted,
     * makes the next load create every item anew.
     */
    private volatile boolean loaded, rebuildAll;

    // file contents of the data folders, read by the load task
    private JSONObject labels, icons, hiddens, tagData;
    /**
     * The "order" arrays of the userSort and tags files; readDataFiles never leaves them null.
     */
    private JSONArray userSort, tags;

    /**
     * The notify methods iterate over copies of these lists, so a listener may remove itself while
     * it runs.
     */
    private final ArrayList<Runnable> appListListeners = new ArrayList<>();
    private final ArrayList<Runnable> delayedAppListListeners = new ArrayList<>();
    private final ArrayList<Runnable> iconListeners = new ArrayList<>();

    /**
     * Compared in onConfigurationChanged to detect a language change.
     */
    private Locale locale;
    /**
     * Holds an ICU ImmutableIndex typed as Object and cast in toInitialChar; built on first use
     * and dropped when the locale changes.
     */
    private Object initialIndex;
    /**
     * The icon style: refreshIcons assigns these together under this object's lock, and
     * loadDrawable passes them to IconPackLoader.
     */
    private int iconSize, densityDpi;
    private float iconScale = 1, iconDx, iconDy;
    private Drawable iconBack, iconUpon;
    private Bitmap iconMask;

    private final BadgeCounter2 counter;
    /**
     * Written by the key service connection and read by isKeyInstalled; volatile because the two
     * need not run on the same thread.
     */
    private volatile int keyStatus = C.UNSPECIFIED;
    /**
     * The raw "appsToShowNoti" string last parsed, and the keys parsed from it; the set is null
     * when nothing is hidden.
     */
    private String counterHiddenValue;
    private HashSet<String> counterShownKeys;

    /**
     * A JSON file of the model that backups neither copy nor clear: its content belongs to this
     * device. The local store keeps the items seen so far, the local cache the English titles.
     */
    public static final class Store {
        /**
         * The file's content is read on the first get and kept, so changes made to the returned
         * object persist in memory until save writes them out.
         */
        private final File file;
        private JSONObject data;

        Store(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        /**
         * readObject returns an empty object when the file is missing or unreadable, so get never
         * returns null.
         */
        synchronized JSONObject get() {
            if (data == null) data = readObject(file);
            return data;
        }

        /**
         * Writes the cached object, reading it first if get was never called, and returns the
         * result of writeJsonObject.
         */
        synchronized boolean save() {
            return CommonUtils.writeJsonObject(get(), file);
        }
    }

    private AppSettings2(Context context) {
        this.context = context;
        logStore = new LogStore(context, null);
        // The local store and the local cache sit in the userSort and tagData folders under names
        // other than "data", so they never collide with the data files there.
        localStore = new Store(new File(UiUtils.getSubDir(context, "userSort"), ".local"));
        localCache = new Store(new File(UiUtils.getSubDir(context, "tagData"), ".cache"));
        Configuration config = context.getResources().getConfiguration();
        locale = config.locale;
        densityDpi = config.densityDpi;
        // The icon_size dimension scaled by the "iconSize" percentage; for example 48 px at 125
        // gives 60 px, and integer division drops any fraction.
        iconSize = computeIconSize();
        // Filled now because tags and userSort are dereferenced without null checks (hasTag,
        // saveItems) and could be used before the first load finishes.
        readDataFiles();

        LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // The callback is given the main handler, so every event arrives on the main thread; each
        // one posts a StringRunnable carrying just the package name, and the user is dropped.
        la.registerCallback(new LauncherApps.Callback() {
            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                handler.post(new StringRunnable(AppSettings2.this, packageName));
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                handler.post(new StringRunnable(AppSettings2.this, packageName));
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                handler.post(new StringRunnable(AppSettings2.this, packageName));
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
                // Events covering several packages post one runnable per package.
                for (String p : packageNames) handler.post(new StringRunnable(AppSettings2.this, p));
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
                for (String p : packageNames) handler.post(new StringRunnable(AppSettings2.this, p));
            }
        }, handler);

        // Each status broadcast from the key app makes the model ask the key service for its
        // status again.
        BroadcastReceiver keyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                bindKeyService();
            }
        };
        // From API 33 a receiver for broadcasts sent by other apps must be registered as exported,
        // or the key app's broadcast would not reach it.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(keyReceiver, new IntentFilter(C.ACTION_STATUS_CHANGED), Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(keyReceiver, new IntentFilter(C.ACTION_STATUS_CHANGED));
        // First status query; until it answers, keyStatus stays UNSPECIFIED and isKeyInstalled is
        // false.
        bindKeyService();
        // Whenever the badge counter reports new counts, every item's count is applied again.
        counter = new BadgeCounter2(context, c -> updateCounters());
        // Both calls only queue tasks, and the icon-style task is queued before the first load.
        refreshIcons();
        refresh();
    }

    public static synchronized AppSettings2 getInstance(Context context) {
        // Holds the application context, so the singleton does not keep an activity alive.
        if (instance == null) instance = new AppSettings2(context.getApplicationContext());
        return instance;
    }

    // ---- licence state -------------------------------------------------------------------

    /**
     * The result PurchaseManager.refreshPurchaseState stored last.
     */
    public static boolean isPurchased(Context context) {
        return AppSettings.getBoolean(context, "PurchaseManager.savedResult", false);
    }

    public static boolean isUnlocked(Context context) {
        return getInstance(context).isPremium();
    }

    public boolean isPremium() {
        // Premium if either a stored purchase or an allowing key app is present.
        return isPurchased(context) || isKeyInstalled();
    }

    /**
     * True only while the key app answers C.ALLOW; it is asked at start, after each change of its
     * package and on its status broadcast.
     */
    public boolean isKeyInstalled() {
        return keyStatus == C.ALLOW;
    }

    /**
     * No trial is granted: there is no trial length, so no time is ever left.
     */
    public long getTrialRemainingTime() {
        return 0;
    }

    private void bindKeyService() {
        // Resets the status before asking, so the key counts as absent until a new answer arrives.
        keyStatus = C.UNSPECIFIED;
        // Addresses the key app's service by the interface name as action and the key package,
        // making the intent explicit.
        Intent intent = new Intent(IKeyService.class.getName()).setPackage(KEY_PACKAGE);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // Asks once and unbinds inside the same callback, so each query is a
                    // short-lived connection; any failure in the call reads as UNSPECIFIED.
                    keyStatus = IKeyService.Stub.asInterface(service).getStatus();
                } catch (Exception e) {
                    keyStatus = C.UNSPECIFIED;
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // When bindService returns false, the connection is still released with unbindService,
            // as the platform asks.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                context.unbindService(connection);
        } catch (Exception e) {
            // no key app, or not allowed to bind: not installed
        }
    }

    // ---- infrastructure ------------------------------------------------------------------

    public Handler getHandler() {
        return handler;
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public Locale getLocale() {
        return locale;
    }

    public UserHandle getCurrentUser() {
        return Process.myUserHandle();
    }

    public LogStore getLogStore() {
        return logStore;
    }

    public Store getLocalStore() {
        return localStore;
    }

    public Store getLocalCache() {
        return localCache;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getIconSize() {
        return iconSize;
    }

    private int computeIconSize() {
        // Computed from resources and settings on each call; refreshIcons calls it again so that a
        // changed setting applies.
        return context.getResources().getDimensionPixelSize(R.dimen.icon_size) * AppSettings.getInt(context, "iconSize", 100) / 100;
    }

    public void onConfigurationChanged(Configuration config) {
        // A new language clears cached labels, titles and the initial index, and reloads so that
        // sorting and initials follow the new locale.
        if (!config.locale.equals(locale)) {
            locale = config.locale;
            initialIndex = null;
            for (AppInfo item : items) {
                item.clearCachedLabel();
                item.clearCachedTitle();
            }
            refresh();
        }
        // A new density only rebuilds icons, because the pixel sizes depend on it.
        if (config.densityDpi != densityDpi) {
            densityDpi = config.densityDpi;
            refreshIcons();
        }
    }

    // ---- listeners -----------------------------------------------------------------------

    /**
     * The listener runs on the main thread after the item list or its order changes; with
     * delayed, once a second after the last change.
     */
    public void addOnAppListChangeListener(Runnable listener, boolean delayed) {
        // Removing first keeps a single registration and lets a listener move between the
        // immediate and delayed lists.
        removeOnAppListChangeListener(listener);
        (delayed ? delayedAppListListeners : appListListeners).add(listener);
    }

    public void removeOnAppListChangeListener(Runnable listener) {
        appListListeners.remove(listener);
        delayedAppListListeners.remove(listener);
    }

    /**
     * The listener runs on the main thread after icons, labels or counts of items change.
     */
    public void addOnIconChangeListener(Runnable listener) {
        if (!iconListeners.contains(listener)) iconListeners.add(listener);
    }

    public void removeOnIconChangeListener(Runnable listener) {
        iconListeners.remove(listener);
    }

    private void notifyAppListChanged() {
        // Immediate listeners run synchronously on the caller's thread, here and at every notify
        // call.
        for (Runnable r : new ArrayList<>(appListListeners)) r.run();
        // Debounce: three changes within a second run the immediate listeners three times, but the
        // delayed ones once, a second after the third change.
        handler.removeCallbacks(deferredTask);
        handler.postDelayed(deferredTask, DEFERRED_DELAY);
    }

    /**
     * Runs the listeners registered as delayed.
     */
    void runDeferredWork() {
        for (Runnable r : new ArrayList<>(delayedAppListListeners)) r.run();
    }

    private void notifyIconChanged() {
        for (Runnable r : new ArrayList<>(iconListeners)) r.run();
    }

    // ---- loading -------------------------------------------------------------------------

    /**
     * A package of the given name was added, changed or removed: its items are built anew by the
     * next load, which starts shortly after the last such change.
     */
    void processPending(String packageName) {
        // Names gather in a set, so repeated events for one package collapse to a single entry.
        synchronized (pendingPackages) {
            pendingPackages.add(packageName);
        }
        if (KEY_PACKAGE.equals(packageName)) bindKeyService();
        // Every event restarts the 500 ms wait, so an install that sends several events triggers
        // one reload.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 500);
    }

    /**
     * Reloads the items of all profiles and the folders on the task queue.
     */
    public void refresh() {
        // Drops an older load still in the queue; one that already started is caught by the
        // loadTask check in its run.
        if (loadTask != null) taskQueue.remove(loadTask);
        loadTask = new TaskQueue.Task() {
            private ArrayList<AppInfo> newItems;
            private HashMap<String, AppInfo> newMap;
            private HashSet<String> newKeysInFolders, pending;
            private boolean rebuilt;

            @Override
            public void execute() {
                // Locked on logStore, as every other use of it is.
                synchronized (logStore) {
                    logStore.load();
                }
                // Re-reads the data files so the load applies what is on disk now, for example
                // after a restore replaced them.
                readDataFiles();
                synchronized (pendingPackages) {
                    // Works from a snapshot; run later removes only these names, so packages
                    // reported during the load remain pending for the next one.
                    pending = new HashSet<>(pendingPackages);
                }
                // On a rebuild the old map is empty, so every item below is created anew rather
                // than reused.
                rebuilt = rebuildAll;
                HashMap<String, AppInfo> old = rebuilt ? new HashMap<String, AppInfo>() : itemMap;
                newItems = new ArrayList<>();
                newMap = new HashMap<>();

                HashSet<String> tvPackages = new HashSet<>();
                // Packages with a leanback launcher activity, collected to mark their items below.
                Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(tv, 0))
                    tvPackages.add(ri.activityInfo.packageName);

                LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                // Lists the launcher activities of every profile, so work-profile apps are
                // included.
                for (UserHandle user : um.getUserProfiles()) {
                    for (LauncherActivityInfo lai : la.getActivityList(null, user)) {
                        LaunchableItem li = new LauncherActivityWrapper(lai);
                        String pkg = lai.getComponentName().getPackageName();
                        AppInfo item = old.get(li.getKey());
                        // An existing item is reused, keeping its caches, unless it lacks launch
                        // info or its package is pending; otherwise a fresh item is built from the
                        // activity.
                        if (item == null || !item.hasAppInfo() || pending.contains(pkg))
                            item = new AppInfo(context, li);
                        item.addFlags(AppInfo.flagApp);
                        // Items whose package has a leanback activity get the folder flag and are
                        // flagged as well.
                        if (tvPackages.contains(pkg)) {
                            item.addFlags(AppInfo.flagFolder);
                            item.setFlagged(true);
                        }
                        addItem(item);
                    }
                }

                newKeysInFolders = new HashSet<>();
                // File names in the folders directory are the folder ids; list returns null when
                // the directory cannot be read, and then no folders are added.
                String[] folders = UiUtils.getSubDir(context, "folders").list();
                if (folders != null) for (String id : folders) {
                    AppInfo item = old.get(id);
                    // The old item is reused only if it is a folder item; otherwise a folder item
                    // is created for the id.
                    addItem(item != null && item.isShortcut() ? item : new AppInfo(context, id));
                    Folder folder = Folder.getFolder(context, id);
                    // Gathers every key held in any folder, for isInDrawer and applyFolderFilter.
                    for (int i = 0; i < folder.getAppCount(); i++) newKeysInFolders.add(folder.getAppAt(i));
                }

                // keys never seen before are new arrivals until first launched
                synchronized (localStore) {
                    JSONObject local = localStore.get();
                    JSONObject seen = local.optJSONObject("seen");
                    JSONObject newSeen = new JSONObject();
                    for (AppInfo item : newItems) {
                        String key = item.getPackageKey();
                        // With no "seen" record yet, as on the very first load, every key counts
                        // as known so existing apps are not marked new.
                        boolean known = seen == null || seen.has(key);
                        // Only known keys go into newSeen, so a new key stays new across loads
                        // until recordLaunch adds it, and keys of items that are gone drop out.
                        if (known) put(newSeen, key, true);
                        // Worked case: seen {A}, items A and B; A gets sort key Long.MAX_VALUE, B
                        // gets 0, and newSeen becomes {A}.
                        if (item.hasAppInfo()) item.setSortKey(known ? Long.MAX_VALUE : 0);
                        // Runs after readDataFiles above, so labels and icons come from the files
                        // just read.
                        applyUserData(item);
                    }
                    put(local, "seen", newSeen);
                    localStore.save();
                }
            }

            private void addItem(AppInfo item) {
                // Every item, reused or new, has its state reset before it is published.
                item.resetState();
                newItems.add(item);
                newMap.put(item.getPackageKey(), item);
            }

            @Override
            public void run() {
                // Only the newest load publishes; an older task that is still completing changes
                // nothing.
                if (loadTask == this) {
                    loadTask = null;
                    synchronized (pendingPackages) {
                        pendingPackages.removeAll(pending);
                    }
                    // Clears the flag only when this load started with it set; a flag set during a
                    // non-rebuilding load stays for the next one.
                    if (rebuilt) rebuildAll = false;
                    // Assigns the new references one after another, with no lock around them.
                    items = newItems;
                    itemMap = newMap;
                    keysInFolders = newKeysInFolders;
                    loaded = true;
                    // Counts are applied to the new items before the list listeners run.
                    updateCounters();
                    notifyAppListChanged();
                }
            }
        };
        taskQueue.add(loadTask);
    }

    /**
     * readObject returns empty objects for missing files, so the four object fields are never null
     * after this call.
     */
    private synchronized void readDataFiles() {
        labels = readObject(dataFile("labels"));
        icons = readObject(dataFile("icons"));
        hiddens = readObject(dataFile("hiddens"));
        tagData = readObject(dataFile("tagData"));
        // optJSONArray gives null when "order" is missing or is not an array; the empty arrays
        // below replace that null.
        userSort = readObject(dataFile("userSort")).optJSONArray("order");
        tags = readObject(dataFile("tags")).optJSONArray("order");
        if (userSort == null) userSort = new JSONArray();
        if (tags == null) tags = new JSONArray();
    }

    private synchronized void applyUserData(AppInfo item) {
        String key = item.getPackageKey();
        // optString with a null fallback returns null for an absent key, which clears any previous
        // custom value.
        item.setCustomLabel(labels.optString(key, null));
        item.setCustomIcon(icons.optString(key, null));
    }

    private File dataFile(String folder) {
        return new File(UiUtils.getSubDir(context, folder), "data");
    }

    /**
     * A missing or unreadable file yields an empty object.
     */
    private static JSONObject readObject(File file) {
        JSONObject o = CommonUtils.readJsonObject(file);
        return o != null ? o : new JSONObject();
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            // a null key: nothing to store
        }
    }

    /**
     * Builds the {"order": [...]} shape that readDataFiles reads back from the userSort and tags
     * files.
     */
    private static JSONObject wrap(JSONArray array) {
        JSONObject o = new JSONObject();
        put(o, "order", array);
        return o;
    }

    // ---- item lookups --------------------------------------------------------------------

    /**
     * The item stored under exactly this key, or null.
     */
    public AppInfo getItem(String key) {
        return key == null ? null : itemMap.get(key);
    }

    /**
     * The item of the key, else the item of the same component, else one of the same package,
     * each in the key's user; null if the package has none.
     */
    public AppInfo findItem(String key) {
        // Exact key first; a null key, or a key already in the map, ends the search here.
        AppInfo item = getItem(key);
        if (item != null || key == null) return item;
        // The key is parsed as a launch intent; without a component, nothing can be matched.
        Intent intent = LauncherCompat.getInstance().parseLaunchIntent(key);
        ComponentName cn = intent == null ? null : intent.getComponent();
        if (cn == null) return null;
        UserHandle user = LauncherCompat.getInstance().getUser(intent);
        // A key without a user refers to this process's user.
        if (user == null) user = getCurrentUser();
        AppInfo samePackage = null;
        // Returns the first item with the exact component; otherwise the first item, in list
        // order, that belongs to the same package in that user.
        for (AppInfo i : items) {
            LaunchableItem li = i.getAppInfo();
            if (li == null || !user.equals(li.getUser())) continue;
            if (cn.equals(li.getComponentName())) return i;
            if (samePackage == null && cn.getPackageName().equals(li.getComponentName().getPackageName())) samePackage = i;
        }
        return samePackage;
    }

    /**
     * A new item for the key that is not kept in the list, or null if the key resolves to nothing.
     */
    public AppInfo createItem(String key) {
        // The new item is not added to items or itemMap.
        LaunchableItem li = ComponentUtils.createItemFromKey(context, key);
        return li == null ? null : new AppInfo(context, li);
    }

    /**
     * A null user matches items of every profile; items without launch info, such as folders, are
     * skipped.
     */
    public void findItemsForPackage(String packageName, UserHandle user, List<AppInfo> out) {
        for (AppInfo item : items) {
            LaunchableItem li = item.getAppInfo();
            if (li != null && li.getComponentName().getPackageName().equals(packageName)
                    && (user == null || user.equals(li.getUser())))
                out.add(item);
        }
    }

    /**
     * Packages that publish an add-on provider: an exported provider whose authority is the
     * package name.
     */
    public List<String> getAddonPackages() {
        ArrayList<String> list = new ArrayList<>();
        // All content providers on the device are listed, then filtered below.
        List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(null, 0, 0);
        if (providers != null) for (ProviderInfo p : providers) {
            if (p.exported && p.authority != null && !p.packageName.equals(context.getPackageName())
                    && !list.contains(p.packageName)
                    && ("," + p.authority.replace(';', ',') + ",").contains("," + p.packageName + ","))
                list.add(p.packageName);
        }
        return list;
    }

    public boolean isInDrawer(AppInfo item) {
        // An item is in the drawer unless it is hidden or stands in any folder.
        return !isHidden(item.getPackageKey()) && !keysInFolders.contains(item.getPackageKey());
    }

    private synchronized boolean isHidden(String key) {
        return hiddens != null && hiddens.has(key);
    }

    /**
     * True for items left out of the "appsToShowNoti" list (a JSON array of item keys).
     */
    public synchronized boolean isCounterHidden(String key) {
        // Parses only when the stored string differs from the one last parsed.
        String value = AppSettings.getString(context, "appsToShowNoti", null);
        if (!TextUtils.equals(value, counterHiddenValue)) {
            counterHiddenValue = value;
            counterShownKeys = null;
            JSONArray a = null;
            try {
                // A null or unreadable value leaves counterShownKeys null, which hides no counter.
                a = value == null ? null : new JSONArray(value);
            } catch (JSONException e) {
                // unreadable: no counter hidden
            }
            if (a != null) {
                counterShownKeys = new HashSet<>();
                for (int i = 0; i < a.length(); i++) counterShownKeys.add(a.optString(i));
            }
        }
        // For example, '["a","b"]' hides the counter of "c" but not of "a"; an empty array "[]"
        // hides every counter.
        return counterShownKeys != null && !counterShownKeys.contains(key);
    }

    // ---- item lists ----------------------------------------------------------------------

    /**
     * All items, folders included, with the tag (null for all) and matching the query (null for
     * all; one character matches word initials).
     */
    public ArrayList<AppInfo> getApps(String query, String tag) {
        // Without a tag, a copy of all items is used, so removals below do not touch the model's
        // list.
        ArrayList<AppInfo> list = tag == null ? new ArrayList<>(items) : getItemsWithTag(tag);
        if (!TextUtils.isEmpty(query)) {
            // English titles are also searched unless "searchEnLabel" is off.
            boolean english = AppSettings.getBoolean(context, "searchEnLabel", true);
            JSONObject titles = localCache.get().optJSONObject("titles");
            // The titles object is created inside the cached store object, so new entries are kept
            // in memory and saved with it.
            if (titles == null) put(localCache.get(), "titles", titles = new JSONObject());
            boolean added = false;
            for (Iterator<AppInfo> it = list.iterator(); it.hasNext(); ) {
                AppInfo item = it.next();
                // The displayed label is tried first; the English title is consulted only when
                // that label does not match.
                if (matches(item.getDisplayLabel(context), query)) continue;
                if (english && item.hasAppInfo()) {
                    // English titles take a resource lookup per app, so they are kept per version
                    JSONObject t = titles.optJSONObject(item.getPackageKey());
                    // A cached title is reused while the app's last update time equals the stored
                    // "u"; after an update it is looked up again.
                    if (t == null || t.optLong("u") != item.getLastUpdateTime()) {
                        t = new JSONObject();
                        put(t, "t", item.getTitle(context).toString());
                        put(t, "u", item.getLastUpdateTime());
                        put(titles, item.getPackageKey(), t);
                        added = true;
                    }
                    if (matches(t.optString("t"), query)) continue;
                }
                it.remove();
            }
            // Writes the cache only when a title was added or refreshed.
            if (added) localCache.save();
        }
        return list;
    }

    private boolean matches(CharSequence name, String query) {
        // A one-character query matches word initials, so "g" finds "Google Play"; longer queries
        // match anywhere in the text, so "pla" finds it as well.
        return query.length() == 1 ? matchesInitial(name, query.charAt(0)) : matchesQuery(name, query);
    }

    public void removeHiddenItems(List<AppInfo> list) {
        for (Iterator<AppInfo> it = list.iterator(); it.hasNext(); )
            if (isHidden(it.next().getPackageKey())) it.remove();
    }

    /**
     * Removes the items that stand in a folder.
     */
    public void applyFolderFilter(List<AppInfo> list) {
        // Reads the volatile set once, so the whole loop filters against a single snapshot.
        HashSet<String> inFolders = keysInFolders;
        for (Iterator<AppInfo> it = list.iterator(); it.hasNext(); )
            if (inFolders.contains(it.next().getPackageKey())) it.remove();
    }

    /**
     * Removes the apps that launch on a TV only.
     */
    public void removeTvApps(List<AppInfo> list) {
        for (Iterator<AppInfo> it = list.iterator(); it.hasNext(); )
            if (it.next().isPureFolder()) it.remove();
    }

    /**
     * Removes the folders, leaving the apps.
     */
    public void prepareApps(List<AppInfo> list) {
        for (Iterator<AppInfo> it = list.iterator(); it.hasNext(); )
            if (it.next().isShortcut()) it.remove();
    }

    /**
     * Sorts the list in place by the "sortBy" setting: 0 new arrivals, items with counts, folders,
     * the most used ("smartPickNum" of them), then by name; 1 the manual order; 2 folders, then by
     * name.
     */
    public void saveItems(List<AppInfo> list) {
        // Ranks each item and then sorts by rank, with ties broken by display title in the
        // locale's collation; the rank map covers every list item, which the comparator relies on.
        final int sortBy = AppSettings.getInt(context, "sortBy", 0);
        final Collator collator = Collator.getInstance(locale);
        final HashMap<AppInfo, Integer> rank = new HashMap<>();
        if (sortBy == 0) {
            HashMap<String, Float> weights;
            synchronized (logStore) {
                // Usage weights per key from the launch log.
                weights = logStore.getWeights();
            }
            ArrayList<AppInfo> used = new ArrayList<>();
            for (AppInfo item : list) {
                Float w = weights.get(item.getPackageKey());
                // The weight is stored on the item itself, and the comparator for rank 3 reads it.
                item.weight = w == null ? 0 : w;
                if (item.weight > 0) used.add(item);
            }
            // Sorts the used items with TaskComparator, and the cut below keeps the first
            // smartPickNum of them.
            Collections.sort(used, TaskComparator.INSTANCE);
            int max = AppSettings.getInt(context, "smartPickNum", 11);
            // Worked case: smartPickNum 11 and 15 used items; the items at positions 11 to 14 get
            // weight 0 and fall from rank 3 to rank 4.
            for (int i = max; i < used.size(); i++) used.get(i).weight = 0;
            for (AppInfo item : list)
                rank.put(item, item.isRecentlyInstalled() ? 0 : item.getVisibleCount(context) > 0 ? 1
                        : item.isShortcut() ? 2 : item.weight > 0 ? 3 : 4);
        } else if (sortBy == 1) {
            HashMap<String, Integer> order = new HashMap<>();
            synchronized (this) {
                // Read under this object's lock, because moveItems can replace userSort.
                for (int i = 0; i < userSort.length(); i++) order.put(userSort.optString(i), i);
            }
            for (AppInfo item : list) {
                Integer pos = order.get(item.getPackageKey());
                // Keys missing from the manual order rank Integer.MAX_VALUE, so they follow every
                // placed item, sorted by title; with order [B, A], the list C, A, B becomes B, A,
                // C.
                rank.put(item, pos == null ? Integer.MAX_VALUE : pos);
            }
        } else {
            // Any other sortBy value: folders first, then apps, each group by title.
            for (AppInfo item : list) rank.put(item, item.isShortcut() ? 0 : 1);
        }
        Collections.sort(list, (a, b) -> {
            int c = Integer.compare(rank.get(a), rank.get(b));
            // Within rank 3, the most used comes first, and only equal weights fall back to the
            // title.
            if (c == 0 && sortBy == 0 && rank.get(a) == 3) c = compareApps(a, b);
            return c != 0 ? c : collator.compare(a.getDisplayTitle(context).toString(), b.getDisplayTitle(context).toString());
        });
    }

    /**
     * Most used first.
     */
    static int compareApps(AppInfo a, AppInfo b) {
        // The arguments are swapped, so larger weights sort first.
        return Float.compare(b.weight, a.weight);
    }

    /**
     * Stores the order of the list as the manual order.
     */
    public synchronized boolean moveItems(List<AppInfo> list) {
        JSONArray order = new JSONArray();
        // Null entries are skipped.
        for (AppInfo item : list) if (item != null) order.put(item.getPackageKey());
        // userSort changes only after the file is written, so a failed write leaves the manual
        // order as it was.
        if (!CommonUtils.writeJsonObject(wrap(order), dataFile("userSort"))) return false;
        userSort = order;
        return true;
    }

    // ---- item edits ----------------------------------------------------------------------

    /**
     * Sets the item's label; an empty one restores the app's own.
     */
    public boolean updateLabel(AppInfo item, String label) {
        // Empty text becomes null, which removes the custom label.
        if (TextUtils.isEmpty(label)) label = null;
        // A folder's label is kept in its Folder file rather than in the labels data, and
        // onFolderChanged sends the notifications.
        if (item.isShortcut()) {
            Folder folder = Folder.getFolder(context, item.getPackageKey());
            folder.setLabel(label);
            folder.save(context);
            onFolderChanged(item.getPackageKey());
            return true;
        }
        // A null label removes the key from the labels file.
        if (!editData("labels", item.getPackageKey(), label)) return false;
        item.setCustomLabel(label);
        notifyIconChanged();
        // List listeners run too, because a label changes the sort by title.
        notifyAppListChanged();
        return true;
    }

    /**
     * Sets the path of the item's icon; null restores the app's own.
     */
    public boolean updateIcon(AppInfo item, String path) {
        // As with labels, empty becomes null, and folders keep their icon in the Folder file.
        if (TextUtils.isEmpty(path)) path = null;
        if (item.isShortcut()) {
            Folder folder = Folder.getFolder(context, item.getPackageKey());
            folder.setIcon(path);
            folder.save(context);
            onFolderChanged(item.getPackageKey());
            return true;
        }
        if (!editData("icons", item.getPackageKey(), path)) return false;
        item.setCustomIcon(path);
        notifyIconChanged();
        return true;
    }

    public boolean setHidden(AppInfo item, boolean hidden) {
        // Hidden keys are stored as true; unhiding removes the key.
        if (!editData("hiddens", item.getPackageKey(), hidden ? Boolean.TRUE : null)) return false;
        item.resetState();
        notifyAppListChanged();
        return true;
    }

    /**
     * Puts the value under the key in the data file of the folder, or removes the key for null.
     */
    private synchronized boolean editData(String folder, String key, Object value) {
        // Reads the file again rather than reusing the cached object, edits it, and replaces the
        // cached field only after the write succeeds.
        JSONObject o = readObject(dataFile(folder));
        if (value == null) o.remove(key);
        else put(o, key, value);
        if (!CommonUtils.writeJsonObject(o, dataFile(folder))) return false;
        if (folder.equals("labels")) labels = o;
        else if (folder.equals("icons")) icons = o;
        else if (folder.equals("hiddens")) hiddens = o;
        return true;
    }

    /**
     * Tile settings of the item changed: its icon and label are built anew.
     */
    public void onItemChanged(AppInfo item) {
        item.clearCachedIcon();
        item.clearCachedLabel();
        notifyIconChanged();
    }

    // ---- folders -------------------------------------------------------------------------

    /**
     * The folder item of this file name, or null while the model does not know it.
     */
    public AppInfo findFolder(String fileName) {
        // Folder items are keyed by the folder's file name, and any non-folder item under that key
        // yields null.
        AppInfo item = getItem(fileName);
        return item != null && item.isShortcut() ? item : null;
    }

    public void addFolder(Folder folder) {
        // When the folder is already known, no item is added, but the notifications below still
        // run.
        if (findFolder(folder.getFileName()) == null) {
            // Copies the current list and map, adds the item to the copies and then swaps them in,
            // so readers holding the old ones are unaffected.
            ArrayList<AppInfo> list = new ArrayList<>(items);
            HashMap<String, AppInfo> map = new HashMap<>(itemMap);
            AppInfo item = new AppInfo(context, folder.getFileName());
            list.add(item);
            map.put(item.getPackageKey(), item);
            items = list;
            itemMap = map;
        }
        onFolderChanged(folder.getFileName());
    }

    public void removeFolder(String fileName) {
        // The folder file goes first, so the recount in onFolderChanged no longer finds it.
        Folder.deleteFolder(context, fileName);
        AppInfo item = findFolder(fileName);
        if (item != null) {
            ArrayList<AppInfo> list = new ArrayList<>(items);
            HashMap<String, AppInfo> map = new HashMap<>(itemMap);
            list.remove(item);
            map.remove(fileName);
            items = list;
            itemMap = map;
        }
        onFolderChanged(fileName);
    }

    /**
     * The folder's file changed: its item is drawn anew and the items in folders are counted
     * again.
     */
    public void onFolderChanged(String fileName) {
        // Rebuilds the set of keys held in folders from every folder item in items and resets
        // every item's state.
        HashSet<String> inFolders = new HashSet<>();
        for (AppInfo item : items) {
            if (item.isShortcut()) {
                Folder folder = Folder.getFolder(context, item.getPackageKey());
                for (int i = 0; i < folder.getAppCount(); i++) inFolders.add(folder.getAppAt(i));
            }
            item.resetState();
        }
        keysInFolders = inFolders;
        // Only the named folder's caches are cleared; a removed folder is no longer found, so for
        // it only the recount and notifications remain.
        AppInfo item = findFolder(fileName);
        if (item != null) {
            item.clearCachedIcon();
            item.clearCachedLabel();
            item.clearCachedBitmap();
        }
        notifyIconChanged();
        notifyAppListChanged();
    }

    // ---- tags ----------------------------------------------------------------------------

    /**
     * Adds the user's tags in their order; unless userTagsOnly, then the "add new tag" entry and
     * the built-in tags (app categories chosen in "builtInTags", hidden items), without "#".
     */
    public void loadTagNames(List<String> list, boolean userTagsOnly) {
        synchronized (this) {
            // User tags, in their saved order.
            for (int i = 0; i < tags.length(); i++) list.add(tags.optString(i));
        }
        if (!userTagsOnly) {
            list.add(context.getString(R.string.add_new_tag));
            // Category titles come from a HashMap, so their order is not fixed.
            list.addAll(getCategoryTags().keySet());
            list.add(context.getString(R.string.hidden_items));
        }
    }

    private HashMap<String, Integer> getCategoryTags() {
        HashMap<String, Integer> map = new HashMap<>();
        // App categories exist from API 26; below that the map stays empty.
        if (Build.VERSION.SDK_INT >= 26) {
            JSONArray a;
            try {
                // "builtInTags" is a JSON array of category ids as strings; unreadable text counts
                // as empty.
                a = new JSONArray(AppSettings.getString(context, "builtInTags", "[]"));
            } catch (JSONException e) {
                a = new JSONArray();
            }
            for (int i = 0; i < a.length(); i++) {
                try {
                    int id = Integer.parseInt(a.getString(i));
                    CharSequence title = ApplicationInfo.getCategoryTitle(context, id);
                    // A category with no title is left out; map keys are titles, which
                    // getItemsWithTag looks up after stripping "#".
                    if (title != null) map.put(title.toString(), id);
                } catch (Exception e) {
                    // not an app category
                }
            }
        }
        return map;
    }

    /**
     * The items of a user tag, or of a built-in one ("#" and its name).
     */
    public ArrayList<AppInfo> getItemsWithTag(String tag) {
        ArrayList<AppInfo> list = new ArrayList<>();
        // A null tag yields an empty list.
        if (tag == null) return list;
        if (tag.startsWith("#")) {
            String name = tag.substring(1);
            Integer category = getCategoryTags().get(name);
            // "#" plus the hidden-items string selects hidden items; any other "#" name selects by
            // app category, and an unknown name matches nothing.
            boolean hidden = name.equals(context.getString(R.string.hidden_items));
            for (AppInfo item : items)
                if (hidden ? isHidden(item.getPackageKey()) : category != null && item.getCategory() == category)
                    list.add(item);
        } else {
            JSONArray keys;
            synchronized (this) {
                // The tag's key array is read under the lock; keys with no current item are
                // skipped below.
                keys = tagData == null ? null : tagData.optJSONArray(tag);
            }
            if (keys != null) for (int i = 0; i < keys.length(); i++) {
                AppInfo item = getItem(keys.optString(i));
                if (item != null) list.add(item);
            }
        }
        return list;
    }

    /**
     * Gives the tag exactly these items; for the hidden-items tag, hides exactly these.
     */
    public boolean setItemsForTag(String tag, List<AppInfo> list) {
        JSONArray keys = new JSONArray();
        JSONObject keySet = new JSONObject();
        // A null list gives the tag no items, or for the hidden tag unhides everything.
        if (list != null) for (AppInfo item : list) {
            keys.put(item.getPackageKey());
            put(keySet, item.getPackageKey(), true);
        }
        synchronized (this) {
            // The hidden tag replaces the whole hiddens file with exactly these keys, each mapped
            // to true.
            if (tag.equals("#" + context.getString(R.string.hidden_items))) {
                if (!CommonUtils.writeJsonObject(keySet, dataFile("hiddens"))) return false;
                hiddens = keySet;
            } else if (!tag.startsWith("#") && hasTag(tag)) {
                JSONObject o = readObject(dataFile("tagData"));
                put(o, tag, keys);
                if (!CommonUtils.writeJsonObject(o, dataFile("tagData"))) return false;
                tagData = o;
            } else {
                return false;
            }
        }
        // Every item's state is reset, since its membership may have changed.
        for (AppInfo item : items) item.resetState();
        notifyAppListChanged();
        return true;
    }

    private synchronized boolean hasTag(String name) {
        for (int i = 0; i < tags.length(); i++) if (tags.optString(i).equals(name)) return true;
        return false;
    }

    public synchronized boolean addTag(String name) {
        // The name is trimmed first, so " Work " is stored as "Work"; empty names, names starting
        // with "#" and duplicates are refused.
        if (name == null || (name = name.trim()).length() == 0 || name.startsWith("#") || hasTag(name)) return false;
        // A new array is built, so tags changes only if saveTagOrder writes it.
        JSONArray a = new JSONArray();
        for (int i = 0; i < tags.length(); i++) a.put(tags.optString(i));
        a.put(name);
        return saveTagOrder(a);
    }

    public synchronized boolean removeTag(String name) {
        if (!hasTag(name)) return false;
        JSONArray a = new JSONArray();
        for (int i = 0; i < tags.length(); i++) if (!tags.optString(i).equals(name)) a.put(tags.optString(i));
        JSONObject o = readObject(dataFile("tagData"));
        o.remove(name);
        // The order is written first, then the tag data; tagData is replaced only when both writes
        // succeed.
        if (!saveTagOrder(a) || !CommonUtils.writeJsonObject(o, dataFile("tagData"))) return false;
        tagData = o;
        return true;
    }

    public synchronized boolean renameTag(String oldName, String newName) {
        // Renaming to the same name is allowed; a new name that another tag already uses is
        // refused.
        if (newName == null || (newName = newName.trim()).length() == 0 || newName.startsWith("#")
                || !hasTag(oldName) || (!newName.equals(oldName) && hasTag(newName))) return false;
        JSONArray a = new JSONArray();
        for (int i = 0; i < tags.length(); i++) a.put(tags.optString(i).equals(oldName) ? newName : tags.optString(i));
        JSONObject o = readObject(dataFile("tagData"));
        // The tag's keys move to the new name, and a tag with no keys gets none.
        JSONArray keys = o.optJSONArray(oldName);
        o.remove(oldName);
        if (keys != null) put(o, newName, keys);
        if (!saveTagOrder(a) || !CommonUtils.writeJsonObject(o, dataFile("tagData"))) return false;
        tagData = o;
        return true;
    }

    public synchronized boolean saveTagOrder(JSONArray order) {
        // tags is replaced only after the file is written.
        if (!CommonUtils.writeJsonObject(wrap(order), dataFile("tags"))) return false;
        tags = order;
        return true;
    }

    // ---- search --------------------------------------------------------------------------

    /**
     * The initials of the words of the drawer's items, in the collation order of the locale.
     */
    public ArrayList<String> getSearchInitials() {
        HashMap<String, Integer> initials = new HashMap<>();
        // Only items shown in the drawer contribute; the counts are gathered but only the keys are
        // returned.
        for (AppInfo item : items)
            if (isInDrawer(item)) addInitials(item.getDisplayLabel(context).toString(), initials);
        ArrayList<String> list = new ArrayList<>(initials.keySet());
        Collections.sort(list, Collator.getInstance(locale));
        return list;
    }

    /**
     * Counts the initial of each word of the name into the map.
     */
    public void addInitials(String name, Map<String, Integer> initials) {
        // "Google Play Store" adds G, P and S once each; in ja, ko or zh the letter comes from the
        // locale's index instead.
        for (int i = 0; i < name.length(); i++) {
            if (isWordStart(name, i)) {
                String s = Character.toString(Character.toUpperCase(initialOf(name.charAt(i))));
                Integer n = initials.get(s);
                initials.put(s, n == null ? 1 : n + 1);
            }
        }
    }

    private static boolean isWordStart(CharSequence name, int i) {
        // A word starts at a letter or digit that opens the name or follows something else, so
        // "iPhone" yields only "i" and "X-Ray" yields X and R.
        return Character.isLetterOrDigit(name.charAt(i)) && (i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1)));
    }

    /**
     * True when a word of the name starts with the initial.
     */
    public boolean matchesInitial(CharSequence name, char initial) {
        for (int i = 0; i < name.length(); i++)
            if (isWordStart(name, i) && isSameInitial(name.charAt(i), initial)) return true;
        return false;
    }

    public boolean isSameInitial(char ch, char initial) {
        // Both sides go through initialOf, so a Hangul syllable matches its initial consonant and
        // case is ignored.
        return Character.toUpperCase(initialOf(ch)) == Character.toUpperCase(initialOf(initial));
    }

    /**
     * True when the query stands in the name; a Hangul consonant of the query matches each
     * syllable starting with it.
     */
    public boolean matchesQuery(CharSequence name, String query) {
        String s = name.toString();
        // Tries each start offset at which the whole query still fits; HangulUtils decides each
        // comparison.
        for (int i = 0; i + query.length() <= s.length(); i++)
            if (HangulUtils.startsWithJamo(query, s.substring(i))) return true;
        return false;
    }

    private char initialOf(char ch) {
        // Hangul syllables map to their initial jamo in any locale.
        if (HangulUtils.isHangulSyllable(ch)) return HangulUtils.getInitialJamo(ch);
        return usesLocaleInitials() ? toInitialChar(ch) : ch;
    }

    /**
     * True for locales whose words are indexed by another letter than their first (Japanese
     * kana rows, Chinese pinyin, Korean consonants).
     */
    public boolean usesLocaleInitials() {
        String lang = locale.getLanguage();
        // Korean on any API level; Japanese and Chinese need API 24, where ICU's AlphabeticIndex
        // is available.
        return lang.equals("ko") || (Build.VERSION.SDK_INT >= 24 && (lang.equals("ja") || lang.equals("zh")));
    }

    /**
     * The index letter of the character in the locale's alphabetic index.
     */
    public char toInitialChar(char ch) {
        if (HangulUtils.isHangulSyllable(ch)) return HangulUtils.getInitialJamo(ch);
        // Below API 24 there is no index, and the character is used as it is.
        if (Build.VERSION.SDK_INT < 24) return ch;
        if (initialIndex == null)
            initialIndex = new android.icu.text.AlphabeticIndex<String>(locale).buildImmutableIndex();
        android.icu.text.AlphabeticIndex.ImmutableIndex<?> index = (android.icu.text.AlphabeticIndex.ImmutableIndex<?>) initialIndex;
        String label = index.getBucket(index.getBucketIndex(Character.toString(ch))).getLabel();
        // A bucket whose label does not start with a letter leaves the character as it is.
        return label.length() > 0 && Character.isLetter(label.charAt(0)) ? label.charAt(0) : ch;
    }

    // ---- counters ------------------------------------------------------------------------

    private void updateCounters() {
        // Applies the counter's current counts to every item, then redraws.
        for (AppInfo item : items) item.updateCounter(context, counter);
        notifyIconChanged();
    }

    /**
     * Reads the unread Gmail conversations again and applies the counts.
     */
    public void updateUnreadGmails() {
        // Asks the counter to reread the Gmail count, then applies all counts.
        counter.refreshGmailCount();
        updateCounters();
    }

    // ---- usage ---------------------------------------------------------------------------

    /**
     * Logs a launch of the item of the key; it is no longer a new arrival.
     */
    public void recordLaunch(String key) {
        synchronized (logStore) {
            // The launch joins the log that drives the usage weights in saveItems.
            logStore.append(key);
        }
        AppInfo item = getItem(key);
        // Sort key Long.MAX_VALUE marks the item as known, as a load does for keys already seen.
        if (item != null && item.hasAppInfo()) item.setSortKey(Long.MAX_VALUE);
        synchronized (localStore) {
            JSONObject seen = localStore.get().optJSONObject("seen");
            // The key is added to "seen" only when a load has already created the record; before
            // that, nothing is written.
            if (seen != null && !seen.has(key)) {
                put(seen, key, true);
                localStore.save();
            }
        }
        notifyIconChanged();
    }

    public void onContactUsed(String lookupKey) {
        // A null lookup key is ignored.
        if (lookupKey != null) synchronized (logStore) {
            logStore.append(lookupKey);
        }
    }

    /**
     * Logs a call to the number as a use of its contact.
     */
    public void recordCall(final String number) {
        taskQueue.add(new TaskQueue.Task() {
            private String lookupKey;

            @Override
            public void execute() {
                // Looks up the contact of the number in execute; run then logs it, and a null
                // result logs nothing.
                lookupKey = BadgeCounter2.getLookupKey(context, number);
            }

            @Override
            public void run() {
                onContactUsed(lookupKey);
            }
        });
    }

    // ---- icons ---------------------------------------------------------------------------

    /**
     * The item's own icon in the icon style (icon pack, scale, offsets, back, front and mask).
     */
    public Drawable getDefaultIcon(AppInfo item, boolean initIcon) {
        // Items without launch info, such as folders, pass no component, so no icon-pack icon is
        // looked up for them.
        ComponentName cn = item.hasAppInfo() ? item.getAppInfo().getComponentName() : null;
        return loadDrawable(new DrawableFactory(this, initIcon, item), cn, true);
    }

    Drawable loadDefaultIcon(boolean initIcon, AppInfo item, Context context) {
        return item.loadIcon(context, initIcon);
    }

    /**
     * The drawable of the provider in the icon style; the icon pack's own icon for the component
     * when it has one.
     */
    public Drawable loadDrawable(IconPackLoader.DrawableProvider provider, ComponentName key, boolean loadCalendar) {
        // Reads the style fields without taking the lock under which refreshIcons assigns them.
        return IconPackLoader.generateIcon(context, provider, iconScale, iconDx, iconDy, iconBack, iconUpon, iconMask, key, false, loadCalendar);
    }

    /**
     * The icon of an item of the package, else the package's icon in the icon style.
     */
    public Drawable getPackageIcon(String packageName, boolean initIcon) {
        ArrayList<AppInfo> list = new ArrayList<>();
        // Searches the current user only; when an item exists, its icon is used.
        findItemsForPackage(packageName, getCurrentUser(), list);
        if (list.size() > 0) return list.get(0).getIcon(context, initIcon);
        return loadDrawable(c -> {
            try {
                // An uninstalled package gives a null drawable to the icon generator.
                return c.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }, null, false);
    }

    /**
     * This app's icon in the icon style, as a sample of it.
     */
    public Drawable getDefaultDrawable() {
        return loadDrawable(c -> c.getApplicationInfo().loadIcon(c.getPackageManager()), null, false);
    }

    /**
     * Loads the icon pack and the icon style from the settings, then builds every icon anew.
     */
    public void refreshIcons() {
        taskQueue.add(new TaskQueue.Task() {
            @Override
            public void execute() {
                // The size is computed again, because the setting may have changed since the last
                // load.
                int size = computeIconSize();
                IconPackLoader.setIconSize(size);
                IconPackLoader.loadIconPack(context, AppSettings.getString(context, "iconPack", AppSettings.DEFAULT_ICON_PACK));
                Drawable back = loadStyleImage("iconBg", size), upon = loadStyleImage("iconFg", size), mask = loadStyleImage("iconMask", size);
                // All style fields are assigned under a single lock, so the new size, offsets and
                // images are set together.
                synchronized (AppSettings2.this) {
                    iconSize = size;
                    // The scale and offsets are stored as percentages; for example 90 becomes 0.9
                    // and 5 becomes 0.05.
                    iconScale = AppSettings.getFloat(context, "iconScale", 100f) / 100f;
                    iconDx = AppSettings.getFloat(context, "iconDx", 0f) / 100f;
                    iconDy = AppSettings.getFloat(context, "iconDy", 0f) / 100f;
                    iconBack = back;
                    iconUpon = upon;
                    // The mask is converted to a bitmap for IconPackLoader; a missing mask stays
                    // null.
                    iconMask = mask == null ? null : BitmapUtils.toBitmap(mask);
                }
            }

            @Override
            public void run() {
                // Clears every cached icon, so each is drawn again in the new style.
                for (AppInfo item : items) item.clearCachedIcon();
                notifyIconChanged();
                // The home's tiles keep icons of their own: they take the new ones.
                if (MainActivity.getInstance() != null) MainActivity.getInstance().refreshAll();
            }
        });
    }

    private Drawable loadStyleImage(String key, int size) {
        String path = AppSettings.getString(context, key, null);
        // No stored path means no image for that part of the style.
        return path == null ? null : BitmapLoader.loadDrawable(context, path, size, size, true);
    }

    public boolean resetIcons() {
        // An empty object is written; the cached map and the items are cleared only after that
        // succeeds.
        boolean result = CommonUtils.writeJsonObject(new JSONObject(), dataFile("icons"));
        if (result) {
            synchronized (this) {
                icons = new JSONObject();
            }
            for (AppInfo item : items) item.setCustomIcon(null);
            notifyIconChanged();
        }
        return result;
    }

    public boolean resetLabels() {
        boolean result = CommonUtils.writeJsonObject(new JSONObject(), dataFile("labels"));
        if (result) {
            synchronized (this) {
                labels = new JSONObject();
            }
            for (AppInfo item : items) item.setCustomLabel(null);
            notifyIconChanged();
            // List listeners run as well, because labels change the sort by title.
            notifyAppListChanged();
        }
        return result;
    }

    /**
     * Forgets the launches and the new arrivals that order the default sort.
     */
    public boolean resetDefaultOrder() {
        synchronized (logStore) {
            // If the log cannot be cleared, nothing else changes.
            if (!logStore.clear()) return false;
        }
        JSONObject seen = new JSONObject();
        // Every current item is marked seen and known, so none counts as a new arrival after the
        // reset.
        for (AppInfo item : items) {
            put(seen, item.getPackageKey(), true);
            if (item.hasAppInfo()) item.setSortKey(Long.MAX_VALUE);
        }
        synchronized (localStore) {
            put(localStore.get(), "seen", seen);
            localStore.save();
        }
        notifyAppListChanged();
        return true;
    }

    public boolean resetCustomOrder() {
        // Saves an empty manual order, so every item ranks Integer.MAX_VALUE and the list sorts by
        // title.
        boolean result = moveItems(new ArrayList<AppInfo>());
        notifyAppListChanged();
        return result;
    }

    // ---- backup and restore --------------------------------------------------------------

    /**
     * The data folders were emptied by a restore: the folders they no longer hold are dropped
     * from the folder cache.
     */
    public void onFilesCleared() {
        File dir = UiUtils.getSubDir(context, "folders");
        // Only the cache entries are dropped here; the folder items themselves remain until the
        // next load rebuilds the list.
        for (AppInfo item : items)
            if (item.isShortcut() && !new File(dir, item.getPackageKey()).exists())
                Folder.deleteFolder(context, item.getPackageKey());
    }

    /**
     * The restored files are read again and every item is built anew.
     */
    public void onRestoreCompleted() {
        // Set before refresh, so the queued load reads it when it executes and builds every item
        // anew.
        rebuildAll = true;
        refreshIcons();
        refresh();
    }
}
