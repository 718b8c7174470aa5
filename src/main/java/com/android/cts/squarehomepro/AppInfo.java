package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.display.BitmapUtils;
import app.display.CachedDrawable;
import androidx.core.content.ContextCompat;
import com.ss.launcher.counter.BadgeCounter2;
import com.ss.launcher.counter.NotiListener;
import com.ss.launcher.counter.NotificationsPanel;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.view.ListPopup;

import java.io.File;
import java.util.Locale;

/**
 * One launcher entry, either an app (appInfo set) or a folder (launchIntent set, appInfo null).
 * Equality goes by packageKey only, and most per-entry values are lazily cached and dropped by the
 * clear/reset methods.
 */
public class AppInfo {

    public static int defaultFlags;
    public static int flagApp = 1;
    public static int flagFolder = 2;

    private boolean systemApp;
    private String packageKey;
    private String customLabel, customIcon;
    private LaunchableItem appInfo;
    private Intent launchIntent;            // for shortcut
    private long sortKey;
    private int flags;
    private long firstInstallTime;
    private long lastUpdateTime;

    // for runtime
    private Drawable cachedIcon;
    private long iconCacheTime;
    private CharSequence cachedLabel, cachedTitle;
    private Bitmap cachedBitmap;
    private int unreadCount;
    private boolean notiIcon;
    private boolean flagged = false;
    private boolean useAppTitle;
    private StatusBarNotification notification;
    public float weight;

    private final static int stateUnset = -1;
    private final static int stateFalse = 0;
    private final static int stateTrue = 1;
    /**
     * Tri-state cache for isOnDrawer, so the drawer lookup runs once until resetState sets it back
     * to unset.
     */
    private int cachedState = stateUnset;

    // 1 means the theme color is not resolved yet
    private int themeColor = 1;

    public AppInfo() {
    }

    public AppInfo(Context context, LaunchableItem ai) {
        appInfo = ai;
        systemApp = (ai.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
        flags = defaultFlags;
        packageKey = ai.getKey();

        // If the package cannot be found, both times stay 0, so isRecentlyInstalled returns false
        // for this entry.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(ai.getApplicationInfo().packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Apps start with the largest sort key. isRecentlyInstalled also needs sortKey == 0, so an
        // app only counts as recent after setSortKey(0).
        sortKey = Long.MAX_VALUE;
        resolveThemeColor(context);
    }

    /**
     * Folder entry: flags stay 0 rather than defaultFlags, sortKey is 0, and there is no appInfo,
     * so the icon and label come from Folder.
     */
    public AppInfo(Context context, String pkg) { // folder
        packageKey = pkg;

        launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Folder.buildUri(pkg));

        File f;
        {
            f = new File(UiUtils.getSubDir(context, "folders"), pkg);
        }
        // A folder without a backing file gets the current time as both its install time and its
        // update time.
        lastUpdateTime = f.exists() ? f.lastModified() : System.currentTimeMillis();
        firstInstallTime = lastUpdateTime;

        sortKey = 0;
    }

    /**
     * English label for the title. This returns null when the label cannot be resolved, and
     * getTitle then shows "". English locales and folders reuse getLabel.
     */
    private CharSequence getEnglishLabel(Context context) {
        synchronized (this) {
            if (AppSettings2.getInstance(context).getLocale().getLanguage().equals("en") || launchIntent != null) return getLabel(context);

            PackageManager pm = context.getPackageManager();
            LaunchableItem ai = appInfo;
            if (ai != null) {
                ComponentName cn = ai.getComponentName();
                if (cn.getPackageName().equals(context.getPackageName())) {
                    if (cn.getClassName().equals(MyPreferencesActivity.class.getCanonicalName()))
                        return context.getString(R.string.home_options_en);
                    else
                        return context.getString(R.string.app_name_en);
                } else {
                    try {
                        Context enCtx = context.createPackageContext(cn.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
                        Resources res = createEnglishResources(enCtx);
                        ActivityInfo actInfo = pm.getActivityInfo(cn, 0);
                        int resId = actInfo.labelRes;
                        // Falls back to the application label when the activity has none. If both
                        // are 0, getString throws and the catch makes this return null.
                        if (resId == 0) resId = actInfo.applicationInfo.labelRes;
                        return res.getString(resId);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    public LaunchableItem getAppInfo() {
        return appInfo;
    }

    boolean isOnDrawer(Context context) {
        if (cachedState == stateUnset) {
            cachedState = AppSettings2.getInstance(context).isInDrawer(this)
                    ? stateTrue
                    : stateFalse;
        }
        return cachedState == stateTrue;
    }

    /**
     * True while the item is in the hidden-items tag, the tag the model keeps the hidden state in.
     */
    boolean isHidden(Context context) {
        return AppSettings2.getInstance(context).getItemsWithTag("#" + context.getString(R.string.hidden_items)).contains(this);
    }

    public void renameItem(MainActivity activity, final String customText) {
        applyLabel(activity, customText);
    }

    public void changeIcon(MainActivity activity, final String customText) {
        applyIcon(activity, customText);
    }

    private void applyLabel(MainActivity activity, String customText) {
        if (!AppSettings2.getInstance(activity).updateLabel(this, customText))
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
    }

    private void applyIcon(MainActivity activity, String customText) {
        if (!AppSettings2.getInstance(activity).updateIcon(this, customText)) {
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();

        }
    }

    public void onItemClick(MainActivity activity, AdapterView<?> parent, View view, int position, long id) {
        onMenuItemChosen(activity, parent, view, position, id);
    }

    private void onMenuItemChosen(MainActivity activity, AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of menu_application_options_entries and the icons array in
        // showOptionsMenu: 0 is icon, 1 is label.
        switch (position) {
            case 0: // Icon
                activity.showIconMenu(activity.getString(R.string.icon),
                        new MainActivityCallback(this, activity)
                );
                break;
            case 1: // Label
                CommonUtils.showTextInputDialog(activity, null, activity.getString(R.string.label), getCustomLabel(), getLabel(activity), null,
                        new ForwardingStringCallback(this, activity));
                break;
            default:
                break;
        }
    }

    public void showOptionsMenu(MainActivity activity) {
        // One icon per menu entry, in the same order as the entries and the switch in
        // onMenuItemChosen.
        Integer[] icons = {
                R.drawable.ic_icon, R.drawable.ic_text
        };

        Resources r = activity.getResources();
        ListPopup.showListWithChoice(
                activity, activity,
                null,
                r.getString(R.string.options),
                icons,
                r.getStringArray(R.array.menu_application_options_entries),
                null,
                1,
                0, r.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new ItemClickForwarder5(this, activity)
                , null);
    }

    /**
     * Order of sources: the custom icon, then the folder icon, then an animated icon (only when
     * initIcon), then the default icon. Static results are rasterized to iconSize square and
     * user-badged.
     */
    private Drawable createIcon(Context ctx, boolean initIcon) {
        final AppSettings2 adm = AppSettings2.getInstance(ctx);
        int iconSize = adm.getIconSize();
        Drawable icon = null;
        final String customIcon = this.customIcon;

        if (customIcon != null)
            icon = BitmapLoader.loadDrawable(ctx, customIcon, iconSize, iconSize, true);

        if (icon == null) {
            if (isShortcut()) {
                icon = loadIcon(ctx, true);
            } else {
                boolean animated = false;
                if (initIcon) {
                    icon = createAnimatedIcon(ctx);
                    animated = icon != null;
                }

                if (icon == null)
                    icon = adm.getDefaultIcon(this, initIcon);

                // Rasterize unless this is an init call with an animated or cached drawable.
                // Rasterizing those would freeze the animation, so without initIcon they always
                // become bitmaps.
                if (!initIcon || !(icon instanceof AnimationDrawable || icon instanceof CachedDrawable || animated)) {
                    Bitmap bm = BitmapLoader.scaleBitmap(BitmapUtils.toBitmap(icon), iconSize, iconSize, true);
                    if (AppSettings.getBoolean(ctx, "uniformIconSize", false))
                        bm = BitmapUtils.trimTransparentBorder(bm);

                    if (appInfo != null) {
                        BitmapDrawable d = new BitmapDrawable(ctx.getResources(), bm);
                        // If badging fails, the unbadged bitmap is kept.
                        try {
                            Drawable badge = ctx.getPackageManager().getUserBadgedIcon(d, appInfo.getUser());
                            bm = BitmapUtils.toBitmap(badge);
                        } catch (Exception e) {
                        }
                    }
                    icon = new SafeBitmapDrawable(ctx.getResources(), bm);
                } else {
                    if (icon instanceof CachedDrawable && AppSettings.getBoolean(ctx, "uniformIconSize", false))
                        ((CachedDrawable) icon).start(ctx);

                    if (appInfo != null) {
                        // badged icon
                        try {
                            icon = ctx.getPackageManager().getUserBadgedIcon(
                                    icon, appInfo.getUser());
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return icon;
    }

    /**
     * Depth-first search for the first ImageView bitmap at least minWidth by minHeight. Nested
     * groups are searched before later siblings.
     */
    private BitmapDrawable findBitmapDrawable(ViewGroup vg, int minWidth, int minHeight) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                BitmapDrawable d = findBitmapDrawable((ViewGroup) child, minWidth, minHeight);
                if (d != null)
                    return d;
            } else if (child instanceof ImageView) {
                Drawable d = ((ImageView) child).getDrawable();
                if (d instanceof BitmapDrawable && d.getIntrinsicWidth() >= minWidth && d.getIntrinsicHeight() >= minHeight)
                    return (BitmapDrawable) d;
            }
        }

        return null;
    }

    /**
     * Animated icons exist only on API 26+ for the listed packages, and only when their option is
     * enabled. Otherwise this returns null and createIcon falls back to the default icon.
     */
    private Drawable createAnimatedIcon(Context context) {
        pl.droidsonroids.gif.GifDrawable gif = null;

        if (Build.VERSION.SDK_INT >= 26 && appInfo != null) {
            ColorDrawable background = null;
            switch (appInfo.getComponentName().getPackageName()) {
                case "com.google.android.googlequicksearchbox":
                    if (AppSettings.getBooleanPref(context, "aniconGoogle", false)) {
                        if (appInfo.getComponentName().getClassName().endsWith(".SearchActivity")) {
                            gif = BitmapLoader.loadGif(context, "google.gif");
                        } else if (appInfo.getComponentName().getClassName().endsWith(".VoiceSearchActivity")) {
                            gif = BitmapLoader.loadGif(context, "voice.gif");
                        }

                        if (gif != null)
                            background = new ColorDrawable(Color.WHITE);
                    }
                    break;
                case "com.microsoft.cortana":
                    if (AppSettings.getBooleanPref(context, "aniconCortana", false)) {
                        gif = BitmapLoader.loadGif(context, "cortana.gif");

                        if (gif != null)
                            background = new ColorDrawable(0xFF004275);
                    }
                    break;
            }

            if (gif == null)
                return null;

            return AppSettings.createWrappedIcon(context, background, gif);
        }
        return null;
    }

    /**
     * Folder entries get the folder bitmap, other intents get the activity icon, and an entry with
     * neither gets null.
     */
    public Drawable loadIcon(Context context, boolean initIcon) {
        synchronized (this) {
            if (appInfo == null) {
                if (launchIntent != null) {
                    if (isShortcut()) {
                        return new BitmapDrawable(context.getApplicationContext().getResources(),
                                Folder.getFolder(context, packageKey).getIconBitmap(context));
                    }
                    return BitmapLoader.wrapIcon(context, BitmapLoader.getActivityIcon(context, launchIntent.getComponent()));
                }
                return null;
            }
            return BitmapLoader.wrapIcon(context, appInfo.loadIcon(context, BitmapLoader.getIconDensity(context), initIcon));
        }
    }

    /**
     * Returns null only when there is neither appInfo nor launchIntent. An intent whose activity
     * cannot be resolved yields the "unknown" string.
     */
    public CharSequence getLabel(Context context) {
        synchronized (this) {
            if (appInfo == null) {
                if (launchIntent != null) {
                    if (Folder.isFolderIntent(launchIntent))
                        return Folder.getFolder(context, packageKey).getDisplayLabel(context);

                    try {
                        if (launchIntent.getComponent() != null) {
                            PackageManager pm = context.getPackageManager();
                            ActivityInfo info = pm.getActivityInfo(launchIntent.getComponent(), 0);
                            return info.loadLabel(pm);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignore
                    }
                    return context.getString(R.string.unknown);
                }

                return null;
            }

            return appInfo.loadLabel2(context);
        }
    }

    /**
     * 1 is the "not resolved" sentinel, and it is also what entries without appInfo return. A
     * failure stores TRANSPARENT, which stops further retries. A resolved color that equals
     * exactly 1 is looked up again on every call.
     */
    @SuppressLint("ResourceType")
    public int resolveThemeColor(Context context) {
        if (!hasAppInfo()) return 1;

        if (themeColor == 1) {
            TypedArray a = null;
            try {
                PackageManager pm = context.getPackageManager();
                ComponentName cn = appInfo.getComponentName();
                String pkg = cn.getPackageName();
                Resources res = pm.getResourcesForApplication(pkg);
                Resources.Theme theme = res.newTheme();
                ActivityInfo ai = pm.getActivityInfo(cn, 0);
                theme.applyStyle(ai.theme, false);

                int[] attrs = {
                        res.getIdentifier("colorPrimary", "attr", pkg),
                        android.R.attr.colorPrimary,
                };

                a = theme.obtainStyledAttributes(attrs);
                // The app's own colorPrimary attribute wins, then the framework one, then 0.
                themeColor = a.getColor(0, a.getColor(1, 0));
            } catch (Exception e) {
                themeColor = Color.TRANSPARENT;
            } finally {
                // The typed array is recycled on both the success and the exception path.
                if (a != null) a.recycle();
            }
        }

        return themeColor;
    }

    public boolean hasAppInfo() {
        return appInfo != null;
    }

    public boolean hasBanner(Context context) {
        if (appInfo != null) {
            try {
                ComponentName cn = appInfo.getComponentName();
                ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                int resId = info.banner;
                // Falls back to the application banner when the activity has none. Values <= 0
                // mean there is no banner.
                if (resId <= 0) resId = info.applicationInfo.banner;
                if (resId > 0) return true;
            } catch (Exception e) {
                // ignore
            }
        }

        return false;
    }

    public boolean isNotiIconVisible() {
        return unreadCount > 0 && notiIcon;
    }

    public boolean hasFolderFlag() {
        return ((flags & flagFolder) == flagFolder);
    }

    boolean isFlagged() {
        return flagged;
    }

    public boolean isIconOlderThan(long time) {
        // iconCacheTime is 0 until an icon is built or cleared, so a fresh entry counts as older
        // than any positive time.
        return iconCacheTime <= time;
    }

    public boolean isPureFolder() {
        // Unlike hasFolderFlag, this is true only when the folder bit is the only flag set.
        return flags == flagFolder;
    }

    public boolean isRecentlyInstalled() {
        // 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours). This fits in an int before it is added
        // to the long.
        boolean recent = firstInstallTime + 12 * 60 * 60 * 1000 >= System.currentTimeMillis();

        if (recent) {
            // A recent install also needs sort key 0, a real app and a non-system package.
            return sortKey == 0 && hasAppInfo() && !systemApp;
        }

        return false;
    }

    public boolean matchesShortcut(String callerPackage, UserHandle who) {
        return appInfo != null && appInfo.isSamePackage(callerPackage, who);
    }

    public boolean isShortcut() {
        return Folder.isFolderIntent(launchIntent);
    }

    /**
     * True only when a current user is known and the entry's user differs from it. Entries without
     * user info count as the current user.
     */
    public boolean isOtherUser(Context context) {
        UserHandle uh = AppSettings2.getInstance(context).getCurrentUser();
        if (uh != null) {
            if (appInfo != null)
                return !uh.equals(appInfo.getUser());

            if (launchIntent != null) {
                UserHandle uh2 = (UserHandle) launchIntent.getParcelableExtra(Intent.EXTRA_USER);
                if (uh2 != null)
                    return !uh.equals(uh2);
            }
        }
        return false;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    /**
     * Builds the icon once. A null result is retried on the next call, and the cache time is
     * refreshed either way.
     */
    public void ensureIcon(Context context) {
        if (cachedIcon == null) {
            cachedIcon = createIcon(context, true);
            iconCacheTime = System.currentTimeMillis();
        }
    }

    public void clearCachedTitle() {
        cachedTitle = null;
    }

    void resetState() {
        this.cachedState = stateUnset;
    }

    public void clearCachedBitmap() {
        cachedBitmap = null;
    }

    /**
     * The icon cache is cleared only on an actual change. TextUtils.equals treats two nulls as
     * equal.
     */
    public void setCustomIcon(String customIcon) {
        if (!TextUtils.equals(this.customIcon, customIcon)) {
            this.customIcon = customIcon;
            clearCachedIcon();
        }
    }

    public void clearCachedIcon() {
        cachedIcon = null;
        // Bumping the time makes isIconOlderThan report that the icon has changed since any
        // earlier timestamp.
        iconCacheTime = System.currentTimeMillis();
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * The title can fall back to the label, so both caches are dropped.
     */
    public void setCustomLabel(String customText) {
        if (!TextUtils.equals(this.customLabel, customText)) {
            customLabel = customText;
            clearCachedLabel();
            clearCachedTitle();
        }
    }

    public void clearCachedLabel() {
        this.cachedLabel = null;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof AppInfo && TextUtils.equals(getPackageKey(), ((AppInfo) o).getPackageKey());
    }

    @Override
    public int hashCode() {
        String key = getPackageKey();
        return key == null ? 0 : key.hashCode();
    }

    public void setSortKey(long sortKey) {
        this.sortKey = sortKey;
    }

    public void setUseAppTitle(boolean useAppTitle) {
        this.useAppTitle = useAppTitle;
    }

    /**
     * Priority: the Gmail conversation count, then the app's badge count, then the notification
     * count. Folders take their folder's badge count.
     */
    void updateCounter(Context context, BadgeCounter2 counter) {
        int count = 0;
        boolean visibleNoti = false;

        if (hasAppInfo()) {
            if (counter.getCount() > 0 && AppSettings.getBoolean(context, "unreadGmails", true) && counter.isGmailConversationActivity(getPackageKey())) {
                count = counter.getCount();
            } else {
                count = counter.getBadgeCount(appInfo.getComponentName());

                // Notification counts are used when there is no badge count or when third-party
                // counters are turned off.
                if (count == 0 || !AppSettings.getBoolean(context, "thirdPartyCounter", true)) {
                    count = counter.getNotificationCount(appInfo.getComponentName(), appInfo.getUser());
                    visibleNoti = AppSettings.getBoolean(context, "useNotiIcon", true);
                    // With the notification icon shown, the count is capped at 1. For example, 5
                    // notifications show as 1.
                    if (count > 1 && visibleNoti)
                        count = 1;
                }
            }
        } else if (isShortcut()) {
            count = Folder.getFolder(context, packageKey).getBadgeCount(context);
        }

        unreadCount = count;
        notiIcon = visibleNoti;
        // Dropped so that getNotification looks up the notification that matches the new count.
        notification = null;
    }

    public String getCustomIcon() {
        return customIcon;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Drawable getBannerDrawable(Context context) {
        if (appInfo != null) {
            try {
                ComponentName cn = appInfo.getComponentName();
                ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                int resId = info.banner;
                if (resId <= 0) resId = info.applicationInfo.banner;
                if (resId > 0)
                    return context.getPackageManager().getDrawable(cn.getPackageName(), resId, info.applicationInfo);
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }

    @SuppressLint("InlinedApi")
    int getCategory() {
        // The category field is only read on API 26+. Otherwise this returns -1.
        if (appInfo != null && Build.VERSION.SDK_INT >= 26)
            return appInfo.getApplicationInfo().category;

        return -1;
    }

    public int getVisibleCount(Context context) {
        // Hidden counters report 0 even when there are unread items.
        return unreadCount > 0 && !AppSettings2.getInstance(context).isCounterHidden(getPackageKey())
                ? unreadCount
                : 0;
    }

    public CharSequence getDisplayLabel(Context context) {
        // A custom label is returned directly and is never cached. "?" is shown when no label
        // resolves.
        if (customLabel != null) return customLabel;

        if (cachedLabel == null)
            cachedLabel = getLabel(context);

        return cachedLabel == null ? "?" : cachedLabel;
    }

    public CharSequence getDisplayTitle(Context context) {
        return useAppTitle ? getTitle(context) : getDisplayLabel(context);
    }

    /**
     * A null English label is not cached, so it is looked up again on every call until one
     * resolves.
     */
    public CharSequence getTitle(Context context) { // nonnull
        if (cachedTitle == null) {
            cachedTitle = getEnglishLabel(context);
        }

        return cachedTitle == null ? "" : cachedTitle;
    }

    /**
     * Works on a copy of the configuration, so the context's own locale is left unchanged.
     */
    Resources createEnglishResources(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Configuration newConfig = new Configuration(config);
        newConfig.setLocale(Locale.ENGLISH);
        context = context.createConfigurationContext(newConfig);
        return context.getResources();
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }
    /**
     * Recycled bitmaps are dropped. placeholderBitmap marks a folder with no full image, so it is
     * not reloaded every time, and callers receive null for it.
     */
    public Bitmap getBitmap2(Context context) { // from folder
        if (cachedBitmap != null && cachedBitmap.isRecycled())
            cachedBitmap = null;

        if (cachedBitmap == null && isShortcut()) {
            Folder folder = Folder.getFolder(context, getPackageKey());
            if (folder != null) {
                cachedBitmap = folder.getFullImage(context);

                if (cachedBitmap == null)
                    cachedBitmap = placeholderBitmap;
            }
        }

        return cachedBitmap == placeholderBitmap ? null : cachedBitmap;
    }

    public CharSequence getNotiText() {
        StatusBarNotification noti = getNotification();

        CharSequence text = null;
        if (noti != null && noti.getNotification() != null && noti.getNotification().extras != null) {
            CharSequence title = noti.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            text = noti.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);

            // A title "A" and text "B" give "A\nB". A title alone gives the title.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text))
                text = title + "\n" + text;
            else if (!TextUtils.isEmpty(title))
                text = title;
        }

        if (TextUtils.isEmpty(text))
            text = noti == null ? null : noti.getNotification().tickerText;
        return text;
    }

    public StatusBarNotification getNotification() {
        if (notification == null) {
            // Looked up only for apps with unread items, and cached until updateCounter resets it.
            if (appInfo != null && unreadCount > 0)
                notification = BadgeCounter2.findNotification(appInfo.getComponentName().getPackageName(), appInfo.getUser(), true);
        }

        return notification;
    }

    public Drawable getNotiPicture(Context context) {
        StatusBarNotification sbn = getNotification();
        if (sbn != null && sbn.getNotification() != null) {
            if (sbn.getNotification().extras != null) {
                // EXTRA_PICTURE is tried first. Otherwise the content view is inflated and
                // searched for a large image.
                Bitmap bm = (Bitmap) sbn.getNotification().extras.get(Notification.EXTRA_PICTURE);
                if (bm != null)
                    return new BitmapDrawable(context.getResources(), bm);
            }
            RemoteViews rv = NotificationsPanel.getContentView(context, sbn.getNotification());
            if (rv != null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                try {
                    ViewGroup parent = (ViewGroup) inflater.inflate(rv.getLayoutId(), null);
                    rv.reapply(context, parent);

                    int tileSize = BaseTile.getTileSize(context);
                    // The image must be at least two tiles wide and one tile high. For example, a
                    // 100 px tile needs 200 x 100.
                    BitmapDrawable d = findBitmapDrawable(parent, tileSize * 2, tileSize);
                    if (d != null)
                        return d;
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    public Icon getNotiLargeIcon() {
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarNotification sbn = getNotification();
            // Icons are returned only on API 23+ and for packages that NotiListener allows.
            if (sbn != null && sbn.getNotification() != null && NotiListener.hasNotificationBadge(sbn.getPackageName())) {
                return sbn.getNotification().getLargeIcon();
            }
        }
        return null;
    }

    public Icon getNotiSmallIcon() {
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarNotification sbn = getNotification();
            if (sbn != null && sbn.getNotification() != null && NotiListener.hasNotificationBadge(sbn.getPackageName())) {
                return sbn.getNotification().getSmallIcon();
            }
        }
        return null;
    }

    /**
     * Cached drawables are rebuilt on each call, so every caller gets its own instance. Other
     * icons are shared as they are.
     */
    public Drawable getDrawable2(Context context) {
        ensureIcon(context);

        if (cachedIcon == null)
            return ContextCompat.getDrawable(context, R.drawable.ic_question);

        else if (cachedIcon instanceof CachedDrawable)
            return createIcon(context, true);

        else
            return cachedIcon;
    }

    /**
     * Identity sentinel for "no folder image". It is never handed out by getBitmap2.
     */
    private static Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**
     * Bitmap icons are rewrapped so each caller gets its own drawable state over the shared
     * bitmap. Other types are rebuilt with the caller's initIcon.
     */
    public Drawable getIcon(Context ctx, boolean initIcon) {
        ensureIcon(ctx);

        if (cachedIcon == null)
            return ContextCompat.getDrawable(ctx, R.drawable.ic_question);

        else if (cachedIcon instanceof BitmapDrawable)
            return new SafeBitmapDrawable(ctx.getApplicationContext().getResources(), ((BitmapDrawable) cachedIcon).getBitmap());

        else
            return createIcon(ctx, initIcon);
    }
}
