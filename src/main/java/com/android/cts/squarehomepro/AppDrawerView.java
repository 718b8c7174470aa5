/*
 * Implements the app drawer page: a FrameLayout that shows apps and shortcuts (AppInfo) either as
 * a tile grid or as a one-column list, with a menu bar or a floating menu button for new folders,
 * sorting, tags and initial search. loadItems queues a TaskQueue task whose execute builds the
 * filtered list and whose run copies it into the items list. That list is shared by reference with
 * the adapter, and the adapter rebuilds its section rows on every notifyDataSetChanged.
 * searchQuery, searchTag, sortBy and sortMode together decide what is listed and which buttons
 * show, and updateSearchHeader re-applies that state. The view is also a drop target whose drag
 * callbacks reorder items or arm a hover launch. onFinishedEvent registers listeners that
 * onDetachActivity removes, so the two calls must pair.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.utils.LauncherCompat;
import com.ss.launcher.utils.LaunchItem;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.view.AnimateGridView;
import com.ss.view.FloatingButton;
import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.TipLayout;

import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;
import app.ui.fade.ViewFader;
import app.display.RepeatingAnimator;
import app.display.DisplayUtils;
import app.display.HangulUtils;
import app.display.TaskQueue;
import app.result.ResultHost;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppDrawerView extends FrameLayout implements PageHost, MainActivity.TilePage, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MainActivity.PageLifecycle, DropTarget, SearchInitialsPanel.SearchPanelCallback, HeaderSelector.HeaderCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, MainActivity.BackHandler {
	/**
	 * Time of the last Enter key-down seen by dispatchKeyEvent. onItemLongClick ignores long
	 * clicks within 1000 ms of it, and onItemClick ignores a click within 1000 ms of it if the
	 * previous click was under 3000 ms earlier.
	 */
	private long lastEnterKeyTime;
	/**
	 * Tile size in pixels from BaseTile. It serves as the column width, the minimum top padding of
	 * the grid, and the unit for column counts and tablet page width.
	 */
	private int cellWidth;
	/**
	 * Read once in the constructor from "appdrawerListType". When true, getNumColumns returns 1,
	 * the list adapter is used and item animations slide in from the right.
	 */
	private boolean listMode;
	private TextView titleView;
	private AnimateGridView gridView;
	private View btnAdd;
	private View btnSort;
	private View btnTag;
	private View btnSearch;
	private View btnClear;
	private TextView searchText;
	private View progressView;
	/**
	 * True while the SearchBarView panel opened by onShowSearch is up. isOneHandMode and
	 * launchItem check it, and resetLongPress and launchItem clear it before re-running
	 * updateLayout2.
	 */
	private boolean searchBarShown = false;
	/**
	 * The single list of loaded items, passed by reference to the adapter in setupGridView. Any
	 * change here must be followed by adapter.notifyDataSetChanged, because the adapter shows only
	 * the section rows it rebuilt from this list.
	 */
	private ArrayList<AppInfo> items = new ArrayList<>();
	private AppDrawerAdapter adapter;
	/**
	 * The newest queued load. A task compares itself with this field, so when a newer load is
	 * queued, the older one neither saves in execute nor applies in run.
	 */
	private TaskQueue.Task loader;
	/**
	 * Free-text filter, or null when none. A one-character query also reorders results by initial
	 * in loadItems.
	 */
	private String searchQuery;
	/**
	 * Tag filter, or null when none. A value starting with '#' is shown without the '#', and '#'
	 * plus the hidden_items string makes the load keep hidden items.
	 */
	private String searchTag;
	/**
	 * Persisted sort setting, re-read on every load. Value 0 makes dataRefreshListener save items,
	 * and value 1 turns drag-over into live reordering with auto-scroll.
	 */
	private int sortBy;
	private boolean tvApps;
	/**
	 * Set by fadeOut and cleared when its last animation ends or when the view is attached or
	 * detached. isSelectionMode reports true while it is set.
	 */
	private boolean animating;

	private Runnable refreshRunnable = new AppDrawerRefreshRunnable(this);
    /**
     * Runs when the app list changes. It first syncs the progress spinner with isLoaded. If no
     * tile menu is open and no drag is running, it reloads, staying on top only if the activity is
     * in the foreground and this page is on screen. Otherwise it only redraws from the current
     * items, so an open menu or a drag keeps working on an unchanged list.
     */
    private Runnable dataChangeListener = new Runnable() {
		@Override
		public void run() {
			if (AppSettings2.getInstance(getContext()).isLoaded()) {
				progressView.setVisibility(View.GONE);
			} else {
				progressView.setVisibility(View.VISIBLE);
			}

			if (! MenuLayout.isShowing() && (getActivity() == null || ! getActivity().getDragState().isActive())) {
				reload(getActivity().isInForeground() && CommonUtils.isViewVisibleOnScreen(AppDrawerView.this));
				return;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Registered as the icon change listener in onFinishedEvent. With no menu or drag active and
	 * sortBy 0, it first writes the current order back through saveItems. When the page was shown
	 * since it was last hidden, it also prepares the grid animation before the redraw.
	 */
	private Runnable dataRefreshListener = new Runnable() {
		@Override
		public void run() {
			if (adapter != null) {
				if (!MenuLayout.isShowing() && (getActivity() == null || !getActivity().getDragState().isActive())) {
					if (sortBy == 0) {
						AppSettings2.getInstance(getContext()).saveItems(items);
					}

					if (pendingRefresh && sortBy == 0) {
						stopScroll();
					}
				} else if (adapter == null) {
					return;
				}

				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Registered for ACTION_SCREEN_ON in onFinishedEvent. It only redraws the adapter, and only
	 * while a tile menu is showing or a drag is active.
	 */
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null && (MenuLayout.isShowing() || (getActivity() != null && getActivity().getDragState().isActive())) && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Read once in the constructor. True replaces the menu bar with menuButton; the bar buttons
	 * then get no listeners, and setMenuBarStyle does nothing.
	 */
	private boolean hideMenuBar;
	private FloatingButton menuButton;
	/**
	 * Set by onShown and cleared by onHidden. dataRefreshListener and a "categorizeItems" or
	 * "fullImageOnFolder" change use it to decide on stopScroll or stayOnTop.
	 */
	private boolean pendingRefresh = false;
	/**
	 * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on the grid. onItemLongClick starts a
	 * drag only while it is set, so a long press from a key opens the menu but never a drag.
	 */
	private boolean touching;
	/**
	 * Item to bring into view after the next load. It is set by onFolderEdited and set back to
	 * null by revealSearchTarget.
	 */
	private AppInfo searchTarget = null;
	/**
	 * Temporary order picked from the sort menu: 1 by name, 2 by install time, 3 by update time, 0
	 * for the loaded order. Every load resets it to 0. A non-zero value changes the header text,
	 * hides the add button and counts as an active filter for clearSearch.
	 */
	private int sortMode = 0;
	/**
	 * Armed by onDragOver 800 ms after a dragged non-shortcut starts hovering on a shortcut cell.
	 * It launches that shortcut through the TileHolder of the visible child at hoverPosition minus
	 * the first visible position, e.g. position 12 with first visible 8 uses child 4.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (hoverPosition != -1) {
				Object entry = adapter.getItem(hoverPosition);
				AppInfo item = entry instanceof AppInfo ? (AppInfo) entry : null;
				if (item != null && item.isShortcut()) {
					TileHolder holder = (TileHolder) gridView.getChildAt(hoverPosition - gridView.getFirstVisiblePosition()).getTag();
					holder.onLaunch();
					AppDrawerView.this.performHapticFeedback(0);
				}
			}
		}
	};
	/**
	 * Adapter position under the pointer during a drag, or -1 when none. Each exit, drop or reset
	 * puts it back to -1 and cancels longPressRunnable.
	 */
	private int hoverPosition = -1;
	private long lastItemClickTime;
	/**
	 * Reused on every drag event for the grid's screen location, so the pointer can be converted
	 * to grid-local coordinates.
	 */
	private int[] locationBuf = new int[2];
    private float[] pointBuf = new float[2];
	/**
	 * Item being dragged. accepts sets it from the drag data, and startDrag sets it when the drag
	 * begins here. animateIntoTarget, resetPosition and onExit clear it.
	 */
	protected AppInfo draggedItem;
	/**
	 * Which grid edge the drag pointer is on: 0 none, 1 top, 2 bottom. autoScrollCheck sets it and
	 * scrollPage consumes it.
	 */
	private int scrollEdge = 0;
	private Runnable autoScrollRunnable;
	/**
	 * Half a tile. A pointer within this distance of the grid's top or bottom counts as on the
	 * edge, and scrollPage moves twice this distance, one tile, per step.
	 */
	private int edgeSize = BaseTile.getTileSize(getContext()) / 2;

    /**
     * Inflates the layout and reads the settings that stay fixed for the view's life (list mode,
     * sortBy, menu bar hiding). It wires either the floating button or the four bar buttons, then
     * calls setupGridView, which creates the adapter that later methods rely on.
     */
    public AppDrawerView(Context context) {
		super(context);
		inflate(context, R.layout.layout_appdrawer, this);
		cellWidth = BaseTile.getTileSize(context);
		listMode = AppSettings.getBoolean(context, "appdrawerListType", false);

		titleView = (TextView) findViewById(R.id.textTitle);
		titleView.setTextColor(AppSettings.getInt(context, "titleColor", Color.WHITE));
		// The title is at least a fifth of a tile tall in pixels; for example, a 200 px tile gives
		// a text size of at least 40 px.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(titleView.getTextSize(), cellWidth / 5));
		gridView = (AnimateGridView) findViewById(R.id.gridView);
		gridView.setFocusable(false);

		btnAdd = findViewById(R.id.btnAdd);
		btnSort = findViewById(R.id.btnSort);
		btnTag = findViewById(R.id.btnTag);
		btnSearch = findViewById(R.id.btnSearch);
		btnClear = findViewById(R.id.btnClear);
		searchText = (TextView) findViewById(R.id.textSearch);
		progressView = findViewById(R.id.progress);
		sortBy = AppSettings.getInt(getContext(), "sortBy", 0);
		hideMenuBar = AppSettings.getBooleanPref(context, "appdrawerHideMenuBar", false);
		menuButton = (FloatingButton) findViewById(R.id.btnMenu);
		// With the bar hidden, only menuButton is live. Its clicks go through ViewClickForwarder,
		// and the bar buttons stay without listeners.
		if (hideMenuBar) {
			findViewById(R.id.layoutMenuBar).setVisibility(View.GONE);
			updateMenuButton();
			menuButton.setOnClickListener(new ViewClickForwarder(this));
		} else {
			int gravity = AppSettings.getInt(context, "appdrawerMenuBarGravity", Gravity.RIGHT);
			((LinearLayout) findViewById(R.id.layoutMenu)).setGravity(gravity);
			menuButton.setVisibility(View.GONE);


			btnAdd.setOnClickListener( this);
			btnSort.setOnClickListener( this);


			// Pressing the tag button opens the tag popup right away. Moving beyond touch slop
			// un-presses the button and lets the finger pick inside the popup. Lifting while still
			// pressed counts as a tap and shows the add-tag tip; otherwise the release point
			// selects in the popup.
			btnTag.setOnTouchListener(new OnTouchListener() {
				private TagPopupLayout popup;
				private int startX;
				private int startY;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							popup = openTagPopup(btnTag);
							startX = (int) event.getX();
							startY = (int) event.getY();
							v.setPressed(true);
							getActivity().getGestureDetector().cancelGesture2();
							break;
						case MotionEvent.ACTION_CANCEL:
							v.setPressed(false);
							break;
						case MotionEvent.ACTION_MOVE:
							float touchSlop = getActivity().getTouchSlop();
							// Each axis is tested separately against the slop; for example, with a
							// slop of 16 px, a 20 px horizontal move un-presses the button even
							// with no vertical move.
							if (Math.abs(event.getX() - startX) > touchSlop || Math.abs(event.getY() - startY) > touchSlop) {
								v.setPressed(false);
							}

							if (!v.isPressed()) {
								popup.pressedPositionAt(event.getRawX(), event.getRawY());
							}
							break;
						case MotionEvent.ACTION_UP:
							if (v.isPressed()) {
								v.setPressed(false);
								v.playSoundEffect(SoundEffectConstants.CLICK);
								popup.showAddTagTip();
							} else {
								popup.onTouchRelease(event.getRawX(), event.getRawY());
							}
							break;
					}
					// Consuming every action keeps the later MOVE and UP events of the gesture
					// coming to this listener.
					return true;
				}
			});
			btnTag.setOnKeyListener(new KeyListenerForwarder(this));

			// Works like the tag button, but the initials popup opens only when "appdrawerSP" is
			// on. With it off, a tap starts the activity's app search and moves do nothing.
			btnSearch.setOnTouchListener(new OnTouchListener() {
				private SearchInitialsPanel searchPopup;
				private int startX, startY;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// With the popup off, searchPopup stays null, and the MOVE and UP
							// branches check for null before using it.
							searchPopup = AppSettings.getBoolean(getContext(), "appdrawerSP", true)
									? openSearchPopup(btnSearch)
									: null;
							startX = (int) event.getX();
							startY = (int) event.getY();
							v.setPressed(true);
							getActivity().getGestureDetector().cancelGesture2();
							break;
						case MotionEvent.ACTION_CANCEL:
							v.setPressed(false);
							break;
						case MotionEvent.ACTION_MOVE:
							float touchSlop = getActivity().getTouchSlop();
							if (Math.abs(event.getX() - startX) > touchSlop || Math.abs(event.getY() - startY) > touchSlop) {
								v.setPressed(false);
							}
							if (searchPopup != null && !v.isPressed()) {
								searchPopup.updateHighlight(event.getRawX(), event.getRawY());
							}
							break;
						case MotionEvent.ACTION_UP:
							if (v.isPressed()) {
								v.setPressed(false);
								v.playSoundEffect(SoundEffectConstants.CLICK);

								if (searchPopup == null) {
									getActivity().startAppSearch(btnSearch);
								}
							} else if (searchPopup != null) {
								searchPopup.release(event.getRawX(), event.getRawY());
							}
							break;
					}

					return true;
				}
			});
			btnSearch.setOnKeyListener(new KeyForwarder2(this));

			btnClear.setOnClickListener(this);
		}

		setupGridView();
		setSoundEffectsEnabled(false);
	}

	/**
	 * Calls updateLabel with the item and label; on success it dismisses the tile menu, otherwise
	 * it shows a failure toast. onDeleteItem reaches it.
	 */
	private void addItemToFolder(AppInfo item, String label) {
		if (AppSettings2.getInstance(getContext()).updateLabel(item, label)) {
			MenuLayout.dismiss();
		} else {
			Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only when the count differs, so repeated layout passes cost nothing. A grid is sized to
	 * exactly numColumns times cellWidth, while a list fills its parent. The adapter refresh is
	 * posted so that it runs after the new column count takes effect.
	 */
	private void setColumns(int numColumns) {
		if (gridView.getNumColumns() != numColumns) {
			gridView.setNumColumns(numColumns);
			post(new AppDrawerNotifyRunnable(this));

			ViewGroup.LayoutParams lp = gridView.getLayoutParams();
			lp.width = listMode ? ViewGroup.LayoutParams.MATCH_PARENT : numColumns * cellWidth;
			((ViewGroup) gridView.getParent()).updateViewLayout(gridView, lp);
		}
	}

	/**
	 * Recomputes insets, paddings and the title and menu bar geometry. One branch covers an
	 * activity with a separate app drawer, where the title is hidden; the other covers this page
	 * used as a normal page, where the title is visible and its height equals the grid's top
	 * padding. After the branches it applies search-bar padding, the column count and the menu
	 * button or bottom margin.
	 */
	private void updateLayout2() {
		MainActivity context = getActivity();
		if (CommonUtils.hasNavigationBar(getActivity())) {
			titleView.setPadding(0, CommonUtils.getTopSystemInset(context), 0, 0);
		}

		int numColumns = getNumColumns();
		int sizeBottom = hideMenuBar
				? getResources().getDimensionPixelSize(R.dimen.l_kit_fb_size_small)
				: getResources().getDimensionPixelSize(R.dimen.menu_bar_height);
		ViewGroup frameGrid = (ViewGroup) gridView.getParent();
		boolean tablet = AppSettings.getBoolean(context, "tabletMode", false);
		int insetLeft;
		int insetRight;
		int insetBottom;
		int glistPaddingTop;
		if (context.hasAppDrawer()) {
			// In tablet mode the grid frame sits above the menu bar with a right margin of half a
			// cell. This matches the extra half cell in getDesiredPageWidthInTabletMode.
			if (tablet) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameGrid.getLayoutParams();
				lp.addRule(RelativeLayout.ABOVE, R.id.layoutMenuBar);
				lp.rightMargin = cellWidth / 2;
				((RelativeLayout) frameGrid.getParent()).updateViewLayout(frameGrid, lp);
				gridView.setPadding(0, 0, 0, 0);
				insetLeft = insetRight = insetBottom = 0;
			} else {
				int gridPaddingTop;
				if (CommonUtils.hasNavigationBar(context)) {
					insetLeft = CommonUtils.getLeftSystemInset(context);
					gridPaddingTop = CommonUtils.getTopSystemInset(context);
					insetRight = CommonUtils.getRightSystemInset(context);
					insetBottom = CommonUtils.getBottomSystemInset(context);
				} else {
					gridPaddingTop = insetLeft = insetRight = insetBottom = 0;
				}

				// For one-hand mode in portrait, the top padding pushes the rows down so that they
				// end near the bottom. Example: height 2000, width 1080, 5 columns, no bottom
				// inset, 150 px bar: 1080/5*5 = 1080, 2000-1080-0-150 = 770, then the maximum with
				// cellWidth.
				if (context.getOrientation() == Configuration.ORIENTATION_PORTRAIT && !isOneHandMode() && AppSettings.getBoolean(context, "oneHandMode", false)) {
					// adapter must already exist here, which holds because the constructor calls
					// setupGridView before any layout pass.
					int columns = adapter.getColumnsForSections(tablet);
					gridPaddingTop = Math.max(cellWidth, getHeight() - getWidth() / columns * columns - insetBottom - (hideMenuBar ? 0 : getResources().getDimensionPixelSize(R.dimen.menu_bar_height)));
				}
				gridView.setPadding(0, gridPaddingTop, 0, sizeBottom + insetBottom);
			}

			frameGrid.setPadding(insetLeft, 0, insetRight, 0);
			titleView.setVisibility(View.INVISIBLE);
		} else {
			if (tablet) {
				RelativeLayout.LayoutParams rlrGlist = (RelativeLayout.LayoutParams) frameGrid.getLayoutParams();
				rlrGlist.removeRule(RelativeLayout.ABOVE);
				rlrGlist.rightMargin = 0;
				((RelativeLayout) frameGrid.getParent()).updateViewLayout(frameGrid, rlrGlist);
			}

			if (CommonUtils.hasNavigationBar(context)) {
				insetLeft = CommonUtils.getLeftSystemInset(context);
				insetRight = CommonUtils.getRightSystemInset(context);
				insetBottom = CommonUtils.getBottomSystemInset(context);
			} else {
				insetRight = insetLeft = insetBottom = 0;
			}

			if (context.getOrientation() == Configuration.ORIENTATION_PORTRAIT && !tablet && !isOneHandMode() && AppSettings.getBoolean(getContext(), "oneHandMode", false)) {
				int columns = adapter.getColumnsForSections(tablet);
				glistPaddingTop = Math.max(cellWidth, getHeight() - getWidth() / columns * columns - insetBottom - (hideMenuBar ? 0 : getResources().getDimensionPixelSize(R.dimen.menu_bar_height)));
			} else {
				// Without one-hand mode, the title area is the larger of a tile and the title's
				// top padding plus the folder label height.
				glistPaddingTop = Math.max(cellWidth, titleView.getPaddingTop() + context.getResources().getDimensionPixelSize(R.dimen.folder_label_height));
			}
			gridView.setPadding(0, glistPaddingTop, 0, sizeBottom + insetBottom);
			frameGrid.setPadding(insetLeft, 0, insetRight, 0);
			titleView.setPadding(insetLeft, titleView.getPaddingTop(), insetRight, 0);

			ViewGroup.LayoutParams lp2 = titleView.getLayoutParams();
			// The title is made exactly as tall as the grid's top padding, so the first row starts
			// right under it.
			lp2.height = glistPaddingTop;
			((ViewGroup) titleView.getParent()).updateViewLayout(titleView, lp2);

			titleView.setVisibility(View.VISIBLE);
		}

		// While the search bar panel is up, the top padding is replaced by the menu button size,
		// adjusted by the status bar height minus the grid's screen y when there is a navigation
		// bar.
		if (isOneHandMode()) {
			int[] buf = new int[2];
			gridView.getLocationOnScreen(buf);
			int paddingTop = getResources().getDimensionPixelSize(R.dimen.menu_button_size)
					+ (CommonUtils.hasNavigationBar(context) ? CommonUtils.getStatusBarHeight(context) - buf[1] : 0);
			gridView.setPadding(gridView.getPaddingLeft(), paddingTop, gridView.getPaddingRight(), gridView.getPaddingBottom());
		}

		setColumns(numColumns);
		// In list mode the rows depend on the new width, so they are rebuilt even when setColumns
		// skipped its refresh.
		if (listMode) {
			adapter.notifyDataSetChanged();
		}

		if (hideMenuBar) {
			RelativeLayout.LayoutParams buttonLp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
			// leftMargin is the base gap. The button clears the half-cell tablet margin or the
			// right inset, and it sits above the bottom inset.
			buttonLp.rightMargin = tablet && context.hasAppDrawer() ? cellWidth / 2 + buttonLp.leftMargin : buttonLp.leftMargin + insetRight;
			buttonLp.bottomMargin = insetBottom + buttonLp.leftMargin;
			((ViewGroup) menuButton.getParent()).updateViewLayout(menuButton, buttonLp);
		} else {
			View fmargin = findViewById(R.id.frameBottomMargin);
			ViewGroup.LayoutParams lp3 = fmargin.getLayoutParams();
			lp3.height = insetBottom;
			((ViewGroup) fmargin.getParent()).updateViewLayout(fmargin, lp3);
		}

		((ViewGroup) findViewById(R.id.layoutMenuBar))
				.setPadding(insetLeft, 0, insetRight, 0);
	}

	/**
	 * which is the chosen row of the options list built in showOptions: 0 opens the icon menu and
	 * 1 opens a text dialog prefilled with the item's custom label and its label.
	 */
	private void onItemMenuClick(final AppInfo item, AdapterView<?> adapterView, View view, int which, long id) {
		switch (which) {
		case 0:
			getActivity().showIconMenu(getContext().getString(R.string.icon), new OwnerCallback(this, item));
			break;
		case 1:
			CommonUtils.showTextInputDialog(getActivity(), null, getContext().getString(R.string.label), item.getCustomLabel(), item.getLabel(getContext()), null, new StringCallbackAdapter(this, item));
			break;
		}
	}

	/**
	 * Load that is not forced, so it is skipped while a tile menu is showing.
	 */
	private void reload(boolean stayOnTop) {
		loadItems(stayOnTop, false);
	}

	/**
	 * Re-reads sortBy and tvApps, resets sortMode and refreshes the header at once, then queues
	 * the load. In the task, execute gathers apps for the current query and tag. Unless the hidden
	 * tag is selected, it removes hidden items and applies the folder filter, except during a
	 * search with "searchInFolder" on. It drops TV apps unless they are enabled, and saves the
	 * result if the task is still current. run then replaces items and redraws.
	 */
	private void loadItems(final boolean stayOnTop, boolean force) {
		if (!force && MenuLayout.isShowing()) {
			return;
		}

		gridView.clearAnimations();
		sortBy = AppSettings.getInt(getContext(), "sortBy", 0);
		tvApps = AppSettings.getBoolean(getContext(), "tvApps", false);
		sortMode = 0;
		updateSearchHeader();
		loader = new TaskQueue.Task() {
			private ArrayList<AppInfo> loaded;

			@Override
			public void execute() {
				AppSettings2 ext = AppSettings2.getInstance(getContext());
				loaded = ext.getApps(searchQuery, searchTag);
				if (!TextUtils.equals(searchTag, '#' + getContext().getString(R.string.hidden_items))) {
					ext.removeHiddenItems(loaded);

					if ((searchQuery != null || searchTag != null) && AppSettings.getBoolean(getContext(), "searchInFolder", true)) {
						// do nothing
					} else {
						ext.applyFolderFilter(loaded);
					}
				}

				if (!tvApps) {
					ext.removeTvApps(loaded);
				}

				// Only the newest task saves, so a stale result cannot overwrite the stored order.
				if (loader == this) {
					ext.saveItems(loaded);
				}
			}

			@Override
			public void run() {
				// A stale task does nothing when run, because a newer loader has replaced it.
				if (loader == this) {
					loader = null;
					// When a target is waiting and sortBy is not 0, the scroll-preparing
					// stopScroll is skipped and DeferredRunnable is posted on the settings handler
					// after the redraw.
					boolean postScan = searchTarget != null && sortBy != 0;
					if (stayOnTop && !postScan) {
						stopScroll();
					}

					items.clear();

					// For a one-character query, items whose display title shares its initial with
					// the query (per isSameInitial) come first, then the rest, each group in
					// loaded order. Example: query "b" and loaded [Apple, Bing, Cat, Bus] give
					// [Bing, Bus, Apple, Cat]. Setting moved entries to null keeps them out of the
					// second pass.
					if (searchQuery != null && searchQuery.length() == 1) {
						Context context = getContext();

						for (int i = 0; i < loaded.size(); ++i) {
							AppInfo item = loaded.get(i);
							CharSequence label = item.getDisplayTitle(context);
							if (AppSettings2.getInstance(getContext()).isSameInitial(label.charAt(0), searchQuery.charAt(0))) {
								items.add(item);
								loaded.set(i, null);
							}
						}

						for (int i = 0; i < loaded.size(); ++i) {
							AppInfo item = loaded.get(i);
							if (item != null) {
								items.add(item);
							}
						}
					} else {
						items.addAll(loaded);
					}

					adapter.notifyDataSetChanged();
					if (postScan) {
						AppSettings2.getInstance(getContext()).getHandler().post(new DeferredRunnable(AppDrawerView.this));
					}
				}
			}
		};

		AppSettings2.getInstance(getContext()).getTaskQueue().add(loader);
	}

	// Scrolls only when the target lies below the last visible row. When the target is not
	// in items, indexOf gives -1 and nothing happens. The target is revealed once.
	void revealSearchTarget() {
		int pos = items.indexOf(searchTarget);
		searchTarget = null;
		if (gridView.getLastVisiblePosition() < pos) {
			gridView.setSelection(pos);
			gridView.smoothScrollToPosition(pos);
			// The view slides up from a tenth of its height, e.g. 200 px for a 2000 px view, over
			// 150 ms with a cubic deceleration.
			TranslateAnimation anim = new TranslateAnimation(0, 0, getHeight() / 10, 0);
			anim.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic));
			anim.setDuration(150);
			startAnimation(anim);
		}
	}

	/**
	 * Passes the text to removeFolder on the shared settings; the dialog and which are not
	 * consulted. onRemoveHistory reaches it.
	 */
	private void removeFromHistory(String searchQuery, DialogInterface dialog, int which) {
		AppSettings2.getInstance(getContext()).removeFolder(searchQuery);
	}

	/**
	 * Chooses the bar width and colors. Custom colors come from settings. The tablet app drawer
	 * layout gets a transparent bar with white icons and is narrowed by half a cell, matching the
	 * grid's right margin. Otherwise the theme decides between a dark and a white bar.
	 */
	private void updateMenuBarColors() {
		MainActivity context = getActivity();
		View menuBar = findViewById(R.id.layoutMenuBar);
		ViewGroup.LayoutParams lp = menuBar.getLayoutParams();
		boolean tablet = AppSettings.getBoolean(getContext(), "tabletMode", false);
		if (AppSettings.getBoolean(context, "appdrawerCustomMenuColors", false)) {
			if (tablet && context.hasAppDrawer()) {
				lp.width = getWidth() - cellWidth / 2;
			} else {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			setMenuBarStyle(
					AppSettings.getInt(context, "appdrawerMenuBar", Color.WHITE),
					AppSettings.getInt(context, "appdrawerMenuButtons", Color.DKGRAY));
		} else if (tablet && context.hasAppDrawer()) {
			lp.width = getWidth() - cellWidth / 2;
			setMenuBarStyle(Color.TRANSPARENT, Color.WHITE);
		} else {
			boolean darkTheme = AppSettings.isDarkTheme(context);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			if (darkTheme) {
				setMenuBarStyle(getResources().getColor(R.color.l_kit_background_dark), Color.WHITE);
			} else {
				setMenuBarStyle(Color.WHITE, Color.DKGRAY);
			}
		}

		((ViewGroup) menuBar.getParent()).updateViewLayout(menuBar, lp);
	}

	/**
	 * The header shows the temporary sort name or, with no temporary sort, the query or the tag,
	 * e.g. tag "#work" with no query shows "work". A null text means nothing is filtered: the
	 * normal buttons return and the back handler is removed. Otherwise only the clear button shows
	 * and Back is routed to onBack, which clears the search.
	 */
	private void updateSearchHeader() {
		String text;
		switch (sortMode) {
		case 1:
			text = getContext().getString(R.string.by_name);
			break;
		case 2:
			text = getContext().getString(R.string.recently_installed);
			break;
		case 3:
			text = getContext().getString(R.string.recently_updated);
			break;
		default:
			text = searchQuery == null && searchTag != null && searchTag.startsWith("#") ? searchTag.substring(1) : searchQuery != null ? searchQuery : searchTag;
			break;
		}
		searchText.setText(text);

		if (text == null) {
			if (hideMenuBar) {
				CommonUtils.setVisibilityWithFade(getContext(), menuButton, View.VISIBLE);
			} else {
				CommonUtils.setVisibilityWithFade(getContext(), btnSort, View.VISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnTag, View.VISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnSearch, View.VISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnClear, INVISIBLE);
			}
			getActivity().removeBackHandler(AppDrawerView.this);
		} else {
			if (hideMenuBar) {
				CommonUtils.setVisibilityWithFade(getContext(), menuButton, View.INVISIBLE);
			} else {
				CommonUtils.setVisibilityWithFade(getContext(), btnSort, View.INVISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnTag, View.INVISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnSearch, View.INVISIBLE);
				CommonUtils.setVisibilityWithFade(getContext(), btnClear, View.VISIBLE);
			}
			getActivity().addBackHandler(AppDrawerView.this);
		}

		updateAddButton(AppSettings.getBoolean(getContext(), "locked", false));
	}

	/**
	 * which comes from the sort menu. Values 1 to 3 sort the loaded items in memory without saving
	 * and keep them until the next load or drag. Value 0, or any other value, reloads the stored
	 * order. Each comparator breaks ties by display title using a Collator for the settings
	 * locale.
	 */
	private void sortItems(AdapterView<?> adapterView, View view, int which, long id) {
		sortMode = which;
		switch (which) {
		case 1: // name
			// Shortcuts come before all other items, and each group is then ordered
			// alphabetically.
			Comparator<AppInfo> nameCompare = new Comparator<AppInfo>() {
				private Collator collator = Collator.getInstance(AppSettings2.getInstance(getContext()).getLocale());

				@Override
				public int compare(AppInfo left, AppInfo right) {
					boolean leftShortcut = left.isShortcut();
					boolean rightShortcut = right.isShortcut();

					if (leftShortcut && !rightShortcut) {
						return -1;
					} else if (!leftShortcut && rightShortcut) {
						return 1;
					} else {
						return collator.compare(left.getDisplayTitle(getContext()).toString(),
								right.getDisplayTitle(getContext()).toString());
					}
				}
			};
			// The grid animation is prepared before reordering so that the change can animate, but
			// only when the grid is idle.
			stopScroll();
			Collections.sort(items, nameCompare);
			adapter.notifyDataSetChanged();
			break;
		case 2: // installed
			// Newest install first; for example, install times 300 and 100 put the 300 item before
			// the 100 item.
			Comparator<AppInfo> installedCompare = new Comparator<AppInfo>() {
				private Collator collator = Collator.getInstance(AppSettings2.getInstance(getContext()).getLocale());

				@Override
				public int compare(AppInfo left, AppInfo right) {
					if (left.getFirstInstallTime() < right.getFirstInstallTime()) {
						return 1;
					} else if (left.getFirstInstallTime() > right.getFirstInstallTime()) {
						return -1;
					} else {
						return collator.compare(left.getDisplayTitle(getContext()).toString(),
								right.getDisplayTitle(getContext()).toString());
					}
				}
			};
			stopScroll();
			Collections.sort(items, installedCompare);
			adapter.notifyDataSetChanged();
			break;
		case 3: // updated
			Comparator<AppInfo> updatedCompare = new Comparator<AppInfo>() {
				private Collator collator = Collator.getInstance(AppSettings2.getInstance(getContext()).getLocale());

				@Override
				public int compare(AppInfo left, AppInfo right) {
					if (left.getLastUpdateTime() < right.getLastUpdateTime()) {
						return 1;
					} else if (left.getLastUpdateTime() > right.getLastUpdateTime()) {
						return -1;
					} else {
						return collator.compare(left.getDisplayTitle(getContext()).toString(),
								right.getDisplayTitle(getContext()).toString());
					}
				}
			};
			stopScroll();
			Collections.sort(items, updatedCompare);
			adapter.notifyDataSetChanged();
			break;
		default:
			reload(true);
			break;
		}

		updateSearchHeader();
	}

	private void reloadForQuery() {
		reload(CommonUtils.isViewVisibleOnScreen(AppDrawerView.this));
	}

	/**
	 * Handles the ids of the add, sort and clear bar buttons; other ids are ignored.
	 */
	private void onMenuButtonClicked(int resId) {
		switch (resId) {
		case R.id.btnAdd:
			startAddFolder();
			break;
		case R.id.btnSort:
			showSortMenu();
			break;
		case R.id.btnClear:
			clearSearch();
			break;
		}
	}

	private void reloadAll() {
		reload(true);
	}

	static void runMenuCloseAnimation(RepeatingAnimator group, View view) {
		group.updateRepeatCount();
	}

	/**
	 * While a tile menu is open, repeats a shrink to 97% around the source view's center with a
	 * RepeatingAnimator built with 250L. The group is handed to the menu's close listener through
	 * MenuClickListener2.
	 */
	static void animateMenuSource() {
		if (MenuLayout.isShowing()) {
			RepeatingAnimator group = new RepeatingAnimator(250L);
			View source = MenuLayout.getInstance().getSource();
			if (source != null) {
				group.startRepeating(source,
						new ScaleAnimation(1.0f, 0.97f, 1.0f, 0.97f, source.getWidth() / 2.0f,
						source.getHeight() / 2.0f));
				MenuLayout.getInstance().setOnMenuCloseListener(new MenuClickListener2(group));
			}
		}
	}

	/**
	 * Records a launch for the item's package key through recordLaunch.
	 */
	private void toggleFavorite(AppInfo item) {
		AppSettings2.getInstance(getContext()).recordLaunch(item.getPackageKey());
	}

	/**
	 * If the search bar is up, it is closed and the layout redone, and the TileStopRunnable for
	 * the holder is posted 200 ms later instead of launching at once. In both cases ItemApplyTask
	 * for the item follows 1000 ms after the call.
	 */
	private void launchItem(TileHolder holder, AppInfo item) {
		if (searchBarShown) {
			searchBarShown = false;
			updateLayout2();
			postDelayed(new TileStopRunnable(holder), 200L);
		} else {
			holder.onLaunch();
		}

		postDelayed(new ItemApplyTask(AppDrawerView.this, item), 1000L);
	}

	private void showItemMenu(AppInfo item, View tile) {
		onItemAction(tile, item);
	}

	/**
	 * Dispatches on the icon resource at which rather than on the index, so the same handler works
	 * for the locked menu (three entries) and the unlocked one (four entries).
	 */
	private void onMenuItemSelected(Integer[] icons, AdapterView<?> adapterView, View view, int which, long id) {
		ListPopup.dismiss();
		int resId = icons[which];
		if (resId == R.drawable.ic_add) {
			startAddFolder();
		} else if (resId == R.drawable.ic_sort) {
			showSortMenu();
		} else if (resId == R.drawable.ic_tag) {
			openTagPopup(menuButton);
		} else if (resId == R.drawable.ic_search) {
			if (AppSettings.getBoolean(getContext(), "appdrawerSP", true)) {
				openSearchPopup(menuButton);
			} else {
				getActivity().startAppSearch(menuButton);
			}
		}
	}

	/**
	 * Creates the slide animation for one child. Once the index reaches the last child, the
	 * creator is removed so that later layouts of the grid create no more entrance animations.
	 */
	private Animation createItemAnimation(View view, long duration, int index) {
		Animation anim = listMode
				? TileAnimations.createSlideFromRightAnimation(gridView, index, view, duration)
				: TileAnimations.createSlideUpAnimation(gridView, index, view, duration);
		if (index >= gridView.getChildCount() - 1) {
			gridView.setItemAnimationCreator(null);
		}
		return anim;
	}

	private void resetLongPress() {
		searchBarShown = false;
		updateLayout2();
	}

	private void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

    public static void refreshLayout(AppDrawerView page) {
		page.updateLayout2();
	}

	/**
	 * Draws the bar background as a rounded rectangle with a radius of half the bar height and
	 * tints the icon, the first child of each button, and the search text. It does nothing when
	 * the bar is hidden.
	 */
	private void setMenuBarStyle(int background, int foreground) {
		if (!hideMenuBar) {
			((ImageView) findViewById(R.id.imageMenuBg)).setImageDrawable(BitmapLoader.createRoundedRect((float) getResources().getDimensionPixelSize(R.dimen.menu_bar_height) / 2, background, 0, 0));
			((ImageView) ((ViewGroup) btnAdd).getChildAt(0)).setColorFilter(foreground);
			((ImageView) ((ViewGroup) btnSort).getChildAt(0)).setColorFilter(foreground);
			((ImageView) ((ViewGroup) btnTag).getChildAt(0)).setColorFilter(foreground);
			((ImageView) ((ViewGroup) btnSearch).getChildAt(0)).setColorFilter(foreground);
			((ImageView) ((ViewGroup) btnClear).getChildAt(0)).setColorFilter(foreground);
			searchText.setTextColor(foreground);
		}

	}

	/**
	 * Opens the folder editor through ACTION_EDIT on a folder URI with a fresh hex id; the
	 * editor's result comes back in onFolderEdited.
	 */
	private void startAddFolder() {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Folder.buildUri(HexIdGenerator.nextHexId()));
		getActivity().startActivityWithCallback(intent, R.string.folder, new ResultHost.ResultCallback() {
			@Override
			public void onResult(ResultHost host, int requestCode, int result, Intent data) {
				onFolderEdited(result, data);
			}
		});
	}

	/**
	 * The folder editor returns the folder's id and whether it was saved. A saved new folder
	 * becomes the search target, which the next load scrolls into view.
	 */
	private void onFolderEdited(int result, Intent data) {
		if (result == Activity.RESULT_OK && data != null && data.getBooleanExtra("EditAppFolderActivity.extra.MODIFIED", false)) {
			searchTarget = AppSettings2.getInstance(getContext()).findFolder(data.getStringExtra("EditAppFolderActivity.extra.ID"));
			// The reload does not stay on top, and the new searchTarget decides the scroll
			// instead.
			reload(false);
		}
	}

	/**
	 * Classifies the pointer as in the top strip, the bottom strip or neither, ignoring a strip
	 * the grid cannot scroll further toward. Example: grid top on screen at 300 and edgeSize 100:
	 * y = 350 is the top edge unless already at top. On a change it restarts the one-second timer
	 * for scrollPage, or cancels it when leaving the edges.
	 */
	private void autoScrollCheck(int pointerY) {
        gridView.getLocationOnScreen(locationBuf);
		int newEdge = 0;

		if (pointerY < edgeSize + locationBuf[1]) {
			if (!gridView.isAtTop()) {
				newEdge = 1;
			}
		} else if (pointerY > gridView.getHeight() + locationBuf[1] - edgeSize) {
			if (!gridView.isAtBottom()) {
				newEdge = 2;
			}
		}

		if (scrollEdge != newEdge) {
			scrollEdge = newEdge;

			Runnable runnable = autoScrollRunnable;
			if (newEdge == 0) {
				if (runnable != null) {
					removeCallbacks(runnable);

					autoScrollRunnable = null;
				}
			} else {
				if (runnable == null) {
					autoScrollRunnable = new RefreshRunnable5(this);
				} else {
					removeCallbacks(runnable);
				}

				// The first step comes a full second after reaching an edge, so a brief pass over
				// an edge does not scroll.
				postDelayed(autoScrollRunnable, 1000L);
			}
		}
	}

	/**
	 * The message reflects the current state, so it offers to show a hidden item or hide a visible
	 * one; the positive button runs ItemActionListener.
	 */
	private void confirmHideShow(final AppInfo item) {
		AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
		builder.setTitle(R.string.confirm).setMessage(item.isHidden(getContext()) ? R.string.show_this : R.string.hide_this);
		builder.setPositiveButton(android.R.string.yes, new ItemActionListener(AppDrawerView.this, item));
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	/**
	 * Apps get a two-row choice list (icon, text) handled by onItemMenuClick. Any other item opens
	 * the editor through ACTION_EDIT on a folder URI built from its package key.
	 */
	private void showOptions(AppInfo item) {
		if (item.hasAppInfo()) {
			Integer[] icons = new Integer[]{
					R.drawable.ic_icon,
					R.drawable.ic_text
			};
			Resources res = getActivity().getResources();
			ListPopup.showListWithChoice(getContext(), getActivity(), null, res.getString(R.string.options), icons, res.getStringArray(R.array.menu_application_options_entries), null, 1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new ItemClickListener2(AppDrawerView.this, item), null);
		} else {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setData(Folder.buildUri(item.getPackageKey()));
			getActivity().startActivity(intent);
		}
	}

	/**
	 * True only while the search bar is flagged as shown and the activity's top panel child really
	 * is a SearchBarView.
	 */
	private boolean isOneHandMode() {
		if (searchBarShown) {
			return getActivity().getTopPanelChild() instanceof SearchBarView;
		} else {
			return false;
		}
	}

	/**
	 * Apps go to the system uninstall for their package and user, shortcuts get a confirmation
	 * dialog, and any other item gets nothing.
	 */
	private void confirmRemove(final AppInfo item) {
		if (item.hasAppInfo()) {
			LauncherCompat.getInstance().uninstallPackage(getActivity(), item.getAppInfo().getComponentName().getPackageName(), item.getAppInfo().getUser());
		} else if (item.isShortcut()) {
			final String packageKey = item.getPackageKey();

			AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
			builder.setTitle(R.string.confirm).setMessage(R.string.remove_this);
			builder.setPositiveButton(android.R.string.yes, new KeyedDialogClickListener(AppDrawerView.this, packageKey));
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
		}
	}

	/**
	 * Each step moves one tile (twice edgeSize) plus the part of the edge row that is already
	 * partly hidden. Example: step 200 with the first child's top at -50 scrolls by -250. The step
	 * re-posts itself every second until the grid reaches that end, then resets scrollEdge to 0.
	 */
	private void scrollPage() {
		int step = edgeSize * 2;
		switch (scrollEdge) {
		case 1: // top edge
			if (gridView.isAtTop()) {
				scrollEdge = 0;
			} else {
				gridView.smoothScrollBy(-step + gridView.getChildAt(0).getTop(), 400);
				performHapticFeedback(0);
				postDelayed(autoScrollRunnable, 1000L);
			}
			break;
		case 2: // bottom edge
			if (gridView.isAtBottom()) {
				scrollEdge = 0;
			} else {
				gridView.smoothScrollBy(
						step + gridView.getChildAt(gridView.getChildCount() - 1).getBottom() - gridView.getHeight(),
						400);
				performHapticFeedback(0);
				postDelayed(autoScrollRunnable, 1000L);
			}
			break;
		}
	}

	/**
	 * The three sort rows are fixed, and the first row's icon depends on the stored sortBy (0, 1
	 * or 2; any other value leaves it as 0).
	 */
	private void showSortMenu() {
		Integer[] icons = new Integer[]{
				0,
				R.drawable.ic_by_name,
				R.drawable.ic_download,
				R.drawable.ic_update
		};
		switch (sortBy) {
		case 0:
			icons[0] = R.drawable.ic_favorite;
			break;
		case 1:
			icons[0] = R.drawable.ic_edit;
			break;
		case 2:
			icons[0] = R.drawable.ic_by_name;
			break;
		}

		Resources res = getActivity().getResources();
		ListPopup.showListWithChoice(getContext(), getActivity(), null, res.getString(R.string.sorting_order), icons, res.getStringArray(R.array.menu_appdrawer_temp_sort_entries), null, 1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new GridItemClickForwarder(AppDrawerView.this), null);
	}


	private void invalidateView(View view, boolean selected) {
		gridView.invalidate();
	}

	/**
	 * Despite the name, this only calls prepareAnimation, and only while the grid is idle; a
	 * scroll in progress is left untouched.
	 */
	private void stopScroll() {
		if (gridView != null && gridView.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			gridView.prepareAnimation();
		}
	}

	/**
	 * Dragging needs an unlocked launcher and loaded settings, and only apps and shortcuts can be
	 * dragged. The drag data is a half-transparent AppTile, and the shadow is a bitmap of the tile
	 * (in list mode, of its icon frame only). draggedItem is set and the adapter redrawn before
	 * the drag starts, so the source cell can already reflect the drag.
	 */
	private void startDrag(int position) {
		Context context = getContext();
		if (!AppSettings.getBoolean(context, "locked", false) && (AppSettings2.getInstance(getContext()).isLoaded())) {
			View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
			AppInfo item = (AppInfo) adapter.getItem(position);

			AppTile itemView;
			if (item.hasAppInfo()) {
				itemView = new AppTile(getContext(), item.getAppInfo());
			} else if (item.isShortcut()) {
				itemView = new AppTile(getContext());
				itemView.setItem(item);
			} else {
				return;
			}

			itemView.setAlpha(0.5f);
			DragShadow dragShadow = new DragShadow();
			dragShadow.setData(itemView);
			Bitmap bitmap = CommonUtils.captureViewBitmap(listMode ? view.findViewById(R.id.frameIcon) : view);
			dragShadow.setShadow(new BitmapDrawable(getResources(), bitmap));
			draggedItem = item;
			adapter.notifyDataSetChanged();
			if (listMode) {
				getActivity().getDragState().startDrag(this, dragShadow, CommonUtils.getViewScreenRect(view.findViewById(R.id.frameIcon)), true, true);
			} else {
				getActivity().getDragState().startDrag(this, dragShadow, CommonUtils.getViewScreenRect(view), true, true);
			}
		}
	}

	private void showMainMenu(View view) {
		showAddMenu(getContext(), view);
	}

	/**
	 * Returns false when no temporary sort, tag or query is active, which tells onBack that Back
	 * was not used. Otherwise it runs a forced search with no query and no tag.
	 */
	private boolean clearSearch() {
		if (sortMode <= 0 && searchTag == null && searchQuery == null) {
			return false;
		}

		search(null, null, CommonUtils.isViewVisibleOnScreen(AppDrawerView.this), true);
		return true;
	}

	/**
	 * Enter or D-pad center key-down opens the tag popup from the tag button; all other keys and
	 * key-ups pass through.
	 */
	private boolean onBtnKey(View view, int keyCode, KeyEvent event) {
		if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
				|| event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		} else {
			openTagPopup(btnTag);
			return true;
		}
	}

	/**
	 * The Info button is wired only for apps and is hidden for other items. The hide/show button's
	 * icon and description follow the item's current hidden state.
	 */
	private void showTileMenu(View tileView, int index) {
		Resources res = getResources();

		// show menu
		RelativeLayout tileMenu = MenuLayout.show(
				(Activity) getContext(),
				tileView,
				R.layout.menu_tile_item,
				res.getDimensionPixelSize(R.dimen.menu_button_size),
				res.getDimensionPixelSize(R.dimen.menu_button_padding),
				true);

		AppInfo item = (AppInfo) gridView.getItemAtPosition(index);
		ItemClickListener3 listener = new ItemClickListener3(AppDrawerView.this, item);

		if (item.hasAppInfo()) {
			tileMenu.findViewById(R.id.btnInfo).setOnClickListener(listener);
		} else {
			tileMenu.findViewById(R.id.btnInfo).setVisibility(View.GONE);
		}

		tileMenu.findViewById(R.id.btnRemove).setOnClickListener(listener);
		tileMenu.findViewById(R.id.btnOptions).setOnClickListener(listener);
		tileMenu.findViewById(R.id.btnHideShow).setOnClickListener(listener);

		ImageView iv = (ImageView) tileMenu.findViewById(R.id.btnHideShow);
		if (item.isHidden(getContext())) {
			iv.setImageResource(R.drawable.ic_btn_show);
			iv.setContentDescription(getContext().getString(R.string.show));
		} else {
			iv.setImageResource(R.drawable.ic_btn_hide);
			iv.setContentDescription(getContext().getString(R.string.hide));
		}
	}

	/**
	 * The icon and label arrays run in parallel. When locked, the new-folder entry is left out of
	 * both, so onMenuItemSelected matches by icon and not by position.
	 */
	private void showAddMenu(Context context, View view) {
		Integer[] icons;
		String[] labels;
		if (getActivity().isLocked()) {
			icons = new Integer[]{
					R.drawable.ic_sort,
					R.drawable.ic_tag,
					R.drawable.ic_search
			};
			labels = new String[]{
					context.getString(R.string.sort),
					context.getString(R.string.tag),
					context.getString(R.string.search)
			};
		} else {
			icons = new Integer[]{
					R.drawable.ic_add,
					R.drawable.ic_sort,
					R.drawable.ic_tag,
					R.drawable.ic_search
			};
			labels = new String[]{
					context.getString(R.string.new_folder),
					context.getString(R.string.sort),
					context.getString(R.string.tag),
					context.getString(R.string.search)
			};
		}
		ListPopup.showList(context, getActivity(), view, context.getString(R.string.app_drawer), icons, labels, 1, new ArrayItemClickForwarder(AppDrawerView.this, icons));
	}

	/**
	 * Enter or D-pad center key-down opens the initials popup, or the activity's app search when
	 * "appdrawerSP" is off.
	 */
	private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
		if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
				|| event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		} else {
			if (AppSettings.getBoolean(getContext(), "appdrawerSP", true)) {
				openSearchPopup(btnSearch);
			} else {
				getActivity().startAppSearch(btnSearch);
			}
			return true;
		}
	}

	private HeaderSelector openQuickScroll() {
		HeaderSelector popup = new HeaderSelector(getContext(), AppDrawerView.this);
		getActivity().showPanel(popup, this);
		return popup;
	}

	/**
	 * The panel reads "appdrawerVSP" and the menu bar gravity from settings, and the pressed view
	 * is passed to it.
	 */
	private SearchInitialsPanel openSearchPopup(View pressed) {
		SearchInitialsPanel popup = new SearchInitialsPanel(getContext(), AppDrawerView.this, pressed,
				AppSettings.getBoolean(getContext(), "appdrawerVSP", false),
				AppSettings.getInt(getContext(), "appdrawerMenuBarGravity", Gravity.RIGHT));
		getActivity().showPanel(popup, this);
		return popup;
	}

	/**
	 * Flips the hidden flag. When an item has just become hidden, the tip with id 2 is tried
	 * first; if show returns null for it, the tip with id 3 is tried with the tip_items_hidden
	 * text. A failed update shows a toast.
	 */
	private void hideItem(final AppInfo item, DialogInterface dialog, int which) {
		MenuLayout.dismiss();
		if (AppSettings2.getInstance(getContext()).setHidden(item, !item.isHidden(getContext()))) {
			if (item.isHidden(getContext())) {
				MainActivity context = getActivity();
				RelativeLayout vg = TipLayout.show(context, 2, R.layout.tip_item_hidden, R.id.neverShowTips, true);
				if (vg != null) {
					TipLayout.setTipShown(context, 2, true);
				} else {
					vg = TipLayout.show(context, 3, R.layout.tip_item_hidden, R.id.neverShowTips, true);
					if (vg != null) {
						TipLayout.setTipShown(context, 3, true);
						((TextView) vg.findViewById(R.id.text1)).setText(R.string.tip_items_hidden);
					}
				}
			}
		} else {
			Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	private TagPopupLayout openTagPopup(View pressed) {
		TagPopupLayout popup = new TagPopupLayout(getContext(), AppDrawerView.this, pressed);
		// Bottom padding equal to the tag button's height is added to the popup.
		popup.setPadding(0, 0, 0, btnTag.getHeight());
		popup.setupAdapter();
		getActivity().showPanel(popup, this);
		return popup;
	}

	/**
	 * Stops pending scroll steps and resets the edge, so a finished or abandoned drag cannot keep
	 * scrolling.
	 */
	private void cancelAutoScroll() {
		Runnable runnable = autoScrollRunnable;
		if (runnable != null) {
			removeCallbacks(runnable);

			scrollEdge = 0;
			autoScrollRunnable = null;
		}
	}

	/**
	 * Passes the label to updateIcon; a false result shows a failure toast.
	 */
	private void removeFromFolder(AppInfo item, String label) {
		if (!AppSettings2.getInstance(getContext()).updateIcon(item, label)) {
			Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The add button shows only when unlocked and when no query, tag or temporary sort is active.
	 */
	private void updateAddButton(boolean locked) {
		CommonUtils.setVisibilityWithFade(getContext(), btnAdd, locked || searchQuery != null || searchTag != null || sortMode > 0
				? View.GONE : View.VISIBLE);
	}

	private void updateMenuButton() {
		int color = AppSettings.getInt(getContext(), "appdrawerFBColor", 0xFF2196F3);
		menuButton.setButtonColor(color);
		// When getInverseLuminance of the button color is below 0.5, the menu icon is tinted dark
		// gray; mutate keeps the tint off other users of the drawable.
		if (DisplayUtils.getInverseLuminance(color) < 0.5f) {
			Drawable icon = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_menu).mutate();
			icon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
			menuButton.setImageDrawable(icon);
		}
	}

	/**
	 * Stores the selection flag as "appdrawerEffectOnly", and stores the tile style only when it
	 * is 0 or more.
	 */
	@Override
	public void setPageSelected(boolean selected, int tileStyle) {
		AppSettings.setBoolean(getContext(), "appdrawerEffectOnly", selected);
		if (tileStyle >= 0) {
			AppSettings.setInt(getContext(), "appdrawerTileStyle", tileStyle);
		}
	}

	@Override
	public void onHidden() {
		clearSearch();
		pendingRefresh = false;
	}

    public void onDeleteItem(AppInfo item, String label) {
		addItemToFolder(item, label);
	}

	/**
	 * The drag left this page. If an item was being dragged here, the list is reloaded so that any
	 * live reordering is dropped.
	 */
	@Override
	public void onExit(DragSource source) {
		hoverPosition = -1;
		removeCallbacks(longPressRunnable);
		if (draggedItem != null) {
			reload(CommonUtils.isViewVisibleOnScreen(this));
            draggedItem = null;
		}

		cancelAutoScroll();
	}

	@Override
	public Drawable iconFor(String packageName) {
		return TextIconLayout.iconFor(getContext(), packageName);
	}

	public void onDeleteOption(AppInfo item, AdapterView<?> adapterView, View view, int which, long id) {
		onItemMenuClick(item, adapterView, view, which, id);
	}

	@Override
	public void onPageShown() {
		updateLayout2();
		updateMenuBarColors();
	}

	public void onRemoveHistory(String text, DialogInterface dialog, int which) {
		removeFromHistory(text, dialog, which);
	}

	public void onSortSelected(AdapterView<?> adapterView, View view, int position, long id) {
		sortItems(adapterView, view, position, id);
	}

	/**
	 * On an accepted entry, a text query is dropped by re-fetching for the tag alone,
	 * folder-filtered, saved and copied into items. A temporary sort is given up by saving the
	 * order shown. Unless sortBy is 1, the dragged item is appended and saved when missing.
	 */
	@Override
	public void onEnter(DragSource source, boolean accept) {
		if (accept) {
			stopScroll();
			AppSettings2 ext = AppSettings2.getInstance(getContext());
			if (!TextUtils.isEmpty(searchQuery)) {
				searchQuery = null;
				ArrayList<AppInfo> loaded = ext.getApps(null, searchTag);
				ext.applyFolderFilter(loaded);
				ext.saveItems(loaded);
				items.clear();
				items.addAll(loaded);
				sortMode = 0;
			}
			if (sortMode > 0) {
				sortMode = 0;
				ext.saveItems(items);
			}

			if (sortBy != 1) {
				AppInfo item = draggedItem;
				if (!items.contains(item)) {
					items.add(item);
					ext.saveItems(items);
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	public void onDropTargetReload() {
		reloadForQuery();
	}

	/**
	 * Also records the dragged item as a side effect, so onEnter and onDragOver can use it.
	 */
	@Override
	public boolean accepts(DragSource source, int x, int y) {
        Object dragObject = source.getData();
		return dragObject instanceof AppTile && (draggedItem = ((AppTile) dragObject).getItem()) != null;
	}

	/**
	 * Returns true in every path. With sortBy 1 and no filter, an unfinished drop stores the
	 * current order through moveItems. Otherwise it posts DelegatingRunnable2, or, for a finished
	 * drop, redraws first and posts DefaultRunnable.INSTANCE.
	 */
	@Override
	public boolean getDropRect(DragSource source, DropTarget target, int x, int y, boolean finished, Rect[] regions) {
		WallpaperHelper.sendDropCommand(x, y);
		if (sortBy == 1 && searchTag == null && searchQuery == null && !finished) {
			if (!AppSettings2.getInstance(getContext()).moveItems(items)) {
				Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
			}
		} else {
			Runnable runnable;
			if (!finished) {
				runnable = new DelegatingRunnable2(this);
			} else {
				adapter.notifyDataSetChanged();
				runnable = DefaultRunnable.INSTANCE;
			}

			post(runnable);
		}
		cancelAutoScroll();
		return true;
	}

	public void onMenuButtonEvent(int resId) {
		onMenuButtonClicked(resId);
	}

    public void reloadAllEvent() {
        reloadAll();
    }

	/**
	 * Auto-scroll runs only for sortBy 1. The pointer is converted to grid coordinates before the
	 * position lookup.
	 */
	@Override
    public void onDragOver(DragSource source, int x, int y, boolean accepts) {
		if (sortBy == 1) {
			autoScrollCheck(y);
		}

		if (accepts) {
			AppInfo item = draggedItem;
			gridView.getLocationOnScreen(locationBuf);
            pointBuf[0] = x - locationBuf[0];
            pointBuf[1] = y - locationBuf[1];
			int position = gridView.pointToPosition((int) pointBuf[0], (int) pointBuf[1]);

			// update order
			if (sortBy == 1 && searchTag == null && searchQuery == null) {
				if (position == -1) {
					position = adapter.getCount() - 1;
				}

				if (items.indexOf(item) != position) {
					stopScroll();
					items.remove(item);
					items.add(position, item);
					adapter.notifyDataSetChanged();
				}
			} else {
				// update hover
				if (position != hoverPosition) {
					removeCallbacks(longPressRunnable);
					hoverPosition = position;

					// Positions on no item (-1, past the end, or a header or filler cell) start no
					// hover timer.
					if (position == -1 || position >= adapter.getCount() || !(adapter.getItem(position) instanceof AppInfo)) {
						// do nothing
					} else if (((AppInfo) adapter.getItem(position)).isShortcut() && !item.isShortcut()) {
						// Only a non-shortcut hovering on a shortcut cell arms the 800 ms launch.
						postDelayed(longPressRunnable, 800L);
					} else {
						// do nothing
					}
				}
			}
		}
	}

	public void toggleFavoriteEvent(AppInfo item) {
		toggleFavorite(item);
	}

	public void launchItemEvent(TileHolder holder, AppInfo item) {
		launchItem(holder, item);
	}

	public void showItemMenuEvent(AppInfo item, View view) {
		showItemMenu(item, view);
	}

	public void onMenuItemSelectedEvent(Integer[] icons, AdapterView<?> adapterView, View view, int which, long id) {
		onMenuItemSelected(icons, adapterView, view, which, id);
	}

	public Animation createItemAnimationEvent(View view, long duration, int index) {
		return createItemAnimation(view, duration, index);
	}

	@Override
	public void setSelectMode(boolean changed, List<BaseTile> tiles) {
	}

	@Override
	public void resetState() {
	}

	public void resetLongPressEvent() {
		resetLongPress();
	}

	@Override
	public boolean isEnabledForMenu() {
		return false;
	}

	@Override
	public void setStatus(boolean symbolActive, int symbolExitCode) {

	}

	public void notifyAdapterEvent() {
		notifyAdapter();
	}

	/**
	 * Key 1 opens the tile menu for the grid's selected item and consumes the key when there has
	 * been an interaction, no selection bar is visible and the grid has focus and a selection.
	 * Enter only records its time for the click debounce.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode != KeyEvent.KEYCODE_1) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					lastEnterKeyTime = System.currentTimeMillis();
				}
			} else {
				MainActivity context = (MainActivity) getContext();
				if (MainActivity.getLastInteraction() > 0L && !context.isSelectionBarVisible() && gridView.hasFocus() && gridView.getSelectedView() != null) {
					// The menu is skipped only when it is disabled and the launcher is locked; the
					// key is consumed either way.
					if (!AppSettings.getBoolean(getContext(), "appdrawerDisableItemMenu", false) || !context.isLocked()) {
						showTileMenu(gridView.getSelectedView(), gridView.getSelectedItemPosition());
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void refreshItems() {
		adapter.onDataChanged();
	}

	/**
	 * Starts listening for icon changes, screen-on and preference changes, and reloads now if
	 * settings are already loaded. Otherwise it shows the spinner until dataChangeListener hides
	 * it. onDetachActivity undoes each registration.
	 */
	public void onFinishedEvent(MainActivity activity) {
		AppSettings2.getInstance(activity).addOnIconChangeListener(dataRefreshListener);
		if (AppSettings2.getInstance(activity).isLoaded()) {
			progressView.setVisibility(View.GONE);
			reload(false);
		} else {
			progressView.setVisibility(View.VISIBLE);
		}

		activity.addLifecycle(this);
		activity.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Invalidates every visible tile through the TileHolder kept as its tag.
	 */
	@Override
	public void focusPage() {
		for (int i = 0, count = gridView.getChildCount(); i < count; ++i) {
			TileHolder holder = (TileHolder) gridView.getChildAt(i).getTag();
			holder.invalidate();
		}
	}

	public void onDetachActivity(MainActivity activity) {
		AppSettings2.getInstance(activity).removeOnIconChangeListener(dataRefreshListener);
		activity.removeLifecycle(this);
		activity.unregisterReceiver(screenOnReceiver);
		PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
	}

	MainActivity getActivity() {
		return (MainActivity) getContext();
	}

	@Override
	public String getDefaultLabel() {
		return getContext().getString(R.string.applications);
	}

	/**
	 * A list asks for the shorter screen side. A grid asks for its columns plus half a cell of
	 * margin, e.g. 5 × 200 + 100 = 1100 px.
	 */
	@Override
	public int getDesiredPageWidthInTabletMode() {
		if (listMode) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			return Math.min(dm.widthPixels, dm.heightPixels);
		} else {
			return getNumColumns() * cellWidth + cellWidth / 2;
		}
	}

	public GridView getGridView() {
		return gridView;
	}

	/**
	 * Returns at least 1. In tablet drawer mode the count comes from the shorter screen side.
	 * Otherwise two tile gaps and one pixel are added before dividing: width 1000, gap 10, cell
	 * 204 give 1021 / 204 = 5.
	 */
	int getNumColumns() {
		if (listMode) {
			return 1;
		} else if (AppSettings.getBoolean(getContext(), "tabletMode", false) && getActivity().hasAppDrawer()) {
			Point size = new Point();
			CommonUtils.getScreenSize(getActivity(), size);
			return Math.max(1, Math.min(size.x, size.y) / cellWidth);
		} else {
			int gap = (int) BaseTile.getTileSpacing(getContext());
			return Math.max(1, (getWidth() + gap * 2 + 1) / cellWidth);
		}
	}

	@Override
	public String getPageId() {
		return "_appdrawer";
	}

	@Override
	public View getPageView() {
		return this;
	}

	/**
	 * Headers depend on the given sortBy and on whether the adapter built header cells.
	 */
	@Override
	public ArrayList<String> getScrollHeaders() {
		return adapter.getSectionHeaders(sortBy);
	}

	@Override
	public ArrayList<String> getSearchInitials() {
		return AppSettings2.getInstance(getContext()).getSearchInitials();
	}

	public String getSearchTag() {
		return searchTag;
	}

	@Override
	public int getTileStyleForPage() {
		return AppSettings.getInt(getContext(), "appdrawerTileStyle", 13);
	}

	@Override
	public void setHighlight(boolean doubleLine) {

	}

	public void updateLayout() {
		updateLayout2();
		updateMenuBarColors();
	}

	@Override
	public void onFinished() {
		getActivity().hidePanelChild(getActivity().getTopPanelChild(), this);
	}

	@Override
	public void onShown() {
		pendingRefresh = true;
	}

	/**
	 * Removing any pending copy first means several calls in a row run refreshRunnable only once.
	 */
	public void onOpenMenu() {
		removeCallbacks(refreshRunnable);
		postDelayed(refreshRunnable, 0L);
	}

    /**
     * Called once from the constructor. It sets the column count, chooses the list or tile
     * adapter, and wires item clicks, title parallax on scroll, the quick-scroll touch strip and
     * focus forwarding.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupGridView() {
		gridView
				.setElasticOverscrollEnabled(AppSettings.getBoolean(getContext(), "elasticScroll", true));
		gridView.setElasticOverscrollAmount(UiUtils.getIconSizePx(getContext()));
		setColumns(getNumColumns());

        gridView.setClipToPadding(false);
		gridView.setVerticalFadingEdgeEnabled(false);
		gridView.setFadingEdgeLength((int) CommonUtils.dpToPx(getContext(), 5));
		if (AppSettings.getBooleanPref(getContext(), "hideScrollBar", false)) {
			gridView.setVerticalScrollBarEnabled(false);
		}

		if (listMode) {
			adapter = new AppDrawerGridAdapter(AppDrawerView.this, items);
		} else {
			adapter = new TileDrawerAdapter(AppDrawerView.this, items);
			gridView.setSelector(R.drawable.transparent);
		}

        gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
        final boolean hasFastScroll = WallpaperHelper.isRendererVisible();

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            // While the first row is visible, the title moves up by half of what the row has moved
            // and fades with it. Example: title 200 px and first child top 120 give scrollTo 40
            // and alpha 0.6. Once the first row is gone, the title is fully moved and transparent.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int offset = titleView.getHeight();
                if (firstVisibleItem == 0) {
                    View v = gridView.getChildAt(0);
                    if (v != null) {
                        int top = v.getTop();
                        top = Math.min(offset, top);
                        titleView.scrollTo(0, (offset - top) / 2);
                        titleView.setAlpha(1f - (float) (offset - top) / (float) offset);
                    }
                } else {
                    titleView.scrollTo(0, offset);
                    titleView.setAlpha(0f);
                }

                // hasFastScroll is read once at setup; when set, every scroll event invalidates
                // the visible tiles.
                if (hasFastScroll) {
                    focusPage();
                }
            }
        });


        // A touch down in the quick-scroll strip on the trailing edge (right, or left for RTL)
        // opens a HeaderSelector. Moves are then sent to it, lifting selects at the release point,
        // and a cancel closes it. In all other cases the touch reaches the grid.
        gridView.setOnTouchListener(new OnTouchListener() {
			private HeaderSelector headerSelector;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if (headerSelector != null) {
							headerSelector.findItemAt(event.getRawX(), event.getRawY());
							return true;
						}
						return false;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						touching = false;

						// A touch that ends on no cell is passed to the wallpaper helper as a tap
						// at its screen coordinates.
						if (gridView.pointToPosition((int) event.getX(), (int) event.getY()) == -1) {
							WallpaperHelper.sendTapCommand((int) event.getRawX(), (int) event.getRawY());
						}

						if (headerSelector != null) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								headerSelector.releaseAt(event.getRawX(), event.getRawY());
							} else {
								MainActivity context = AppDrawerView.this.getActivity();
								if (context != null) {
									context.hidePanelChild(headerSelector, this);
								}
							}

							headerSelector = null;
							return true;
						}
						break;
					case MotionEvent.ACTION_DOWN:
						touching = true;

						// Page gestures are blocked in each direction the grid can still scroll:
						// 'd' while not at the top and 'u' while not at the bottom.
						if (!gridView.isAtTop()) {
							getActivity().getGestureDetector().blockDirection('d');
						}

						if (!gridView.isAtBottom()) {
							getActivity().getGestureDetector().blockDirection('u');
						}

						if (sortBy != 1 && !AppSettings.getBoolean(getActivity(), "appdrawerDisableQS", false)) {
							// The strip is the smaller of a third of a cell and the
							// quick_scroll_width dimension, but never narrower than the grid's
							// padding on that side.
							int quickScrollWidth = Math.min(cellWidth / 3, getResources().getDimensionPixelSize(R.dimen.quick_scroll_width));
							if ((!DisplayUtils.isRtl(getContext()) && (int) event.getX() > gridView.getRight() - Math.max(gridView.getPaddingRight(), quickScrollWidth))
								|| (DisplayUtils.isRtl(getContext()) && (int) event.getX() < gridView.getLeft() + Math.max(gridView.getPaddingLeft(), quickScrollWidth))) {

								headerSelector = openQuickScroll();
								return true;
							}
						}
				}

				return false;
			}
		});

		gridView.setOnFocusChangeListener(new FocusChangeForwarder( AppDrawerView.this));
	}

	@Override
	public void onItemSelected(String selected) {
		// Scrolls to the first section row whose key equals the header, offset by the top padding
		// so that the row lands under the title.
		gridView.smoothScrollToPositionFromTop(adapter.findSectionPosition(selected, sortBy), -gridView.getPaddingTop(), 0);
	}

	@Override
	public boolean isScrollable() {
		return AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true);
	}

	@Override
	public void detachFromParent() {
		clearSearch();
	}

	public void scrollPageEvent() {
		scrollPage();
	}

	/**
	 * Dispatches on the id of the tile menu button. Info and Remove dismiss the menu after acting.
	 * Options and Hide/Show return first and leave the menu open, and hideItem dismisses it later
	 * if confirmed.
	 */
	public void onItemAction(View view, AppInfo item) {
		Context context = view.getContext();
		if (view.getId() == R.id.btnInfo) {
			LaunchableItem appInfo = item.getAppInfo();
			LauncherCompat.getInstance().openAppDetails(context, appInfo.getComponentName(), appInfo.getUser(), CommonUtils.getViewScreenRect(view), null);
		} else if (view.getId() == R.id.btnRemove) {
			confirmRemove(item);
		} else if (view.getId() == R.id.btnOptions) {
			showOptions(item);
			return;
		} else {
			if (view.getId() == R.id.btnHideShow) {
				confirmHideShow(item);
			}
			return;
		}

		MenuLayout.dismiss();
	}

	/**
	 * Consumes Back in order: while animating; then when onBack clears a search; then by scrolling
	 * a scrolled grid back to the top.
	 */
	@Override
	public boolean isSelectionMode() {
		if (animating) {
			return true;
		}
		boolean handled = onBack();
		if (!handled && !gridView.isAtTop()) {
			gridView.scrollToTop();
			return true;
		}
		return handled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		animating = false;
        getActivity().addDragListener(this);
		AppSettings2 ext = AppSettings2.getInstance(getContext());
		// Every attach starts at the top. With a separate drawer, or when the parent is on screen,
		// the grid can take focus and listens with false; otherwise it is not focusable and
		// listens with true.
		gridView.scrollToTop();

		if (getActivity().hasAppDrawer()) {
			gridView.setFocusable(true);
            ext.addOnAppListChangeListener(dataChangeListener, false);
		} else if (CommonUtils.isViewVisibleOnScreen((View) getParent())) {
            ext.addOnAppListChangeListener(dataChangeListener, false);
			gridView.setFocusable(true);
			gridView.requestFocus();
		} else {
            ext.addOnAppListChangeListener(dataChangeListener, true);
			gridView.setFocusable(false);
		}

		if (ext.isLoaded()) {
			// a load that finished while this view was not listening is taken up now
			dataChangeListener.run();
		} else {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The button id is handed to the gesture detector's scheduleAction as an IntArgRunnable
	 * instead of being handled at once.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		getActivity().getGestureDetector().scheduleAction(new IntArgRunnable(AppDrawerView.this, id));
	}

	/**
	 * Clears the animating flag, lets the adapter detach, stops drag and app-list listening and
	 * closes any top panel.
	 */
	@Override
	protected void onDetachedFromWindow() {
		animating = false;
		super.onDetachedFromWindow();
		if (adapter != null) {
			adapter.onDetach();
		}

        getActivity().removeDragListener(this);
		AppSettings2.getInstance(getContext()).removeOnAppListChangeListener(dataChangeListener);
		onFinished();
	}

	/**
	 * String cells are section headers and open quick scroll; null filler cells and anything else
	 * are ignored. The launch is scheduled through the gesture detector. Example of the debounce:
	 * Enter at t = 0 and a click at 500 ms, with the previous click at -1000 ms, is dropped.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object item = adapter.getItem(position);
		if (item instanceof String) {
			openQuickScroll();
			return;
		} else if (!(item instanceof AppInfo)) {
			return;
		}

		TileHolder holder = (TileHolder) view.getTag();
		AppInfo launcherItem = (AppInfo) item;

		MainActivity context = getActivity();
		if (context.isSelectionBarVisible()) {
			// do nothing
		} else {
			long now;
			if ((now = System.currentTimeMillis()) - lastEnterKeyTime < 1000L && (now - lastItemClickTime) < 3000L) {
				return;
			}
			lastItemClickTime = System.currentTimeMillis();

			context.getGestureDetector().scheduleAction(new DeferredLayoutTask(AppDrawerView.this, holder, launcherItem));
		}
	}

	/**
	 * Non-item cells and a visible selection bar let the long press through as unhandled. The tile
	 * menu opens unless it is disabled while locked. Locked apps then also get the launcher
	 * shortcut menu, while an unlocked touch starts a drag from this position.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, final View tileView, int position, long id) {
		if (getActivity().isSelectionBarVisible()) {
			return false;
		} else if (!(gridView.getItemAtPosition(position) instanceof AppInfo)) {
			return false;
		} else {
			long now = System.currentTimeMillis();
			if (now - lastEnterKeyTime < 1000L) {
				return false;
			}

			if (!AppSettings.getBoolean(getContext(), "appdrawerDisableItemMenu", false) || !getActivity().isLocked()) {
				showTileMenu(tileView, position);
				requestDisallowInterceptTouchEvent(true);
			}

			if (getActivity().isLocked()) {
				final AppInfo item = (AppInfo) gridView.getItemAtPosition(position);
				if (item.hasAppInfo()) {
					LauncherCompat.getInstance().showShortcutMenu(getContext(), getActivity(), tileView, item.getTitle(getContext()), item.getAppInfo().getComponentName(), item.getAppInfo().getUser(), new LauncherCompat.ShortcutListener() {
						@Override
						public void onShortcutSelected(LaunchItem launchItem) {
							launchItem.startShortcut(getContext(), tileView);
							MenuLayout.dismiss();
						}

						@Override
						public void onIconSelected(int icon) {
						}
					});
				}
			} else if (touching) {
				tileView.setPressed(false);
				startDrag(position);
			}

			return true;
		}
	}

	/**
	 * Reacts to only a few keys: the lock state updates the add button, categorizing or folder
	 * image settings reload the list, the button color repaints the menu button, and the listed
	 * tile and text style keys make the adapter rebuild.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
		if (key == null) {
			return;
		}

		switch (key) {
			case "locked":
				updateAddButton(AppSettings.getBoolean(getContext(), "locked", false));
				break;
			case "categorizeItems":
			case "fullImageOnFolder":
				reload(pendingRefresh);
				break;
			case "appdrawerFBColor":
				updateMenuButton();
				break;
			case "appdrawerTileStyle":
			case "appdrawerListTypeface.style":
			case "appdrawerEffectOnly":
			case "appdrawerListTextSize":
			case "appdrawerListTypeface":
				adapter.onDataChanged();
				break;
		}
	}

	/**
	 * Only a real width change triggers relayout, because columns and bar widths depend on the
	 * width; height-only changes are ignored.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		if (width > 0 && width != oldw) {
			updateLayout2();
			updateMenuBarColors();
			if (adapter != null) {
				adapter.onLayoutChanged();
			}
		}
	}

	/**
	 * Entrance animation. Items animate through AnimationFactory, and the title slides up from the
	 * bottom (grid) or fades in (list) starting halfway through, with fill-before holding it at
	 * the start until then. The menu button or bar rises by its height plus the bottom margin over
	 * the full duration.
	 */
	@Override
	public void fadeToView(View newPage, long duration) {
		gridView.clearAnimations();
		gridView.setItemAnimationCreator(new AnimationFactory(AppDrawerView.this, newPage, duration));
		stopScroll();
		adapter.notifyDataSetChanged();

		Animation titleAnim;
		if (listMode) {
			titleAnim = new AlphaAnimation(0, 1);
		} else {
			titleAnim = new TranslateAnimation(0, 0, getHeight() - titleView.getTop(), 0);
		}

		titleAnim.setInterpolator(new DecelerateInterpolator(2));
		titleAnim.setDuration(duration);
		titleAnim.setStartOffset(duration / 2);
		titleAnim.setFillBefore(true);
		titleView.startAnimation(titleAnim);

		if (hideMenuBar) {
			int distance = getContext().getResources().getDimensionPixelSize(R.dimen.l_kit_fb_size_small)
					+ findViewById(R.id.frameBottomMargin).getHeight();
			Animation menuAnim = new TranslateAnimation(0, 0, distance, 0);
			menuAnim.setDuration(duration);
			menuButton.startAnimation(menuAnim);
		} else {
			View menuBar = findViewById(R.id.layoutMenuBar);
			int distance = getContext().getResources().getDimensionPixelSize(R.dimen.menu_button_size)
					+ findViewById(R.id.frameBottomMargin).getHeight();
			Animation menuAnim = new TranslateAnimation(0, 0, distance, 0);
			menuAnim.setDuration(duration);
			menuBar.startAnimation(menuAnim);
		}
	}

	public void invalidateViewEvent(View view, boolean selected) {
		invalidateView(view, selected);
	}

	@Override
	public void onMoreRequested() {
		onShowSearch();
	}

	@Override
	public void onSearchFinished() {
		onFinished();
	}

	/**
	 * Closes any open panel, shows the search bar and relayouts with the search bar padding before
	 * scrolling to the top; closing the bar runs ViewRefreshTask.
	 */
	public void onShowSearch() {
		onFinished();
		SearchBarView searchView = new SearchBarView(getContext(), AppDrawerView.this);
		searchView.setOnClose(new ViewRefreshTask(this));
		getActivity().showPanel(searchView, AppDrawerView.this);
		searchBarShown = true;
		updateLayout2();
		gridView.scrollToTop();
	}

	@Override
	public void onQueryChanged(String text) {
		search(text, null, false, false);
	}

	public void showMainMenuEvent(View view) {
		showMainMenu(view);
	}

	/**
	 * Loads only when the query or tag really changes, unless forced. A forced call also loads
	 * while a tile menu is showing.
	 */
	public void search(String query, String tag, boolean stayOnTop, boolean force) {
		if (force || ! TextUtils.equals(searchQuery, query) || ! TextUtils.equals(searchTag, tag)) {
			searchQuery = query;
			searchTag = tag;
			loadItems(stayOnTop, force);
			if (gridView != null) {
				gridView.scrollToTop();
			}
		}
	}

	@Override
	public boolean onBack() {
		return clearSearch();
	}

	@Override
	public void setGridSize(int width, int height) {
		ViewFader.startFadeForChildren(gridView, width, height, cellWidth, 75L);
	}

	public boolean onBtnKeyEvent(View view, int keyCode, KeyEvent event) {
		return onBtnKey(view, keyCode, event);
	}

	/**
	 * The drop went into another target, so the drag state here is cleared without reloading.
	 */
	@Override
	public void animateIntoTarget(DropTarget target, DragSource source) {
		draggedItem = null;
		hoverPosition = -1;
		removeCallbacks(longPressRunnable);
	}

	@Override
	public boolean stopsSearch() {
		return false;
	}

	public boolean onSearchKeyEvent(View view, int keyCode, KeyEvent event) {
		return onSearchKey(view, keyCode, event);
	}

	/**
	 * The drag was abandoned: state is cleared, DelegatingRunnable is posted on the settings
	 * handler and the auto-scroll stops.
	 */
	@Override
	public void resetPosition(DragSource source) {
		draggedItem = null;
		hoverPosition = -1;
		removeCallbacks(longPressRunnable);
		AppSettings2.getInstance(getContext()).getHandler().post(new DelegatingRunnable(this));
		cancelAutoScroll();
	}

	/**
	 * A temporary sort is saved as the stored order before the drag, so reordering starts from the
	 * order on screen.
	 */
	@Override
	public void onDragStart(DragSource source) {
		MenuLayout.dismiss();
		if (sortMode > 0) {
			stopScroll();
			AppSettings2.getInstance(getContext()).saveItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	public void hideItemEvent(AppInfo item, DialogInterface dialog, int which) {
		hideItem(item, dialog, which);
	}

	/**
	 * Each visible child scales from 0 to 1 around its center over 250 ms with an overshoot,
	 * starting after duration plus a random 0 to 250 ms, so the tiles pop in unevenly.
	 */
	@Override
	public void setAnimationDuration(long duration) {
		Context context = getContext();
		for (int i = 0, count = gridView.getChildCount(); i < count; ++i) {
			View child = gridView.getChildAt(i);
			Animation fadeInFromCenter = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			fadeInFromCenter.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.overshoot_interpolator));
			fadeInFromCenter.setDuration(250);
			fadeInFromCenter.setStartOffset(duration + (long) (Math.random() * 250));
			fadeInFromCenter.setFillBefore(true);

			child.startAnimation(fadeInFromCenter);
		}
	}

	/**
	 * Exit animation, e.g. with duration 400: the title slides down from 100 ms for 400 ms (grid
	 * only), the menu drops from 133 ms for 266 ms, and the whole view fades from 300 ms for 100
	 * ms. The callback runs when that fade ends, and only then is animating cleared.
	 */
	@Override
	public void fadeOut(long duration, final Runnable callback) {
		animating = true;
		if (listMode) {
			TileAnimations.slideInChildren(gridView, duration);
		} else {
			TileAnimations.slideOutChildren(gridView, duration);
			Animation titleAnimation = new TranslateAnimation(
				0, 0,
				0, getHeight() - titleView.getTop());
			titleAnimation.setInterpolator(new DecelerateInterpolator(2));
			titleAnimation.setDuration(duration);
			titleAnimation.setStartOffset(duration / 4);
			titleView.startAnimation(titleAnimation);
		}

		if (hideMenuBar) {
			int distance = menuButton.getHeight() + findViewById(R.id.frameBottomMargin).getHeight();
			Animation transAnim = new TranslateAnimation(0, 0, 0, distance);
			transAnim.setStartOffset(duration / 3);
			transAnim.setDuration(duration * 2 / 3);
			menuButton.startAnimation(transAnim);
		} else {
			View menuBar = findViewById(R.id.layoutMenuBar);
			int distance = menuBar.getHeight() + findViewById(R.id.frameBottomMargin).getHeight();
			Animation transAnim = new TranslateAnimation(0, 0, 0, distance);
			transAnim.setStartOffset(duration / 3);
			transAnim.setDuration(duration * 2 / 3);
			menuBar.startAnimation(transAnim);
		}

		Animation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setStartOffset(duration * 3 / 4);
		fadeOutAnim.setDuration(duration / 4);
		fadeOutAnim.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) {
					callback.run();
				}

				animating = false;
			}
		});
		startAnimation(fadeOutAnim);
	}

	public void removeFromFolderEvent(AppInfo item, String label) {
		removeFromFolder(item, label);
	}

    /**
     * Adapter base over the shared items list. It shows sectionItems, where each entry is an
     * AppInfo, a String header cell or a null filler, so every position passed to getItem is a
     * section position and not an index in items.
     */
    abstract static class AppDrawerAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> sectionItems;
		private ArrayList<AppInfo> items;
		AppDrawerView owner;

		AppDrawerAdapter(AppDrawerView owner, ArrayList<AppInfo> items) {
			super(owner.getContext(), 0);
			this.owner = owner;
			this.items = items;
			sectionItems = new ArrayList<>();
		}

		/**
		 * Adds no headers when sortBy is 1 or categorizing is off. Otherwise each new key starts a
		 * fresh row: nulls fill the current row, then the header string takes the row's first
		 * cell. Example with 4 columns and 6 entries so far: column 2, 2 nulls, header at index 8.
		 * An empty list or a full row gives pad equal to columns, so nothing is added.
		 */
		private void buildSections() {
			sectionItems.clear();
			int sortBy = AppSettings.getInt(getContext(), "sortBy", 0);
			if (sortBy == 1
					|| ! AppSettings.getBooleanPref(getContext(), "categorizeItems", false)) {
				sectionItems.addAll(items);
			} else {
				int columns = owner.getNumColumns();
				String lastInitial = null;
				for (int i = 0, s = items.size(); i < s; ++i) {
					AppInfo item = items.get(i);
					String initial = sectionKey(item, sortBy);

					if (! TextUtils.equals(lastInitial, initial)) {
						int col = sectionItems.size() % columns;
						int pad = columns - col;
						if (pad < columns) {
							for (int p = 0; p < pad; ++p) {
								sectionItems.add(null);
							}
						}

						sectionItems.add(initial);
						lastInitial = initial;
					}

					sectionItems.add(item);
				}
			}
		}

		abstract void onDetach();

		@Override
		public int getCount() {
			return sectionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return sectionItems.get(position);
		}

		/**
		 * Sections are rebuilt before the base notification, so the views reading getCount and
		 * getItem see the new rows.
		 */
		@Override
		public void notifyDataSetChanged() {
			buildSections();
			super.notifyDataSetChanged();
		}

		/**
		 * With sortMode 2 every key is null, and since null equals null there are no headers at
		 * all. Name order or sortBy 2 puts shortcuts under "_f". sortBy 0 checks "_n", "_m", "_f"
		 * and "_r" in that order. Items not matched above are keyed by the initial of their title.
		 */
		private String sectionKey(AppInfo item, int sortBy) {
			if (owner.sortMode == 2) { // sort mode is "recently installed"
				return null;
			} else if (owner.sortMode == 1 || sortBy == 2) {
				if (item.isShortcut()) {
					return "_f";
				}
			} else if (sortBy == 0) {
				if (item.isRecentlyInstalled()) {
					return "_n";
				} else if (item.getVisibleCount(getContext()) > 0) {
					return "_m";
				} else if (item.isShortcut()) {
					return "_f";
				} else if (item.weight > 0) {
					return "_r";
				}
			}

			CharSequence name = item.getTitle(getContext());
			AppSettings2 ext = AppSettings2.getInstance(getContext());
			char initial;
			// For Korean the initial jamo is used, and an empty title or one starting with a digit
			// is keyed "1". Example: "Mail" becomes "M".
			if (name.length() > 0 && ext.getLocale().getLanguage().equals("ko")) {
				initial = HangulUtils.getInitialJamo(name.charAt(0));
			} else if (name.length() == 0 || Character.isDigit(name.charAt(0))) { // numbers
				return "1";
			} else {
				// Locales with their own initials (kana rows, pinyin) map the character to its
				// index letter before upper-casing.
				initial = ext.usesLocaleInitials() ? ext.toInitialChar(name.charAt(0)) : name.charAt(0);
			}

			return Character.toString(Character.toUpperCase(initial));
		}

		/**
		 * Returns the first index whose header, or the recomputed key of an AppInfo for the given
		 * order, equals current, or -1 when none matches.
		 */
		private int findSectionPosition(String current, int order) {
			for (int i = 0, s = sectionItems.size(); i < s; ++i) {
				Object obj = sectionItems.get(i);
				String item = obj instanceof AppInfo
						? sectionKey((AppInfo) obj, order) : (String) obj;

				if (TextUtils.equals(current, item)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Without header cells the headers are taken from runs of equal keys in items, e.g. keys
		 * A, A, B, A give [A, B, A]. With header cells they are collected in list order.
		 */
		private ArrayList<String> getSectionHeaders(int sortBy) {
			ArrayList<String> headers = new ArrayList<>();
			if (sortBy == 1
					|| ! AppSettings.getBooleanPref(getContext(), "categorizeItems", false)) {
				String lastHeader = null;
				for (int i = 0, s = items.size(); i < s; ++i) {
					AppInfo item = items.get(i);
					String header = sectionKey(item, sortBy);
					if (! TextUtils.equals(lastHeader, header)) {
						headers.add(header);
						lastHeader = header;
					}
				}
			} else {
				for (int i = 0; i < sectionItems.size(); ++i) {
					Object obj = sectionItems.get(i);
					if (obj instanceof String) {
						headers.add((String) obj);
					}
				}
			}

			return headers;
		}

		abstract int getColumnsForSections(boolean load);

		abstract void onLayoutChanged();

		abstract void onDataChanged();
    }

	/**
	 * The tag object of each grid child. Launching, the hover launch and focusPage reach the tile
	 * only through it.
	 */
	interface TileHolder {
		void onLaunch();
		void invalidate();
	}
}
