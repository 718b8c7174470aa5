package com.android.cts.squarehomepro;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ss.iconpack.PickIconActivity;
import com.ss.launcher.counter.NotificationsPanel;
import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.FullscreenHelper;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.launcher.utils.MyAccessibilityService;
import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.TipLayout;
import com.ss.widgetpicker.PickWidgetActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import app.auth.fingerprint.service.core.AuthListener;
import app.auth.fingerprint.service.core.FailureReason;
import app.auth.fingerprint.service.core.FingerprintAuth;
import app.display.GestureDetector2;
import app.display.ShakeDetector;
import app.drag.DragOverlay;
import app.drag.DropTarget;
import app.drag.DropTargetTracker;
import app.result.ResultActivity;
import app.result.ResultHost;
import app.ui.fade.ViewFader;

/**
 * The launcher's home screen and the program's start. It holds the pages (tile pages stored in the
 * app's files, plus the app drawer and contacts pages), the pager that shows them, the layer for
 * panels and slid-in pages, the selection bar, and the helpers every tile reaches through its
 * context: drag state, gestures, permissions, widget host, tile view pool and tile clipboard.
 * <p>
 * Files: "series" lists the page ids in order, "pageLabels" maps page ids to labels, and each tile
 * page keeps its tiles under "layout" (AppSorter.loadLayout).
 */
public class MainActivity extends ResultActivity implements GestureDetector2.GestureListener {

    /** Told when the activity starts (onShown) and stops (onHidden). */
    public interface PageLifecycle {
        void onShown();

        void onHidden();
    }

    /** Receives a picked icon or image path; null means the default. */
    public interface PathCallback {
        void onPathPicked(String path);
    }

    /** A launch run by animatePageLaunch; false means nothing was started. */
    public interface Action {
        boolean run();
    }

    /** Receives the items chosen in showSelectionDialog. */
    public interface ItemsCallback {
        void onItemsChosen(List items);
    }

    /** A page of the home screen or a page slid in over it. */
    public interface TilePage extends PageHost {
        /** Opening animation that starts from the reference view. */
        void fadeToView(View reference, long duration);

        /** Closing animation; onEnd runs when it is over. */
        void fadeOut(long duration, Runnable onEnd);

        /** Called once the page has been taken off the screen. */
        void detachFromParent();
    }

    /** Gets the back key first, newest handler first; true consumes it. */
    public interface BackHandler {
        boolean onBack();
    }

    /** Style and effect-only flag edited by showStyleMenu. */
    public interface StyleCallback {
        int getStyle();

        boolean isEffectOnly();

        void onStyleChanged(boolean effectOnly, int style);
    }

    /** Result of pickAppWidget: a bound (and configured) widget id, or a cancel. */
    public interface WidgetPickCallback {
        void onWidgetPicked(int appWidgetId, AppWidgetProviderInfo info);

        void onCanceled();
    }

    /** Runs the action at the end of a launch animation. */
    interface ActionController {
        void runAction(FrameLayout container, Action action);
    }

    /** Fills the launch animation's image and starts it. */
    interface ImageHolder {
        void loadImage(ImageView imageView, Action action, int animation);
    }

    /** Puts the launch animation's container on screen. */
    interface Attacher {
        void attach(FrameLayout container);
    }

    /** Places the launch animation's image over its source. */
    interface LayoutCallback {
        void applyLayout(FrameLayout container);
    }

    /** Receives a page's tiles read from the app's files. */
    interface ItemsListener {
        void onItemsLoaded(JSONArray items);
    }

    private static final String PAGE_APPDRAWER = "_appdrawer";
    private static final String PAGE_CONTACTS = "_contacts";
    private static final int APPWIDGET_HOST_ID = 1024;
    private static final int REQUEST_BIND_WIDGET = 101;
    private static final int REQUEST_CONFIGURE_WIDGET = 102;
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;
    private static boolean recreatePending;
    private static long lastInteraction;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> pageIds = new ArrayList<>();
    private final ArrayList<TilePage> pages = new ArrayList<>();
    private final HashMap<String, AppSorter> sorters = new HashMap<>();
    private final HashSet<String> loadedPages = new HashSet<>();
    private JSONObject pageLabels;
    private final LinkedList<PageLifecycle> lifecycles = new LinkedList<>();
    private final LinkedList<BackHandler> backHandlers = new LinkedList<>();
    private final LinkedList<View> panels = new LinkedList<>();
    private final DropTargetTracker dropTargets = new DropTargetTracker();
    private final DragOverlay dragState = new DragOverlay();
    private final GestureDetector2 gestureDetector = new GestureDetector2();
    private final ItemList itemCollector = new ItemList();
    private final ShakeDetector shakeDetector = new ShakeDetector();
    private ScaleGestureDetector pinchDetector;
    private float pinchStartSpan;
    private PermissionHelper permissionHelper;
    private AppWidgetHost appWidgetHost;
    private TileViewPool pageStore;
    private FullscreenHelper launcherHelper;
    private PageManagerOverlay pageManager;
    private AppDrawerView appDrawer;
    private CloudSyncHelper contactsPage;

    private MyRootLayout rootLayout;
    private FrameLayout seriesFrame;
    private BehindEffectLayer behindLayer;
    private FrameLayout topLayer;
    private View selectionBar;
    private View homeView;

    private TilePage slidPage;
    private final BackHandler slideBackHandler = new BackHandler() {
        @Override
        public boolean onBack() {
            return closeSlidPage();
        }
    };

    private boolean started;
    private boolean foreground;
    private boolean transitionBlocked;
    private boolean busy;
    private float touchSlop;
    private int pendingWidgetId = -1;
    private WidgetPickCallback pendingWidgetCallback;

    // ---------------------------------------------------------------- static entry points

    /** The running home activity, or null. */
    public static MainActivity getInstance() {
        return instance;
    }

    /** Asks the home activity to rebuild itself the next time it comes to the front. */
    public static void markForRecreate() {
        recreatePending = true;
    }

    /** Time of the last key press, or 0 after a touch: focus hints show only for key users. */
    public static long getLastInteraction() {
        return lastInteraction;
    }

    /** The home key: closes what is open over the pages, else runs the "keyHome" action. */
    static void handleHome(MainActivity activity) {
        if (activity.closeTopPopup()) return;
        if (activity.pageManager.isShowing()) {
            activity.pageManager.hide();
            return;
        }
        if (!activity.runKeyAction("keyHome")) {
            activity.showPageAt(activity.getHomePageIndex(), true);
        }
    }

    /** Opens the page manager, the main menu of pages. */
    static void showMainMenuStatic(MainActivity activity) {
        activity.closeTopPopup();
        activity.pageManager.show();
    }

    /** The "show password" check of the password dialog. */
    static void handleEditCheck(EditText editText, CompoundButton button, boolean checked) {
        editText.setInputType(checked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setSelection(editText.getText().length());
    }

    /** A password dialog went away: the fingerprint reader stops listening. */
    static void onDialogDismissed(DialogInterface dialog) {
        FingerprintAuth.cancelAuthentication();
    }

    /** Result of the image picker opened by showIconMenu. */
    static void dispatchResult(PathCallback callback, ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            callback.onPathPicked(data.getStringExtra("PickImageActivity.extra.SELECTION"));
        }
    }

    /** A launcher action picked in pickTargetMenu becomes the tile's target. */
    static void onLauncherActionPicked(AppTile tile, int action) {
        tile.setTarget(LauncherActionItem.create(action));
    }

    /** An application picked in pickTargetMenu becomes the tile's target. */
    static void onApplicationPicked(AppTile tile, ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getComponent() != null) {
            tile.setTarget(AppShortcutItem.fromComponentName(ComponentUtils.flattenKey(data.getComponent(),
                    LauncherCompat.getInstance().getUser(data))));
        }
    }

    /** Lays out again every page held directly in the layout (slid-in pages and panels). */
    static void relayoutPages(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof PageHost) {
                ((PageHost) child).updateLayout();
            }
        }
        layout.requestLayout();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        recreatePending = false;
        AppSettings.initDefaults(this);
        super.onCreate(savedInstanceState);
        applyOrientation();

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        permissionHelper = new PermissionHelper(this);
        appWidgetHost = new AppWidgetHost(getApplicationContext(), APPWIDGET_HOST_ID);
        pageStore = new TileViewPool(this);
        launcherHelper = new FullscreenHelper(this);
        pageManager = new PageManagerOverlay(this);
        dragState.init(this, dropTargets, touchSlop);
        gestureDetector.setup(this, handler, CommonUtils.dpToPx(this, 48),
                AppSettings.getInt(this, "doubleTapTimeout", AppSettings.defaultDoubleTapTimeout), this);
        pinchDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchStartSpan = detector.getCurrentSpan();
                gestureDetector.cancelGesture2();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Pinch in ("pi") or out ("po") by at least a fifth of the starting span.
                float ratio = detector.getCurrentSpan() / Math.max(1f, pinchStartSpan);
                if (ratio < 0.8f) runKeyAction("pi");
                else if (ratio > 1.25f) runKeyAction("po");
            }
        });

        // Tilting the device face down (1) or up (2), or shaking it (3), runs "geo1" to "geo3".
        shakeDetector.setup(this, new ShakeDetector.ShakeListener() {
            @Override
            public void onShakeEvent(int direction) {
                runKeyAction("geo" + direction);
            }

            @Override
            public void onAxisValues(int x, int y, int z) {
                // only the events are used here
            }
        });
        ViewFader.init(this, 0, 64);

        BaseTile.loadStaticSettings(this);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root);
        seriesFrame = findViewById(R.id.frameSeries);
        behindLayer = findViewById(R.id.behindLayer);
        topLayer = findViewById(R.id.topLayer);
        selectionBar = findViewById(R.id.layoutSelectionBar);
        selectionBar.findViewById(R.id.btnRemove).setOnClickListener(new MainActivityClickListener(this));
        selectionBar.findViewById(R.id.btnCut).setOnClickListener(new MainClickListener3(this));
        selectionBar.findViewById(R.id.btnCancel).setOnClickListener(new MainClickListener2(this));
        updateStatusBarVisibility();
        rootLayout.getViewTreeObserver().addOnPreDrawListener(selectionWatcher);

        loadPages();
        WallpaperHelper.attach(this);
        homeView = HomeScreenHost.HomeScreenFactory.create(this);
        seriesFrame.addView(homeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getHome().restoreState();
        showPageAt(getHomePageIndex(), false);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);

        if (!AppSettings.getBoolean(this, "wizardShown", false)) {
            startActivity(new Intent(this, WizardActivity.class));
        } else if (!AppSettings.checkTabletModeChange(this)) {
            if (AppSettings.getInt(this, "wallpaper", 1) == 2 && WallpaperHelper.isWallpaperMissing(this)) {
                new WallpaperDialog().show();
            } else if (!AppSettings.getBoolean(this, "praiseAsked", false)
                    && System.currentTimeMillis() - AppSettings.getLong(this, "frt", System.currentTimeMillis()) > WEEK) {
                new PraiseDialog().show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        appWidgetHost.startListening();
        for (int i = 1; i <= 3; i++) {
            if (AppSettings.getString(this, "geo" + i, null) != null) {
                shakeDetector.startListening(0);
                break;
            }
        }
        for (PageLifecycle l : new ArrayList<>(lifecycles)) l.onShown();
        // The daily wallpaper is due at most once a day; the setter itself skips a day already served.
        String dailyPath = AppSettings.getString(this, "dailyWallpaperPath", null);
        if (dailyPath != null && AppSettings.getBooleanPref(this, "dailyWallpaper", false)) {
            AppSettings2.getInstance(this).getTaskQueue().add(new DailyWallpaperSetter(this, android.net.Uri.parse(dailyPath)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recreatePending) {
            recreatePending = false;
            // The pages were saved when the home was left: files restored since then are not written over.
            loadedPages.clear();
            recreate();
            return;
        }
        foreground = true;
        getHome().saveState();
    }

    @Override
    protected void onPause() {
        foreground = false;
        savePages();
        ListPopup.dismissForActivity(this, 0);
        NotificationsPanel.sendDismissBroadcast(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pages save their state (a photo slide tile keeps its place in the preferences) while the
        // home still counts as started, so prefListener does not take it for a changed setting.
        for (PageLifecycle l : new ArrayList<>(lifecycles)) l.onHidden();
        started = false;
        shakeDetector.stopListening();
        // Widgets keep updating in the background unless "stopUWB" says otherwise.
        if (AppSettings.shouldStopUwb(this)) stopWidgetUpdates();
        super.onStop();
    }

    private void stopWidgetUpdates() {
        try {
            appWidgetHost.stopListening();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        pageManager.hide();
        closeSlidPage();
        WallpaperHelper.detach(this);
        if (appDrawer != null) appDrawer.onDetachActivity(this);
        stopWidgetUpdates();
        dragState.endDrag();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A home press while already in front.
        if (started && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            handler.post(new MainActivityRefreshRunnable(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BaseTile.refreshScreenSize(this);
        updateLayoutMargins();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == REQUEST_BIND_WIDGET || requestCode == REQUEST_CONFIGURE_WIDGET) {
            if (result == RESULT_OK) {
                if (requestCode == REQUEST_BIND_WIDGET) configureOrDeliverWidget();
                else deliverWidget();
            } else {
                cancelWidget();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        for (BackHandler h : new ArrayList<>(backHandlers)) {
            if (h.onBack()) return;
        }
        if (closeTopPopup()) return;
        if (pageManager.isShowing()) {
            pageManager.hide();
        } else if (isSelectionMode()) {
            onClearSelection(null);
        } else if (!runKeyAction("keyBack")) {
            showPageAt(getHomePageIndex(), true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastInteraction = System.currentTimeMillis();
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                if (!runKeyAction("keyMenu")) onMenuKey();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                if (!runKeyAction("keySearch")) startAppSearch(null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastInteraction = 0;
            WallpaperHelper.markTouch();
            // The overlay keeps the down point: a drag started later in this touch measures from it.
            if (!dragState.isActive()) dragState.onTouchEvent(ev);
        }
        if (dragState.isActive()) {
            dragState.onTouchEvent(ev);
            return true;
        }
        if (panels.isEmpty() && slidPage == null && !isSelectionMode()) {
            gestureDetector.onTouchEvent(ev);
            pinchDetector.onTouchEvent(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // "Lock page scroll": the pager takes no page drag for the rest of this touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isHomeLocked()) ((ViewGroup) homeView).requestDisallowInterceptTouchEvent(true);
        return handled;
    }

    // ---------------------------------------------------------------- GestureListener

    @Override
    public void onGesture2(String actionKey) {
        // A swipe down is stored as "d1"; the other swipes under their direction letters.
        handler.post(new MainActivityRunnable(new PendingAction("d".equals(actionKey) ? "d1" : actionKey)));
    }

    @Override
    public void onMultiTap2(int count) {
        handler.post(new MainActivityRunnable(new PendingAction("t" + count)));
    }

    @Override
    public boolean isEnabled() {
        return started && !transitionBlocked && !dragState.isActive();
    }

    /** Runs the launcher action stored under a key when it is set. */
    final class PendingAction {
        private final String key;

        PendingAction(String key) {
            this.key = key;
        }

        void execute() {
            runKeyAction(key);
        }
    }

    /** Runs the action stored under a key; pro-only keys need the full version, as in getGatedBoolean. */
    private boolean runKeyAction(String key) {
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isUnlocked(this)) return false;
        String json = AppSettings.getString(this, key, null);
        if (json == null || !json.startsWith("{")) return false;
        try {
            return PanelItem.fromJson(this, new JSONObject(json)).launch(rootLayout);
        } catch (JSONException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- state

    public boolean isStarted() {
        return started;
    }

    public boolean isInForeground() {
        return foreground;
    }

    public boolean isLocked() {
        return AppSettings.getBoolean(this, "locked", false);
    }

    /** Page scrolling is off, so the wallpaper follows the page's vertical scroll. */
    public boolean isHomeLocked() {
        return AppSettings.getBoolean(this, "disablePageScroll", false);
    }

    /** True while a launch animation or a page slide runs. */
    public boolean isBusy() {
        return busy;
    }

    /** Nothing is open over the pages. */
    public boolean isNormalMode() {
        return panels.isEmpty() && slidPage == null && !pageManager.isShowing() && !isSelectionMode();
    }

    /** True while a tile of a page is selected (checked). */
    public boolean isSelectionMode() {
        for (AppSorter sorter : sorters.values()) {
            for (int i = 0; i < sorter.getChildCount(); i++) {
                View v = sorter.getChildAt(i);
                if (v instanceof BaseTile && ((BaseTile) v).isCheckedRender()) return true;
            }
        }
        return false;
    }

    public boolean isSelectionBarVisible() {
        return selectionBar != null && selectionBar.getVisibility() == View.VISIBLE;
    }

    public boolean isDragging() {
        return dragState.isActive();
    }

    public boolean isOverlayShowing() {
        return pageManager.isShowing() || slidPage != null || !panels.isEmpty();
    }

    public boolean isTipShowing() {
        return TipLayout.isShowing();
    }

    public boolean hasHiddenBars() {
        return AppSettings.getBoolean(this, "hideStatus", false) || AppSettings.getBoolean(this, "hideNavi", false);
    }

    /** The app drawer is one of the pages. */
    public boolean hasAppDrawer() {
        return pageIds.contains(PAGE_APPDRAWER);
    }

    /** The contacts page is one of the pages. */
    public boolean hasContacts() {
        return pageIds.contains(PAGE_CONTACTS);
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public float getTouchSlop() {
        return touchSlop;
    }

    // ---------------------------------------------------------------- registries

    public void addLifecycle(PageLifecycle l) {
        if (!lifecycles.contains(l)) lifecycles.add(l);
    }

    public void removeLifecycle(PageLifecycle l) {
        lifecycles.remove(l);
    }

    public void addBackHandler(BackHandler h) {
        backHandlers.remove(h);
        backHandlers.addFirst(h);
    }

    public void removeBackHandler(BackHandler h) {
        backHandlers.remove(h);
    }

    public void addDragListener(DropTarget target) {
        dropTargets.addTarget(target);
    }

    public void removeDragListener(DropTarget target) {
        dropTargets.removeTarget(target);
    }

    // ---------------------------------------------------------------- pages

    private HomeScreenHost getHome() {
        return (HomeScreenHost) homeView;
    }

    private File filesFile(String name) {
        return new File(getFilesDir(), name);
    }

    private void loadPages() {
        JSONArray series = CommonUtils.readJsonArray(filesFile("series"));
        if (series == null || series.length() == 0) {
            // First start: one empty tile page with the app drawer beside it.
            series = new JSONArray();
            series.put(HexIdGenerator.nextHexId());
            series.put(PAGE_APPDRAWER);
            CommonUtils.writeJsonArray(series, filesFile("series"));
        }
        pageLabels = CommonUtils.readJsonObject(filesFile("pageLabels"));
        if (pageLabels == null) pageLabels = new JSONObject();
        for (int i = 0; i < series.length(); i++) {
            String id = series.optString(i, null);
            if (id != null && !pageIds.contains(id)) {
                pageIds.add(id);
                pages.add(createPage(id));
            }
        }
    }

    private TilePage createPage(String id) {
        switch (id) {
            case PAGE_APPDRAWER:
                return getAppDrawer();
            case PAGE_CONTACTS:
                return getContactsPage();
            default:
                AppSorter sorter = new AppSorter(this, id);
                sorters.put(id, sorter);
                new Thread(new PageLoader(sorter, id)).start();
                return new ListHolder(this, sorter);
        }
    }

    /** Reads a tile page from the app's files off the main thread and fills it on it. */
    private final class PageLoader implements ItemsListener, Runnable {
        private final AppSorter sorter;
        private final String id;

        PageLoader(AppSorter sorter, String id) {
            this.sorter = sorter;
            this.id = id;
        }

        @Override
        public void run() {
            JSONArray items = AppSorter.loadLayout(MainActivity.this, id);
            runOnUiThread(new ItemsLoadRunnable(this, items != null ? items : new JSONArray()));
        }

        @Override
        public void onItemsLoaded(JSONArray items) {
            if (sorters.get(id) == sorter) {
                sorter.loadJSONArray(items, true);
                loadedPages.add(id);
            }
        }
    }

    private AppDrawerView getAppDrawer() {
        if (appDrawer == null) {
            appDrawer = new AppDrawerView(this);
            appDrawer.onFinishedEvent(this);
        }
        return appDrawer;
    }

    private CloudSyncHelper getContactsPage() {
        if (contactsPage == null) contactsPage = new CloudSyncHelper(this);
        return contactsPage;
    }

    /** Tile pages save themselves shortly after each change; this writes the pending ones now. */
    private void savePages() {
        for (String id : loadedPages) {
            AppSorter sorter = sorters.get(id);
            if (sorter != null) sorter.runUpdate();
        }
    }

    private void saveSeries() {
        CommonUtils.writeJsonArray(new JSONArray(pageIds), filesFile("series"));
    }

    private void pagesChanged() {
        saveSeries();
        getHome().restoreState();
        WallpaperHelper.updateOffsetSteps();
        pageManager.refreshAdapter();
        // The blurred backdrop of the page manager shows the pages as they are now.
        behindLayer.captureBlur(this);
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The view of page i as the pager shows it; null when there is no page i (any more). */
    public View getPageAt(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index).getPageView() : null;
    }

    public PageHost getPageForView(View view) {
        for (TilePage page : pages) {
            if (page.getPageView() == view) return page;
        }
        return null;
    }

    /** A pager let go of a page view: a page that is gone for good is torn down. */
    public void releasePage(View view) {
        if (getPageForView(view) == null && view instanceof TilePage) {
            if (view == appDrawer) {
                appDrawer.onDetachActivity(this);
                appDrawer = null;
            } else if (view == contactsPage) {
                contactsPage = null;
            }
            ((TilePage) view).detachFromParent();
        }
    }

    public String getPageIdAt(int index) {
        return pageIds.get(index);
    }

    /** The label the user gave page i, or null. */
    public String getPageLabel(int index) {
        String label = pageLabels.optString(pageIds.get(index), "");
        return label.length() > 0 ? label : null;
    }

    public CharSequence getPageLabelOrDefault(int index) {
        String label = getPageLabel(index);
        return label != null ? label : pages.get(index).getDefaultLabel();
    }

    public boolean renamePage(String pageId, String label) {
        try {
            if (label == null || label.length() == 0) pageLabels.remove(pageId);
            else pageLabels.put(pageId, label);
        } catch (JSONException e) {
            return false;
        }
        return CommonUtils.writeJsonObject(pageLabels, filesFile("pageLabels"));
    }

    public int getPageWidthInTabletMode(int index) {
        return pages.get(index).getDesiredPageWidthInTabletMode();
    }

    public int getTileStyleAt(int index) {
        return pages.get(index).getTileStyleForPage();
    }

    /** Whether page i shows only the tile effect, without a tile background. */
    public boolean isPageEditable(int index) {
        return pages.get(index).isScrollable();
    }

    public void setPageStatus(int index, boolean effectOnly, int style) {
        pages.get(index).setPageSelected(effectOnly, style);
        pages.get(index).refreshItems();
    }

    public void setPageOrder(LinkedList<View> order) {
        String homeId = pageIds.get(getHomePageIndex());
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<TilePage> list = new ArrayList<>();
        for (View v : order) {
            PageHost page = getPageForView(v);
            int i = pages.indexOf(page);
            if (i < 0) throw new IllegalArgumentException("not a page");
            ids.add(pageIds.get(i));
            list.add(pages.get(i));
        }
        if (list.size() != pages.size()) throw new IllegalArgumentException("pages missing");
        pageIds.clear();
        pageIds.addAll(ids);
        pages.clear();
        pages.addAll(list);
        AppSettings.setInt(this, "home", Math.max(0, pageIds.indexOf(homeId)));
        pagesChanged();
    }

    /** Inserts a new empty tile page at index. */
    public void addPageAt(int index) {
        String id = HexIdGenerator.nextHexId();
        index = Math.max(0, Math.min(index, pages.size()));
        int home = getHomePageIndex();
        pageIds.add(index, id);
        pages.add(index, createPage(id));
        if (index <= home) AppSettings.setInt(this, "home", home + 1);
        pagesChanged();
    }

    /** Removes page index with its files; one page always stays. */
    public void removePageAt(int index) {
        if (pages.size() <= 1 || index < 0 || index >= pages.size()) return;
        int home = getHomePageIndex();
        String id = pageIds.remove(index);
        TilePage page = pages.remove(index);
        if (index < home || home >= pages.size()) AppSettings.setInt(this, "home", Math.max(0, home - 1));
        AppSorter sorter = sorters.remove(id);
        if (sorter != null) {
            loadedPages.remove(id);
            sorter.removeAllTiles();
        }
        pageLabels.remove(id);
        CommonUtils.writeJsonObject(pageLabels, filesFile("pageLabels"));
        pagesChanged();
        releasePage(page.getPageView());
    }

    public void showPageAt(int index, boolean animate) {
        if (index >= 0 && index < pages.size()) getHome().scrollToPage(index, animate);
    }

    public int getHomePageIndex() {
        return Math.max(0, Math.min(AppSettings.getInt(this, "home", 0), pages.size() - 1));
    }

    public int getVisiblePageStart() {
        return getHome().getFirstVisiblePageIndex();
    }

    /** End of the visible range, exclusive. */
    public int getVisiblePageEnd() {
        return Math.min(pages.size(), getHome().getLastVisiblePageIndex() + 1);
    }

    /** The first page on screen. */
    public PageHost getFirstVisiblePageIndex() {
        return pages.get(Math.max(0, Math.min(getHome().getFirstVisiblePageIndex(), pages.size() - 1)));
    }

    /** The tile page a pinned shortcut goes to: the one on screen, else the home page, else any. */
    public AppSorter getPageForShortcut() {
        if (pages.isEmpty()) return null;
        AppSorter sorter = sorters.get(pageIds.get(pages.indexOf(getFirstVisiblePageIndex())));
        if (sorter == null) sorter = sorters.get(pageIds.get(getHomePageIndex()));
        if (sorter == null && !sorters.isEmpty()) sorter = sorters.get(pageIds.get(firstSorterIndex()));
        return sorter;
    }

    private int firstSorterIndex() {
        for (int i = 0; i < pageIds.size(); i++) {
            if (sorters.containsKey(pageIds.get(i))) return i;
        }
        return -1;
    }

    /** The frame that holds the pager, behind every panel. */
    public View getSeriesFrame() {
        return seriesFrame;
    }

    public TilePage getFolderPage(String folderKey) {
        return new FolderView2(this, folderKey);
    }

    /** Slides a page (a folder, or the app drawer or contacts when they are no pages) over the pages. */
    public void slideInPage(View source, TilePage page) {
        if (page == null) return;
        closeTopPopup();
        closeSlidPage();
        View view = page.getPageView();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        slidPage = page;
        topLayer.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.updateLayout();
        page.onPageShown();
        long duration = UiUtils.scaleDuration(this, 400L);
        page.fadeToView(source, duration);
        addBackHandler(slideBackHandler);
        behindLayer.showBehind(this);
    }

    private void showAsPage(String pageId, TilePage page, View source) {
        int index = pageIds.indexOf(pageId);
        if (index >= 0) {
            closeTopPopup();
            showPageAt(index, true);
        } else if (slidPage != page) {
            slideInPage(source instanceof BaseTile ? (BaseTile) source : null, page);
        }
    }

    private boolean closeSlidPage() {
        if (slidPage == null) return false;
        final TilePage page = slidPage;
        final View view = page.getPageView();
        slidPage = null;
        removeBackHandler(slideBackHandler);
        page.fadeOut(UiUtils.scaleDuration(this, 400L), new Runnable() {
            @Override
            public void run() {
                // The same page may have been slid in again meanwhile.
                if (slidPage == page) return;
                topLayer.removeView(view);
                page.detachFromParent();
                restartWallpaper();
            }
        });
        return true;
    }

    /** Tells every page to redraw what it shows, as after the wallpaper colours changed. */
    public void notifyPagesDisplayed() {
        for (TilePage page : pages) page.focusPage();
        if (slidPage != null) slidPage.focusPage();
    }

    /** Redraws what depends on the wallpaper and its offset. */
    public void updateIndicator() {
        if (rootLayout != null) rootLayout.invalidate();
        if (seriesFrame != null) CommonUtils.invalidateLayers(seriesFrame);
    }

    public int getWallpaperSteps() {
        return homeView != null ? getHome().getWallpaperSteps() : Math.max(1, pages.size());
    }

    public boolean isScrollWallpaper() {
        return AppSettings.getBoolean(this, "scrollWallpaper", false);
    }

    public void onPageManagerOpened() {
        behindLayer.showBehind(this);
    }

    /** The page manager starts to go: the backdrop goes with it unless something else is open. */
    public void onPageManagerClosing() {
        if (slidPage == null && panels.isEmpty()) {
            behindLayer.hideBehind(this, UiUtils.scaleDuration(this, 250L), false);
        }
    }

    /** The page manager's window is gone: the wallpaper offset follows the pages again. */
    public void onPageManagerClosed() {
        getHome().saveState();
        updateIndicator();
    }

    /** Pool of app tile views. */
    public TileViewPool getPageStore() {
        return pageStore;
    }

    /** The tile clipboard: tiles cut from the pages wait here for a cube to take them. */
    public ItemList getItemCollector() {
        return itemCollector;
    }

    // ---------------------------------------------------------------- selection

    /** The selected (checked) tiles of the tile pages. */
    private ArrayList<BaseTile> getSelectedTiles() {
        ArrayList<BaseTile> list = new ArrayList<>();
        for (AppSorter sorter : sorters.values()) {
            for (int i = 0; i < sorter.getChildCount(); i++) {
                View v = sorter.getChildAt(i);
                if (v instanceof BaseTile && ((BaseTile) v).isCheckedRender()) list.add((BaseTile) v);
            }
        }
        return list;
    }

    /** Tiles are selected on their pages (AppSorter.toggleChecked); the bar follows on the next frame. */
    private final ViewTreeObserver.OnPreDrawListener selectionWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            setSelectionBarVisible(isSelectionMode() && !pageManager.isShowing());
            return true;
        }
    };

    private void setSelectionBarVisible(boolean visible) {
        if (visible != isSelectionBarVisible()) {
            CommonUtils.setVisibilityWithAnimation(this, selectionBar, visible ? View.VISIBLE : View.GONE,
                    visible ? R.anim.enter_from_bottom : android.R.anim.fade_out);
        }
    }

    /** Selection bar: removes the selected tiles for good. */
    void onRemoveClicked(View view) {
        for (BaseTile tile : getSelectedTiles()) ((AppSorter) tile.getParent()).removeTile(tile, false);
        onClearSelection(view);
    }

    /** Selection bar: ends the selection. */
    void onClearSelection(View view) {
        for (AppSorter sorter : sorters.values()) sorter.onClear();
        setSelectionBarVisible(false);
    }

    /** Selection bar "cut": the selected tiles leave their pages for the tile clipboard. */
    void showPanelFromClick(View view) {
        ArrayList<BaseTile> cut = getSelectedTiles();
        for (BaseTile tile : cut) {
            tile.setChecked(false);
            ((AppSorter) tile.getParent()).removeTile(tile, true);
        }
        itemCollector.replaceItems(cut);
        onClearSelection(view);
    }

    // ---------------------------------------------------------------- views and panels

    public MyRootLayout getRootLayout() {
        return rootLayout;
    }

    /** The layer panels are shown in; its screen rect bounds them. */
    public View getTopLayer() {
        return topLayer;
    }

    public View getTopPanelChild() {
        return panels.isEmpty() ? null : panels.getLast();
    }

    /** Shows a panel over the pages; an owner keeps one panel, so its earlier one goes. */
    public void showPanel(View panel, Object owner) {
        for (View v : new ArrayList<>(panels)) {
            if (owner != null && v.getTag(R.id.topLayer) == owner) hidePanelChild(v, owner);
        }
        panel.setTag(R.id.topLayer, owner);
        panels.add(panel);
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        topLayer.addView(panel);
        Animation ani = new AlphaAnimation(0f, 1f);
        ani.setDuration(UiUtils.scaleDuration(this, 150L));
        panel.startAnimation(ani);
        panel.postDelayed(new ViewRunnable(this, panel), ani.getDuration());
    }

    /** Takes a panel off the screen; a null panel means the owner's panel. */
    public void hidePanelChild(View panel, Object owner) {
        if (panel == null) {
            for (View v : panels) {
                if (v.getTag(R.id.topLayer) == owner) panel = v;
            }
        }
        if (panel == null || !panels.remove(panel)) return;
        Animation ani = new AlphaAnimation(1f, 0f);
        ani.setDuration(UiUtils.scaleDuration(this, 150L));
        panel.startAnimation(ani);
        panel.postDelayed(new ViewRunnable2(this, panel), ani.getDuration());
    }

    /** A panel's entrance is over: it takes the focus. */
    void onPopupFinished(View panel) {
        if (panels.contains(panel)) panel.requestFocus();
    }

    /** A panel's exit is over: it leaves the layer. */
    void onPopupDismiss(View panel) {
        if (panels.contains(panel)) return;
        panel.clearAnimation();
        topLayer.removeView(panel);
    }

    /** Closes the newest popup, menu, tip, panel or slid page; false when none was open. */
    public boolean closeTopPopup() {
        if (ListPopup.dismiss()) return true;
        if (MenuLayout.dismiss()) return true;
        if (TipLayout.dismissCurrent()) return true;
        if (!panels.isEmpty()) {
            hidePanelChild(panels.getLast(), null);
            return true;
        }
        return closeSlidPage();
    }

    /** Lays pages and panels out again for new system bar insets. */
    public void updateLayoutMargins() {
        for (TilePage page : pages) page.updateLayout();
        if (homeView != null) getHome().onLayoutChanged();
        if (pageManager.isShowing()) pageManager.updateLayout();
        topLayer.post(new LayoutRunnable2(topLayer));
    }

    /** Applies the hide-status and hide-navigation settings to the window. */
    @SuppressLint("InlinedApi")
    public void updateStatusBarVisibility() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (AppSettings.getBoolean(this, "hideStatus", false)) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (AppSettings.getBoolean(this, "hideNavi", false)) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (Build.VERSION.SDK_INT >= 23 && AppSettings.getBoolean(this, "darkIcon", false)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /** Everything that depends on the screen and the wallpaper is refreshed. */
    public void refreshAll() {
        BaseTile.refreshScreenSize(this);
        for (TilePage page : pages) page.refreshItems();
        updateIndicator();
    }

    /** Rebuilds the activity now if it is in front, else when it comes back. */
    public void recreateIfNeeded() {
        if (foreground) {
            recreatePending = false;
            recreate();
        } else {
            recreatePending = true;
        }
    }

    public void onWindowSizeChanged() {
        WallpaperHelper.updateOffsetSteps();
        WallpaperHelper.suggestWallpaperDimensions();
        if (pageManager.isShowing()) pageManager.resetLayout();
    }

    /** While set, page swipes and swipe gestures are held (a tile takes them). */
    public void setTransitionBlocked(boolean blocked) {
        transitionBlocked = blocked;
        if (blocked) {
            gestureDetector.blockDirection('l');
            gestureDetector.blockDirection('r');
            // Holds for the rest of the touch; the pager clears it at the next touch down.
            ((ViewGroup) homeView).requestDisallowInterceptTouchEvent(true);
        }
    }

    private void applyOrientation() {
        try {
            setRequestedOrientation(AppSettings.getInt(this, "orientation", -1));
        } catch (Exception ignored) {
            // Android 8.0 refuses a fixed orientation for translucent activities.
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key == null) return;
            switch (key) {
                case "hideStatus":
                case "hideNavi":
                case "darkIcon":
                    updateStatusBarVisibility();
                    break;
                case "orientation":
                    applyOrientation();
                    break;
                case "locked":
                    // The tile pages show their add tile only while the home is not locked.
                    for (AppSorter sorter : sorters.values()) sorter.onModeChanged(!isLocked(), 0);
                    break;
                case "tileShadow":
                case "tileRound":
                case "countOnBadge":
                    BaseTile.loadStaticSettings(MainActivity.this);
                    refreshAll();
                    break;
                case "tabletMode":
                case "infiniteScroll":
                    handler.post(MainActivityRunnable3.INSTANCE);
                    break;
                default:
                    // A setting changed away from the home (settings, wizard): the home is rebuilt when it is back.
                    if (!started) markForRecreate();
            }
        }
    };

    // ---------------------------------------------------------------- helpers handed out

    public DragOverlay getDragState() {
        return dragState;
    }

    public GestureDetector2 getGestureDetector() {
        return gestureDetector;
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    public boolean hasPermissions(String[] permissions) {
        return permissionHelper.hasPermissions(permissions);
    }

    /** Explains the permission and asks for it. */
    public void requestPermission(String permission) {
        new TitledDialogBuilder(this).setTitle(R.string.l_lk_notice)
                .setMessage(getString(R.string.main_permission_message, PermissionHelper.loadPermissionLabel(this, permission)))
                .setPositiveButton(android.R.string.ok, new MainDialogClickListener3(this, permission))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** OK on the permission explanation. */
    void onPickedPrompt(String permission, DialogInterface dialog, int which) {
        permissionHelper.requestPermissions(new String[] { permission }, null);
    }

    /** True when calls may be placed; otherwise the permission is asked for. */
    public boolean requestCallPermission() {
        if (hasPermissions(new String[] { android.Manifest.permission.CALL_PHONE })) return true;
        requestPermission(android.Manifest.permission.CALL_PHONE);
        return false;
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    /** Opens the notification or quick settings panel. */
    public FullscreenHelper getLauncherHelper() {
        return launcherHelper;
    }

    // ---------------------------------------------------------------- actions

    /** Runs a launch from a view, behind a zoom from the view when animate is set. */
    public void animatePageLaunch(View source, Action action, boolean animate) {
        int aniType = AppSettings.getInt(this, "appLaunchAni", 4);
        if (!animate || aniType == 0 || source == null || !source.isShown() || busy) {
            action.run();
            return;
        }
        busy = true;
        topLayer.post(new ContainerAttachTask(new PageLaunch(source, action, aniType), new FrameLayout(this)));
    }

    /** The launch animation: a snapshot of the source grows over the screen, then the action runs. */
    private final class PageLaunch implements Attacher, LayoutCallback, ImageHolder, ActionController {
        private final View source;
        private final Action action;
        private final int aniType;
        private final ImageView image;

        PageLaunch(View source, Action action, int aniType) {
            this.source = source;
            this.action = action;
            this.aniType = aniType;
            this.image = new ImageView(MainActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        @Override
        public void attach(FrameLayout container) {
            container.addView(image);
            topLayer.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.post(new LayoutRunnable(this, container));
        }

        @Override
        public void applyLayout(FrameLayout container) {
            Rect from = CommonUtils.getViewScreenRect(source);
            Rect layer = CommonUtils.getViewScreenRect(topLayer);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, from.width()), Math.max(1, from.height()));
            lp.leftMargin = from.left - layer.left;
            lp.topMargin = from.top - layer.top;
            container.updateViewLayout(image, lp);
            container.post(new ImageLoadTask(this, image, action, aniType));
        }

        @Override
        public void loadImage(ImageView imageView, Action action, int animation) {
            Bitmap snapshot = CommonUtils.captureViewBitmap(source);
            if (snapshot != null) imageView.setImageBitmap(snapshot);
            FrameLayout container = (FrameLayout) imageView.getParent();
            float sx = (float) topLayer.getWidth() / Math.max(1, imageView.getWidth());
            float sy = (float) topLayer.getHeight() / Math.max(1, imageView.getHeight());
            long duration = UiUtils.scaleDuration(MainActivity.this, 250L);
            AnimationSet set = new AnimationSet(true);
            if (animation == 1) {
                set.addAnimation(new AlphaAnimation(1f, 0f));
            } else {
                set.addAnimation(new ScaleAnimation(1f, sx, 1f, sy, 0f, 0f));
                set.addAnimation(new TranslateAnimation(0, -imageView.getLeft(), 0, -imageView.getTop()));
                set.addAnimation(new AlphaAnimation(1f, 0.6f));
            }
            set.setDuration(duration);
            set.setFillAfter(true);
            imageView.startAnimation(set);
            container.postDelayed(new MainActivityTask(this, container, action), duration);
        }

        @Override
        public void runAction(FrameLayout container, Action action) {
            boolean launched = false;
            try {
                launched = action.run();
            } finally {
                busy = false;
                container.postDelayed(new ViewRunnable2(MainActivity.this, container), launched ? 500L : 0L);
            }
        }
    }

    public void startAppSearch(View view) {
        showAppDrawer(view);
        getAppDrawer().onShowSearch();
    }

    public void startContactSearch(View view) {
        showContacts(view);
        getContactsPage().startSearch();
    }

    public void showAppDrawer(View view) {
        showAsPage(PAGE_APPDRAWER, getAppDrawer(), view);
    }

    public void showContacts(View view) {
        showAsPage(PAGE_CONTACTS, getContactsPage(), view);
    }

    public void toggleRecentApps() {
        MyAccessibilityService.performGlobalActionOrPrompt(this, AccessibilityService.GLOBAL_ACTION_RECENTS);
    }

    public void lockScreen(View view) {
        if (Build.VERSION.SDK_INT >= 28) {
            MyAccessibilityService.performGlobalActionOrPrompt(this, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        } else {
            new AdminDialog().show();
        }
    }

    public void openPowerDialog(View view) {
        MyAccessibilityService.performGlobalActionOrPrompt(this, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
    }

    /** Toggles the lock of the home screen, behind the password when one is set. */
    public void onLockMenu() {
        requirePasswordThen(new MainActivityRunnable5(this));
    }

    void onLockClicked() {
        AppSettings.setBoolean(this, "locked", !isLocked());
    }

    /** The options menu. */
    public void onMenuKey() {
        Integer[] icons = menuIcons();
        String[] labels = new String[] { getString(R.string.open_page_manager), getString(R.string.wallpaper),
                getString(R.string.toggle_lock), getString(R.string.open_preferences), getString(R.string.main_more) };
        showMenu(getString(R.string.menu), icons, labels, new MainItemClickListener(this));
    }

    private Integer[] menuIcons() {
        return new Integer[] { R.drawable.ic_page_manager, R.drawable.ic_image,
                isLocked() ? R.drawable.ic_locked : R.drawable.ic_unlocked, R.drawable.ic_prefs_white, R.drawable.ic_more };
    }

    private void showMenu(CharSequence title, Object[] icons, CharSequence[] labels, AdapterView.OnItemClickListener listener) {
        behindLayer.showBehind(this);
        ListPopup.showListWithChoice(this, this, null, title, icons, labels, null, 1, 0,
                getResources().getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, listener,
                new DismissForwarder(this));
    }

    /** A row of the options menu. */
    void onPopupItemClick(AdapterView parent, View view, int position, long id) {
        Integer[] icons = menuIcons();
        ListPopup.dismiss();
        switch (position) {
            case 0:
                pageManager.hide();
                handler.post(new MainActivityRunnable4(this));
                break;
            case 1:
                showMenu(getString(R.string.wallpaper), null, getResources().getStringArray(R.array.main_wallpaper_modes),
                        new MainItemClickListener3(this, icons, position));
                break;
            case 2:
                onLockMenu();
                break;
            case 3:
                AppSettings.openSettings(this);
                break;
            case 4:
                showMenu(getString(R.string.main_more), new Integer[] { R.drawable.ic_update, R.drawable.ic_delete },
                        new String[] { getString(R.string.main_restart), getString(R.string.main_reset_home) },
                        new ItemClickCallback(this));
                break;
        }
    }

    /** A row of a submenu of the options menu; items[position] tells which. */
    void onAppSpinner(Integer[] items, int position, AdapterView<?> parent, View view, int index, long id) {
        ListPopup.dismiss();
        if (items[position] == R.drawable.ic_image) {
            AppSettings.setString(this, "wallpaper", Integer.toString(index));
            if (index == 2 && WallpaperHelper.isWallpaperMissing(this)) {
                startActivity(new Intent(this, SetWallpaperActivity.class));
            } else {
                markForRecreate();
                recreateIfNeeded();
            }
        }
    }

    /** A row of the "more" menu: restart or reset. */
    void onSpinnerItem(AdapterView parent, View view, int position, long id) {
        ListPopup.dismiss();
        if (position == 0) {
            handler.post(new ActivityUpdateTask(this));
        } else {
            requirePasswordThen(new MainActivityRunnable2(this));
        }
    }

    void onRestartClicked() {
        requirePasswordThen(new MainActivityRunnable6(this));
    }

    void onRestartFromMenu() {
        closeTopPopup();
        pageManager.hide();
        handler.postDelayed(new MainRefreshTask(this), UiUtils.scaleDuration(this, 250L));
    }

    /** Saves the pages and rebuilds the activity. */
    void restartFromMenu() {
        savePages();
        recreatePending = false;
        recreate();
    }

    void resetHomeClicked() {
        new TitledDialogBuilder(this).setTitle(R.string.main_reset_home).setMessage(R.string.main_reset_home_message)
                .setPositiveButton(R.string.main_reset, new MainDialogPositiveListener(this))
                .setNegativeButton(R.string.main_clear_all, new MainDialogNegativeListener(this))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /** Reset: the pages of the first start (one empty tile page and the app drawer) replace all. */
    void onResetConfirmed(DialogInterface dialog, int which) {
        for (AppSorter sorter : sorters.values()) sorter.removeAllTiles();
        ArrayList<TilePage> old = new ArrayList<>(pages);
        pageIds.clear();
        pages.clear();
        sorters.clear();
        loadedPages.clear();
        pageLabels = new JSONObject();
        CommonUtils.writeJsonObject(pageLabels, filesFile("pageLabels"));
        String id = HexIdGenerator.nextHexId();
        pageIds.add(id);
        pages.add(createPage(id));
        pageIds.add(PAGE_APPDRAWER);
        pages.add(getAppDrawer());
        AppSettings.setInt(this, "home", 0);
        itemCollector.replaceItems(new ArrayList<BaseTile>());
        pagesChanged();
        for (TilePage page : old) releasePage(page.getPageView());
    }

    /** Clear all: the tiles of every tile page go, the pages stay. */
    void onClearAllClicked(DialogInterface dialog, int which) {
        for (AppSorter sorter : sorters.values()) sorter.removeAllTiles();
    }

    /** Runs r, behind the password (and fingerprint) when a password is set. */
    public void requirePasswordThen(Runnable r) {
        if (AppSettings.getString(this, "password", null) == null) {
            r.run();
            return;
        }
        View layout = View.inflate(this, R.layout.dlg_password, null);
        EditText edit = layout.findViewById(R.id.editPassword);
        ((CheckBox) layout.findViewById(R.id.checkShowPassword)).setOnCheckedChangeListener(new EditTextCheckListener(edit));
        AlertDialog dlg = new TitledDialogBuilder(this).setTitle(R.string.password).setView(layout)
                .setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, r))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (FingerprintAuth.isHardwareAvailable() && FingerprintAuth.hasRegisteredFingerprints()) {
            dlg.setOnShowListener(new ShowCallback(this, r));
        } else {
            layout.findViewById(R.id.layoutFingerPrint).setVisibility(View.GONE);
        }
        dlg.setOnDismissListener(OnDismissHandler.INSTANCE);
        dlg.show();
    }

    /** OK on the password dialog: the stored password is the hash code of the text. */
    void onPasswordOk(Runnable r, DialogInterface dialog, int which) {
        EditText edit = ((AlertDialog) dialog).findViewById(R.id.editPassword);
        String typed = Integer.toString(edit.getText().toString().hashCode());
        if (typed.equals(AppSettings.getString(this, "password", null))) {
            r.run();
        } else {
            Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_LONG).show();
        }
    }

    /** The password dialog is up: a registered finger also lets r run. */
    void onFingerprintOk(final Runnable r, final DialogInterface dialog) {
        FingerprintAuth.authenticate(new AuthListener() {
            @Override
            public void onFailure(FailureReason reason, boolean fatal, CharSequence message, int moduleTag, int errorCode) {
            }

            @Override
            public void onSuccess(int moduleTag) {
                dialog.dismiss();
                r.run();
            }
        });
    }

    /** Lets the user pick what a tile launches: an application, a shortcut or a launcher action. */
    public void pickTargetMenu(AppTile tile) {
        Integer[] icons = new Integer[] { R.drawable.ic_android, R.drawable.ic_shortcut, R.drawable.ic_launcher_white };
        String[] labels = new String[] { getString(R.string.application), getString(R.string.shortcut),
                getString(R.string.launcher_action) };
        showMenu(null, icons, labels, new ItemClickListener4(this, icons, tile));
    }

    void onIconMenuSelected(Integer[] icons, AppTile tile, AdapterView<?> parent, View view, int position, long id) {
        ListPopup.dismiss();
        switch (icons[position]) {
            case R.drawable.ic_android: {
                Intent intent = new Intent(this, PickApplicationActivity.class);
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.application));
                intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                startActivityWithCallback(intent, R.string.application, new ActivityResultListener(tile));
                break;
            }
            case R.drawable.ic_shortcut: {
                Intent intent = new Intent(this, PickShortcutActivity.class);
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shortcut));
                startActivityWithCallback(intent, R.string.shortcut, new ActivityResultForwarder5(this, tile));
                break;
            }
            default:
                LauncherActionItem.showLauncherActionMenu(this, new PageValueListener(tile));
                break;
        }
    }

    /** A shortcut picked in pickTargetMenu becomes the tile's target. */
    void onShortcutResult(AppTile tile, ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) tile.setTargetFromResult(data);
    }

    /** Lets the user pick an icon or image: the default, one from an icon pack, or an image. */
    public void showIconMenu(String title, PathCallback callback) {
        Integer[] icons = new Integer[] { R.drawable.ic_cancel, R.drawable.ic_mall, R.drawable.ic_image };
        showMenu(title, icons, getResources().getStringArray(R.array.menu_pick_icon_image_entries),
                new ItemClickForwarder3(this, callback));
    }

    void onPickerItem(PathCallback callback, AdapterView parent, View view, int position, long id) {
        ListPopup.dismiss();
        switch (position) {
            case 0:
                callback.onPathPicked(null);
                break;
            case 1:
                startActivityWithCallback(new Intent(this, PickIconActivity.class), R.string.icon,
                        new ActivityResultForwarder9(this, callback));
                break;
            default:
                startActivityWithCallback(new Intent(this, PickImageActivity.class), R.string.image,
                        new ActivityResultForwarder6(callback));
                break;
        }
    }

    /** An icon picked from an icon pack becomes a stored icon path. */
    void onIconActivityResult(PathCallback callback, ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        String iconPack = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
        String resName = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
        try {
            android.content.Context context = createPackageContext(iconPack, CONTEXT_IGNORE_SECURITY);
            int resId = context.getResources().getIdentifier(resName, "drawable", iconPack);
            Intent.ShortcutIconResource r = Intent.ShortcutIconResource.fromContext(context, resId);
            callback.onPathPicked(BitmapLoader.getIconPath(r.resourceName));
        } catch (Exception e) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Lets the user pick a tile style, or the tile effect alone when a tile effect is set. */
    public void showStyleMenu(StyleCallback callback) {
        boolean withEffect = !"0".equals(AppSettings.getTileBgEffect(this));
        int count = withEffect ? 16 : 15;
        Object[] icons = new Object[count];
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int style = withEffect ? i - 1 : i;
            if (style < 0) {
                icons[i] = R.drawable.ic_transparent;
                labels[i] = getString(R.string.effect_only);
            } else {
                icons[i] = BaseTile.getBackgroundDrawable(this, false, style);
                labels[i] = getString(R.string.style) + " #" + (style + 1);
            }
        }
        int checked = withEffect ? (callback.isEffectOnly() ? 0 : callback.getStyle() + 1) : callback.getStyle();
        behindLayer.showBehind(this);
        ListPopup.showListWithChoice(this, this, null, getString(R.string.style), icons, labels, null, 0,
                R.drawable.l_cp_check_repeat, getResources().getDimensionPixelSize(R.dimen.popupmenu_icon_padding), true,
                checked, new MainItemClickForwarder(this, callback), new DismissForwarder(this));
    }

    void onStyleSelected(StyleCallback callback, AdapterView parent, View view, int position, long id) {
        ListPopup.dismiss();
        boolean withEffect = parent.getCount() > 15;
        if (withEffect && position == 0) {
            callback.onStyleChanged(true, callback.getStyle());
        } else {
            callback.onStyleChanged(false, withEffect ? position - 1 : position);
        }
    }

    /** Lets the user choose apps; the items start checked and the chosen ones come back. */
    public void showSelectionDialog(String title, boolean allowFolders, ArrayList checked, ItemsCallback callback) {
        ArrayList<String> keys = new ArrayList<>();
        if (checked != null) {
            for (Object item : checked) keys.add(((AppInfo) item).getPackageKey());
        }
        View view = CommonUtils.createMultiSelectView(this, title, keys, allowFolders, false);
        new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(android.R.string.ok, new MainDialogClickListener2(this, callback, keys))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void onItemsConfirmed(ItemsCallback callback, ArrayList keys, DialogInterface dialog, int which) {
        ArrayList<AppInfo> items = new ArrayList<>();
        AppSettings2 model = AppSettings2.getInstance(this);
        for (Object key : keys) {
            AppInfo item = model.findItem((String) key);
            if (item != null) items.add(item);
        }
        callback.onItemsChosen(items);
    }

    /** A popup went away: the backdrop and the wallpaper renderer come back, checked once the popup is gone. */
    void restartWallpaper() {
        handler.post(() -> {
            if (!isOverlayShowing() && !ListPopup.isShowing()) {
                behindLayer.hideBehind(this, UiUtils.scaleDuration(this, 250L), false);
            }
        });
    }

    /** Binds an app widget, the given provider or one the user picks, and configures it. */
    public void pickAppWidget(ComponentName provider, WidgetPickCallback callback) {
        cancelWidget();
        pendingWidgetId = appWidgetHost.allocateAppWidgetId();
        pendingWidgetCallback = callback;
        if (provider == null) {
            Intent intent = new Intent(this, PickWidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
            startActivityForResult(intent, REQUEST_BIND_WIDGET);
        } else if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(pendingWidgetId, provider)) {
            configureOrDeliverWidget();
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
            startActivityForResult(intent, REQUEST_BIND_WIDGET);
        }
    }

    private void configureOrDeliverWidget() {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(pendingWidgetId);
        if (info == null) {
            cancelWidget();
        } else if (info.configure != null) {
            try {
                appWidgetHost.startAppWidgetConfigureActivityForResult(this, pendingWidgetId, 0, REQUEST_CONFIGURE_WIDGET, null);
            } catch (Exception e) {
                deliverWidget();
            }
        } else {
            deliverWidget();
        }
    }

    private void deliverWidget() {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(pendingWidgetId);
        WidgetPickCallback callback = pendingWidgetCallback;
        int id = pendingWidgetId;
        pendingWidgetCallback = null;
        pendingWidgetId = -1;
        if (info != null && callback != null) {
            callback.onWidgetPicked(id, info);
        } else {
            if (id != -1) appWidgetHost.deleteAppWidgetId(id);
            if (callback != null) callback.onCanceled();
        }
    }

    private void cancelWidget() {
        if (pendingWidgetId != -1) appWidgetHost.deleteAppWidgetId(pendingWidgetId);
        WidgetPickCallback callback = pendingWidgetCallback;
        pendingWidgetId = -1;
        pendingWidgetCallback = null;
        if (callback != null) callback.onCanceled();
    }

    // ---------------------------------------------------------------- review

    /** Starts the in-app review. */
    private void startReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this, manager));
    }

    void onReviewResult(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            manager.launchReviewFlow(this, (ReviewInfo) task.getResult()).addOnCompleteListener(new PurchaseUpdateListener(this));
        } else {
            CommonUtils.openAppMarket(this, getPackageName());
        }
    }

    /** The review flow is over: the question is not asked again. */
    void onPraiseResult(Task task) {
        AppSettings.setBoolean(this, "praiseAsked", true);
    }

    /** Asks once, a week after the first run, for a rating. */
    final class PraiseDialog {
        private AlertDialog dialog;

        void show() {
            TextView message = new TextView(MainActivity.this);
            int pad = (int) CommonUtils.dpToPx(MainActivity.this, 20);
            message.setPadding(pad, pad, pad, pad);
            message.setText(R.string.main_rate_message);
            message.setOnClickListener(new MainClickListener(this));
            dialog = new TitledDialogBuilder(MainActivity.this).setTitle(R.string.main_rate_title).setView(message)
                    .setPositiveButton(android.R.string.ok, new DialogClickForwarder(this))
                    .setNegativeButton(R.string.main_never, new DialogClickForwarder(this))
                    .show();
        }

        void onPraiseClick(View view) {
            dialog.dismiss();
            startReview();
        }

        void onDialogClick(DialogInterface d, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startReview();
            } else {
                AppSettings.setBoolean(MainActivity.this, "praiseAsked", true);
            }
        }
    }

    /** Shown at start when the wallpaper is set to an image that has not been picked. */
    final class WallpaperDialog {
        void show() {
            new TitledDialogBuilder(MainActivity.this).setTitle(R.string.wallpaper).setMessage(R.string.main_wallpaper_missing)
                    .setPositiveButton(android.R.string.ok, new DialogClickForwarder3(this))
                    .setNegativeButton(R.string.main_use_system_wallpaper, new RoleDialogClickListener(this))
                    .show();
        }

        /** Pick an image now. */
        void handleClick(DialogInterface dialog, int which) {
            startActivity(new Intent(MainActivity.this, SetWallpaperActivity.class));
        }

        /** Use the system wallpaper instead. */
        void onClick(DialogInterface dialog, int which) {
            AppSettings.setString(MainActivity.this, "wallpaper", Integer.toString(1));
            recreateIfNeeded();
        }
    }

    /** Shown when the screen cannot be locked from here (before Android 9). */
    final class AdminDialog {
        void show() {
            new TitledDialogBuilder(MainActivity.this).setTitle(R.string.screen_lock).setMessage(R.string.main_lock_needs_service)
                    .setPositiveButton(android.R.string.ok, new DialogClickForwarder5(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /** Opens the accessibility settings. */
        void onButtonClick(DialogInterface dialog, int which) {
            try {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
