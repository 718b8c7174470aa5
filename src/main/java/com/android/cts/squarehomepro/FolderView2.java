/*
 * Shows one folder's apps as a launcher page: a title label above a centred grid of tiles, with
 * drag-and-drop reordering. The constructor builds the label and grid, `reloadItems` fills the
 * shared `items` list from the folder, and the adapter draws each entry into a reusable
 * FrameLayout holding either a pooled AppTile or, for a trailing null entry, a SlashedPageView.
 * During a drag, `accepts` records the dragged item, `onDragOver` moves it within `items` and
 * starts edge auto-scroll, and `getDropRect` or `animateIntoTarget` write the order back to the
 * folder. Listeners added in `onAttachedToWindow` are removed in `onDetachedFromWindow`, which
 * also returns tiles to the activity's pool.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LaunchItem;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.AnimateGridView;
import com.ss.view.MenuLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.display.GestureDetector2;
import app.display.RepeatingAnimator;
import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;
import app.ui.fade.ViewFader;

/**
 * The view is only built in code through the (Context, String) constructor, so lint's check for
 * the standard inflation constructor is suppressed.
 */
@SuppressLint("ViewConstructor")
public class FolderView2 extends FrameLayout implements MainActivity.TilePage, DropTarget, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private MainActivity activity;
	private Folder folder;
	private AnimateGridView grid;
	/**
	 * Backing list of the adapter, changed in place; the grid only shows changes after
	 * notifyDataSetChanged. It may end with one null entry for the add slot.
	 */
	private ArrayList<AppInfo> items = new ArrayList<>();
	private ArrayAdapter<AppInfo> adapter;
	/**
	 * Runs when the app list changes. The grid animation is prepared before the list is rebuilt,
	 * so the change is animated.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			grid.prepareAnimation();
			reloadItems();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Runs on icon changes; it only rebinds the visible tiles and keeps the current list.
	 */
	private Runnable notifyTask = new Runnable() {
		@Override
		public void run() {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	};
	private TextView label;
	private int tileSize;
	// 0: no auto scroll, 1: scrolling up, 2: scrolling down
	private int scrollState = 0;
	/**
	 * Reused buffers for screen-to-grid coordinate conversion, so repeated drag moves don't
	 * allocate new arrays.
	 */
	private float[] touchPoint = new float[2];
	private int[] gridLocation = new int[2];
	/**
	 * Non-null only while an auto-scroll step is scheduled; set by updateScrollEdge and cleared by
	 * cancelAutoScroll.
	 */
	private Runnable scrollRunnable;
	/**
	 * Set as a side effect of accepts and read by onDragOver and onExit.
	 */
	private AppInfo draggedItem;
	/**
	 * True from ACTION_DOWN until UP or CANCEL, so a long click starts a drag only while a finger
	 * is down.
	 */
	private boolean touchActive;
	/**
	 * Time of the last Enter key press; clicks and long clicks that follow it closely are ignored.
	 */
	private long lastKeyTime;
	private long lastClickTime;

	public FolderView2(Context context, String folder) {
		super(context);

		this.tileSize = BaseTile.getTileSize(context);
		// The lookup may give null, so every later use of `folder` here either checks for null or
		// assumes a folder exists.
		this.folder = Folder.getFolder(context, folder);
		// The context must be a MainActivity, or this cast throws.
		this.activity = (MainActivity) context;

		label = new TextView(context);
		label.setLines(1);
		label.setId(R.id.textLabel);
		label.setTextColor(AppSettings.getInt(context, "titleColor", Color.WHITE));
		// The text size is at least a fifth of a tile, so a 200px tile gives 40px unless the
		// dimension resource is larger.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(activity.getResources().getDimensionPixelSize(R.dimen.folder_label_text_size), tileSize / 5));
		label.setText(this.folder == null ? null : this.folder.getDisplayLabel(context));
		label.setGravity(Gravity.CENTER);
		label.setOnClickListener(new FolderMenuDismissListener(this));
		// The height starts at one tile; updateLayout later sets it to the grid's top padding.
		addView(label, ViewGroup.LayoutParams.MATCH_PARENT, tileSize);

		// Grid that tracks whether a touch began on empty space and stayed within the touch slop,
		// so such a tap can close the top popup.
		this.grid = new AnimateGridView(context) {
			private boolean startedOnEmpty;
			private float downRawX, downRawY;
			private float touchSlop;

			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchActive = true;
						// pointToPosition gives -1 when no item lies under the finger.
						startedOnEmpty = pointToPosition((int) ev.getX(), (int) ev.getY()) == -1;
						downRawX = ev.getRawX();
						downRawY = ev.getRawY();
						touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
						// When the grid is scrolled down, the activity's gesture is cancelled at
						// touch-down, so the grid's own scrolling handles the drag.
						if (!grid.isAtTop())
							getActivity().getGestureDetector().cancelGesture2();
						break;
					// Falls through into the UP case; the action check below keeps a cancelled
					// touch from closing the popup.
					case MotionEvent.ACTION_CANCEL:
						touchActive = false;
					case MotionEvent.ACTION_UP:
						touchActive = false;
						// a tap on empty space closes the top popup
						if (ev.getAction() == MotionEvent.ACTION_UP) {
							if (startedOnEmpty)
								getActivity().closeTopPopup();
						}
						startedOnEmpty = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// With a slop of 24px, a 30px move on either axis stops this from counting
						// as a tap. Both branches still pass the event on to the grid.
						if (Math.abs(ev.getRawX() - downRawX) >= touchSlop || Math.abs(ev.getRawY() - downRawY) >= touchSlop) {
							startedOnEmpty = false;
						} else
							break;
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		// The grid is exactly the column count times the tile size, centred; 4 columns of 180px
		// give 720px.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tileSize * getNumColumns(), ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(grid, lp);

		// Items must be loaded before setupGrid, because the adapter wraps the same list.
		reloadItems();
		setupGrid();
		setSoundEffectsEnabled(false);
	}

	private void setupGrid() {
		grid.setElasticOverscrollEnabled(AppSettings.getBoolean(getContext(), "elasticScroll", true));
		grid.setElasticOverscrollAmount(UiUtils.getIconSizePx(getContext()));
		grid.setClipToPadding(false);
		grid.setVerticalFadingEdgeEnabled(true);
		grid.setSelector(R.drawable.transparent);
		if (AppSettings.getBooleanPref(getContext(), "hideScrollBar", false))
			grid.setVerticalScrollBarEnabled(false);

		// Resource id 0 is passed because getView builds every view itself.
		adapter = new ArrayAdapter<AppInfo>(getContext(), 0, items) {
			private MainActivity activity = getActivity();

			private void showItems() {
				showItemPicker();
			}

			public void refresh() {
				showItems();
			}

			@SuppressLint("NewApi")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final AppInfo item = getItem(position);

				FrameLayout fl;
				// A recycled container is reused when the grid offers one.
				if (convertView == null) {
					fl = createTileContainer();
					convertView = fl;
				} else {
					fl = (FrameLayout) convertView;
				}
				AbsListView.LayoutParams lp;
				// The child is kept when it already fits the entry (AppTile for an item,
				// SlashedPageView for null); only its size is reset.
				if (item != null && fl.getChildAt(0) instanceof AppTile || item == null && fl.getChildAt(0) instanceof SlashedPageView) {
					lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
					lp.width = lp.height = tileSize;
				} else {
					if (item != null) {
						fl.removeAllViews();
						AppTile view = getTileGeneralFromPool();
						fl.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					} else {
						// In this branch the child is either absent or an AppTile, so the cast
						// holds. The old tile goes back to the pool before the add slot takes its
						// place.
						AppTile oldTile = (AppTile) fl.getChildAt(0);
						if (oldTile != null) {
							fl.removeAllViews();
							activity.getPageStore().release(oldTile);
						}

						SlashedPageView pageView = new SlashedPageView(activity, R.drawable.ic_select_all, new ForwardingRunnable(FolderView2.this));
						fl.addView(pageView);
					}
					BaseTile tile = (BaseTile) fl.getChildAt(0);
					// Tiles don't take clicks or focus themselves; the grid's item listeners
					// handle them.
					tile.setClickable(false);
					tile.setLongClickable(false);
					tile.setFocusable(false);
					lp = new AbsListView.LayoutParams(tileSize, tileSize);
				}
				convertView.setLayoutParams(lp);

				if (item != null) {
					AppTile tiv = (AppTile) fl.getChildAt(0);
					tiv.setItem(item);
					tiv.onAppearanceChanged();
				}

				// The tile whose item equals the item being dragged is drawn at half alpha. All
				// others are reset to full alpha, because recycled views may keep an old value.
				if (item != null && activity != null && activity.getDragState().isActive() && activity.getDragState().getDragSource().getData() instanceof AppTile
						&& item.equals(((AppTile) activity.getDragState().getDragSource().getData()).getItem()))
					convertView.setAlpha(0.5f);
				else
					convertView.setAlpha(1f);

				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);

		// Read once at setup; later scroll events don't read it again.
		final boolean visible = WallpaperHelper.isRendererVisible();
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the first row is visible, the label rises and fades as the row covers it.
				// For px=200 and a first child top of 120, height is 120, the label scrolls by 40
				// and alpha becomes 0.6. A top of 200 or more gives full alpha.
				int px = label.getHeight();
				if (firstVisibleItem == 0) {
					View child = grid.getChildAt(0);
					if (child != null) {
						int height = Math.min(px, child.getTop());
						label.scrollTo(0, (px - height) / 2);
						label.setAlpha(1f - (float) (px - height) / (float) px);
					}
				} else {
					label.scrollTo(0, px);
					label.setAlpha(0f);
				}

				// When the renderer is visible, every scroll event redraws the visible tiles.
				if (visible) {
					focusPage();
				}
			}
		});

		grid.setOnFocusChangeListener(new FocusChangeForwarder3(this));
	}

	private void saveFolder() {
		AppSettings2.getInstance(getContext()).onFolderChanged(folder.getFileName());
	}

	/**
	 * Scrolls one step in the current direction, then reschedules itself every 1000 ms until the
	 * grid reaches the edge, which resets the state.
	 */
	private void autoScroll() {
		if (scrollState == 1) {
			if (grid.isAtTop()) {
				scrollState = 0;
				return;
			}
			// Scrolls up by one tile plus the part of the first row that is hidden. With 200px
			// tiles and a first top of -50, that is smoothScrollBy(-250, 400).
			grid.smoothScrollBy(-tileSize + grid.getChildAt(0).getTop(), 400);
		} else if (scrollState == 2) {
			if (grid.isAtBottom()) {
				scrollState = 0;
				return;
			}
			int last = grid.getChildCount() - 1;
			// Brings the hidden part of the last row into view plus one more tile.
			int px = tileSize + grid.getChildAt(last).getBottom() - grid.getHeight();
			grid.smoothScrollBy(px, 400);
		} else
			return;

		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		postDelayed(scrollRunnable, 1000);
	}

	/**
	 * Only tells the settings that this folder's file changed; it doesn't save the folder, and it
	 * needs a non-null folder.
	 */
	public void saveFolderPublic() {
		saveFolder();
	}

	public void triggerAutoScroll() {
		autoScroll();
	}

	public void redrawView(View view, boolean moveUp) {
		redraw(view, moveUp);
	}

	private void redraw(final View overlay, boolean moveUp) {
		grid.invalidate();
	}

	protected MainActivity getActivity() {
		return activity;
	}

	private void onMenuDismissed(View view) {
		getActivity().closeTopPopup();
	}

	public void onMenuDismissedPublic(View view) {
		onMenuDismissed(view);
	}

	private void refreshLayout() {
		updateLayout(getNumColumns());
		grid.invalidateViews();
	}

	public void refreshLayoutPublic() {
		refreshLayout();
	}

	static void stopAnimator(RepeatingAnimator animator, View view) {
		animator.updateRepeatCount();
	}

	public void updateTileNow(View tile, AppInfo item) {
		updateTile(tile, item);
	}

	public void removeSelectedNow(List<AppInfo> l) {
		removeSelected(l);
	}

	public void onTileMenuNow(AppInfo item, View view) {
		onTileMenuAction(item, view);
	}

	@Override
	public void setSelectMode(boolean selectMode, List<BaseTile> selection) {
	}

	/**
	 * Each listener added here is removed in onDetachedFromWindow. Keep the two lists in step, or
	 * a detached view will keep getting callbacks.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		activity.addDragListener(this);

		AppSettings2 appData = AppSettings2.getInstance(getContext());
		appData.addOnAppListChangeListener(refreshTask, false);
		appData.addOnIconChangeListener(notifyTask);
		PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);

		// Posted so it runs on a later loop pass, after the attach has finished.
		post(new RefreshTaskRunnable(this));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		activity.removeDragListener(this);
		// Tiles go back to the shared pool before the listeners are removed.
		recycleViews();

		AppSettings2 ds = AppSettings2.getInstance(getContext());
		ds.removeOnAppListChangeListener(refreshTask);
		ds.removeOnIconChangeListener(notifyTask);
		PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		MainActivity activity = getActivity();
		// Taps are ignored while the selection bar is showing.
		if (activity.isSelectionBarVisible())
			return;

		long now = System.currentTimeMillis();

		// A tap is dropped when Enter was pressed in the last second and a tap was also handled in
		// the last three seconds. For Enter at t=0, a tap at t=500 is dropped if the previous tap
		// was at t=-2000.
		if (now - lastKeyTime < 1000 && now - lastClickTime < 3000)
			return;

		lastClickTime = System.currentTimeMillis();

		GestureDetector2 gd = activity.getGestureDetector();
		// The action goes through the gesture detector's scheduler rather than running here. For
		// the add slot the item passed is null.
		gd.scheduleAction(new TileBindTask(this, view, adapter.getItem(i)));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int i, long id) {
		// The same one-second Enter window used for taps also blocks long clicks.
		if (getActivity().isSelectionBarVisible()
				|| System.currentTimeMillis() - lastKeyTime < 1000)
			return false;

		// The add slot (null) returns false; every real item returns true.
		if (adapter.getItem(i) != null) {
			// The tile menu is hidden only when the disable setting is on and the page is locked.
			if (!AppSettings.getBoolean(getContext(), "appdrawerDisableItemMenu", false) || !getActivity().isLocked())
				showTileMenu(view, i);

			if (getActivity().isLocked()) {
				final AppInfo item = adapter.getItem(i);
				if (item.hasAppInfo() && LauncherCompat.getInstance().hasShortcuts(getContext(), item.getAppInfo().getComponentName(), item.getAppInfo().getUser())) {
					// The `item` parameter of the listener is the chosen shortcut and hides the
					// outer app item. The shortcut starts from the long-pressed view, then the
					// menu closes.
					LauncherCompat.getInstance().showShortcutMenu(getContext(), getActivity(), view, item.getLabel(getContext()), item.getAppInfo().getComponentName(), item.getAppInfo().getUser(), new LauncherCompat.ShortcutListener() {
						@Override
						public void onShortcutSelected(LaunchItem item) {
							item.startShortcut(getContext(), view);
							MenuLayout.dismiss();
						}

						@Override
						public void onIconSelected(int requestCode) {
						}
					});
				}
			} else if (touchActive)
				startDrag(i);

			return true;
		}
		return false;
	}

	/**
	 * The folder's full contents, without the add slot, are offered for selection, and the result
	 * comes back through ListCallbackForwarder.
	 */
	void showItemPicker() {
		if (folder == null)
			return;

		ArrayList<AppInfo> all = new ArrayList<>();
		folder.fillApps(getContext(), all, Integer.MAX_VALUE);

		getActivity().showSelectionDialog(getActivity().getString(R.string.items), true, all, new ListCallbackForwarder(this));
	}

	private void startDrag(int i) {
		// Drags start only when the page is unlocked and the settings data has loaded.
		if (!AppSettings.getBoolean(getContext(), "locked", false) && AppSettings2.getInstance(getContext()).isLoaded()) {
			AppInfo item = adapter.getItem(i);
			if (item == null)
				return;

			// Converts the adapter position to a child index; the long-pressed tile is on screen,
			// so the child exists.
			View view = grid.getChildAt(i - grid.getFirstVisiblePosition());
			// A new AppTile built from the item's package key becomes the drag data, and accepts
			// reads its item.
			AppTile appTile = new AppTile(getContext(), ComponentUtils.createItemFromKey(getContext(), item.getPackageKey()));
			DragShadow shadow = new DragShadow();
			shadow.setData(appTile);

			Bitmap bitmap = CommonUtils.captureViewBitmap(view);
			shadow.setShadow(new BitmapDrawable(getResources(), bitmap));

			// Asks for a rebind; getView reads the drag state when the grid lays out again, so the
			// source tile is then shown dimmed.
			adapter.notifyDataSetChanged();
			getActivity().getDragState().startDrag(this, shadow, CommonUtils.getViewScreenRect(view), true, true);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null)
			return;

		// Locking adds or removes the trailing add slot, so the list is rebuilt. A tile style
		// change only needs a rebind, and other keys are ignored.
		if (key.equals("locked")) {
			grid.prepareAnimation();
			reloadItems();
		} else if (!key.equals("appdrawerTileStyle")) {
			return;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void setStatus(boolean visible, int flags) {

	}

	private void showTileMenu(View parent, int i) {
		Resources r = getResources();
		// All three visible buttons share one listener bound to this item; onTileMenuAction tells
		// them apart by id.
		RelativeLayout menu = MenuLayout.show((Activity) getContext(), parent, R.layout.menu_tile_item, r.getDimensionPixelSize(R.dimen.menu_button_size), r.getDimensionPixelSize(R.dimen.menu_button_padding), true);
		AppInfo item = adapter.getItem(i);
		ItemClickListener itemClickListener = new ItemClickListener(this, item);
		menu.findViewById(R.id.btnInfo).setOnClickListener(itemClickListener);
		menu.findViewById(R.id.btnRemove).setOnClickListener(itemClickListener);
		menu.findViewById(R.id.btnOptions).setOnClickListener(itemClickListener);
		menu.findViewById(R.id.btnHideShow).setVisibility(GONE);
	}

	@Override
	public void fadeToView(View reference, long duration) {
		// Tiles enter through the GridAnimationFactory2 creator on the next bind. The label rises
		// from the parent's height, starting after half the duration; fill-before keeps it offset
		// during the wait. For 400 ms it starts at 200 ms.
		grid.clearAnimations();
		grid.setItemAnimationCreator(new GridAnimationFactory2(this, reference, duration));
		grid.prepareAnimation();
		adapter.notifyDataSetChanged();

		View parent = (View) getParent();
		TranslateAnimation ani = new TranslateAnimation(0, 0, parent != null ? parent.getHeight() : 0, 0);
		ani.setInterpolator(new DecelerateInterpolator(2));
		ani.setDuration(duration);
		ani.setStartOffset(duration / 2);
		ani.setFillBefore(true);

		label.startAnimation(ani);
	}

	@Override
	public void animateIntoTarget(DropTarget target, DragSource dragSource) {
		if (folder == null)
			return;

		// Only a drop into the app drawer or another folder page (a different folder file, as
		// equals shows) saves this folder's list as it stands.
		if (target instanceof AppDrawerView || target instanceof FolderView2 && !this.equals(target)) {
			folder.setApps(items);
			folder.save(getContext());
			AppSettings2.getInstance(getContext()).getHandler().post(new ActionRunnable(this));
		}
	}

	@Override
	public void focusPage() {
		// Assumes every grid child is a container whose first child is a tile.
		for (int i = 0, count = grid.getChildCount(); i < count; i++) {
			View tiv = ((FrameLayout) grid.getChildAt(i)).getChildAt(0);
			tiv.invalidate();
		}
	}

	public AnimateGridView getGridView() {
		return grid;
	}

	@Override
	public boolean stopsSearch() {
		return false;
	}

	@Override
	public void resetPosition(DragSource dragSource) {
		// Rebuilds from the folder, dropping any order changed in memory but not saved, and stops
		// auto-scroll.
		reloadItems();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		cancelAutoScroll();
	}

	@Override
	public void setHighlight(boolean highlight) {
		updateLayout(getNumColumns());
	}

	@Override
	public void updateLayout() {
		updateLayout(getNumColumns());
	}

	@Override
	public void onDragStart(DragSource dragSource) {
		MenuLayout.dismiss();
	}

	@Override
	public void onEnter(DragSource dragSource, boolean originalPage) {
	}

	@Override
	public boolean accepts(DragSource dragSource, int x, int y) {
		Object d = dragSource.getData();
		// Records the dragged item as it checks; only AppTile data with a non-null item is
		// accepted.
		return d instanceof AppTile && (draggedItem = ((AppTile) d).getItem()) != null;
	}

	@Override
	public void onExit(DragSource dragSource) {
		AppInfo dragged = draggedItem;
		grid.prepareAnimation();
		// The item leaves only the list on screen; the folder is not saved here.
		items.remove(dragged);
		adapter.notifyDataSetChanged();
		cancelAutoScroll();
	}

	@Override
	public void onDragOver(DragSource dragSource, int x, int y, boolean committed) {
		// Edge scrolling updates on every move; the item is only moved once the drag is committed.
		updateScrollEdge(y);
		if (committed) {
			final AppInfo dragged = draggedItem;
			grid.getLocationOnScreen(gridLocation);
			touchPoint[0] = x - gridLocation[0];
			touchPoint[1] = y - gridLocation[1];

			// the last slot holds the add button, so items never move past it
			int pos = 0;
			// With six entries (five apps and the add slot), a finger over slot 5 or outside any
			// slot gives pos 4. With one entry or none, pos stays 0.
			if (adapter.getCount() > 1) {
				pos = grid.pointToPosition((int) touchPoint[0], (int) touchPoint[1]);
				if (pos == AdapterView.INVALID_POSITION || pos == adapter.getCount() - 1)
					pos = adapter.getCount() - 2;
			}

			// An item that came from elsewhere gives -1 here, so remove does nothing and the item
			// is inserted at pos.
			int idx = items.indexOf(dragged);
			if (idx != pos) {
				grid.prepareAnimation();
				items.remove(dragged);
				items.add(pos, dragged);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean getDropRect(DragSource dragSource, DropTarget target, int x, int y, boolean dropped, Rect[] outRects) {
		// The drop point goes to the wallpaper renderer, and the alpha of the label and grid is
		// reset.
		WallpaperHelper.sendDropCommand(x, y);

		for (int i = 0, N = getChildCount(); i < N; i++)
			getChildAt(i).setAlpha(1);

		if (dropped) {
			if (MenuLayout.isShowing()) {
				// While a menu is open, its source view pulses, scaling to 97% on a 250 ms cycle.
				// The menu's close listener ends the pulse.
				RepeatingAnimator ani = new RepeatingAnimator(250);
				View menuSource = MenuLayout.getInstance().getSource();
				if (menuSource != null) {
					float cx = menuSource.getWidth() / 2f, cy = menuSource.getHeight() / 2f;
					Animation animation = new ScaleAnimation(1f, .97f, 1f, .97f, cx, cy);
					ani.startRepeating(menuSource, animation);
					MenuLayout.getInstance().setOnMenuCloseListener(new MenuItemClickListener2(ani));
				}
			}
		} else if (folder != null) {
			folder.setApps(items);
			folder.save(getContext());
			AppSettings2.getInstance(getContext()).onFolderChanged(folder.getFileName());
		}
		cancelAutoScroll();

		return true;
	}

	private void updateTile(View v, AppInfo item) {
		// The view must be a tile container; the tile re-applies its settings, and a non-null item
		// is reported as changed.
		BaseTile v2 = (BaseTile) ((FrameLayout) v).getChildAt(0);
		v2.onSettingsApplied();
		if (item != null)
			AppSettings2.getInstance(getContext()).onItemChanged(item);
	}

	private void removeSelected(List<AppInfo> l) {
		// The folder is saved and the change reported only when reorderApps reports a change.
		if (folder.reorderApps(l)) {
			folder.save(getContext());
			AppSettings2.getInstance(getContext()).onFolderChanged(folder.getFileName());
		}
	}

	@Override
	public boolean isEnabledForMenu() {
		return false;
	}

	/**
	 * Scroll zones are half a tile deep at the grid's screen top and bottom. For a grid at y=100
	 * with height 1000 and 200px tiles, y<200 scrolls up and y>1000 scrolls down, unless the grid
	 * is already at that edge.
	 */
	private void updateScrollEdge(int y) {
		grid.getLocationOnScreen(gridLocation);
		int autoScroll = 0, px = tileSize;
		if (y < px / 2 + gridLocation[1]) {
			if (!grid.isAtTop())
				autoScroll = 1;
		} else if (y > grid.getHeight() + gridLocation[1] - tileSize / 2 && !grid.isAtBottom())
			autoScroll = 2;

		// Only a change of zone acts here. Entering a zone schedules the first step in 1000 ms;
		// moving straight to the other zone reposts it; leaving both cancels it.
		if (scrollState != autoScroll) {
			scrollState = autoScroll;
			if (scrollState == 0) {
				if (scrollRunnable != null) {
					removeCallbacks(scrollRunnable);
					scrollRunnable = null;
				}
			} else {
				if (scrollRunnable == null) {
					scrollRunnable = new RefreshRunnable2(this);
				} else {
					removeCallbacks(scrollRunnable);
				}
				postDelayed(scrollRunnable, 1000);
			}
		}
	}

	private void onTileMenuAction(AppInfo item, View v) {
		MainActivity activity = getActivity();

		// Info and uninstall use the item's app component and user; options open the item's own
		// menu. The menu closes in every case.
		switch (v.getId()) {
			case R.id.btnInfo:
				Rect r = CommonUtils.getViewScreenRect(v);
				LauncherCompat.getInstance().openAppDetails(activity, item.getAppInfo().getComponentName(), item.getAppInfo().getUser(), r, null);
				break;
			case R.id.btnRemove:
				LauncherCompat.getInstance().uninstallPackage(activity, item.getAppInfo().getComponentName().getPackageName(), item.getAppInfo().getUser());
				break;
			case R.id.btnOptions:
				item.showOptionsMenu(getActivity());
				break;
		}
		MenuLayout.dismiss();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (event.getKeyCode()) {
				// Enter only records its time, which the tap and long-click checks read, and the
				// event still goes on.
				case KeyEvent.KEYCODE_ENTER:
					lastKeyTime = System.currentTimeMillis();
					break;
				case KeyEvent.KEYCODE_1:
					// Key 1 opens the menu of the focused tile when keyboard use is recorded, no
					// selection bar shows, the grid has focus and the selection is not the add
					// slot. The event is then consumed.
					if (MainActivity.getLastInteraction() > 0
							&& !((MainActivity) getContext()).isSelectionBarVisible() && grid.hasFocus() && grid.getSelectedView() != null
							&& adapter.getItem(grid.getSelectedItemPosition()) != null) {
						showTileMenu(grid.getSelectedView(), grid.getSelectedItemPosition());
						return true;
					}
					break;
			}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The container draws the focused tile with a tint over it, and for type-0 tiles a hint text.
	 * When focused the children draw before the tint; otherwise the focus state is cleared before
	 * they draw.
	 */
	private FrameLayout createTileContainer() {
		return new FrameLayout(getContext()) {
			@Override
			public void dispatchDraw(Canvas canvas) {
				final BaseTile child = (BaseTile) getChildAt(0);
				if (grid.hasFocus() && grid.getSelectedView() == this) {
					super.dispatchDraw(canvas);
					child.onFocusStateChanged(true);
					canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 0x30ffffff));
					if (MainActivity.getLastInteraction() > 0 && !((MainActivity) getContext()).isSelectionBarVisible()) {
						if (child.getType() == 0) {
							Paint p = UiUtils.getTextPaint(getContext());
							canvas.drawText(getResources().getText(R.string.press_1_to_edit).toString(), 0, p.getTextSize(), p);
						}
					}
				} else {
					child.onFocusStateChanged(false);
					super.dispatchDraw(canvas);
				}
			}
		};
	}

	private int getNumColumns() {
		int hMargin = (int) BaseTile.getTileSpacing(getContext());
		// Screen width plus both spacings, plus 1, divided by the tile size, and at least 1. For
		// 1080px width, 8px spacing and 200px tiles, 1097/200 gives 5 columns.
		return Math.max(1, (getResources().getDisplayMetrics().widthPixels + hMargin * 2 + 1) / tileSize);
	}

	private AppTile getTileGeneralFromPool() {
		MainActivity activity = getActivity();
		// The tile comes from the activity's pool and is released back in recycleViews or when
		// getView swaps in the add slot.
		AppTile tile = activity.getPageStore().obtain();
		if (tile.clearSlots())
			tile.onSlotSizeChanged();

		tile.setTvIconEnabled(AppSettings.getBoolean(activity, "tvApps", false));
		tile.setEffectOnly(AppSettings.getBoolean(activity, "appdrawerEffectOnly", true));
		tile.setStyle(AppSettings.getInt(activity, "appdrawerTileStyle", 13));
		// Slots are checked again after the style settings are applied; onSlotSizeChanged runs
		// each time clearSlots returns true.
		if (tile.clearSlots())
			tile.onSlotSizeChanged();
		return tile;
	}

	/**
	 * The state is reset only when a step was pending; otherwise scrollState is left as it is.
	 */
	private void cancelAutoScroll() {
		if (scrollRunnable != null) {
			removeCallbacks(scrollRunnable);
			scrollState = 0;
			scrollRunnable = null;
		}
	}

	private void reloadItems() {
		// The list is cleared and refilled in place, because the adapter holds this same list.
		items.clear();

		if (folder != null)
			folder.fillApps(getContext(), items, Integer.MAX_VALUE);

		// Sort mode 2 sorts by label with a collator for the app's locale; any other value keeps
		// the folder's order.
		if (AppSettings.getInt(getContext(), "sortInFolder", 1) == 2) {
			Comparator<AppInfo> c = new Comparator<AppInfo>() {
				private Collator collator = Collator.getInstance(AppSettings2.getInstance(getContext()).getLocale());

				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					return collator.compare(lhs.getLabel(getContext()).toString(), rhs.getLabel(getContext()).toString());
				}
			};
			Collections.sort(items, c);
		}

		// a null entry shows the add button at the end while unlocked
		if (!AppSettings.getBoolean(getContext(), "locked", false))
			items.add(null);
	}

	/**
	 * Applies the system insets, places the grid below the label and resizes the grid when the
	 * column count changes.
	 */
	private void updateLayout(int numColumns) {
		int btmPadding = 0;
		if (CommonUtils.hasNavigationBar(activity)) {
			label.setPadding(0, CommonUtils.getTopSystemInset(getActivity()), 0, 0);
			btmPadding = CommonUtils.getBottomSystemInset(activity);
			setPadding(CommonUtils.getLeftSystemInset(activity), getPaddingTop(), CommonUtils.getRightSystemInset(activity), getPaddingBottom());
		}

		boolean tabletMode = AppSettings.getBoolean(getContext(), "tabletMode", false);
		int gridTop;

		if (activity.getOrientation() == Configuration.ORIENTATION_PORTRAIT && !tabletMode && AppSettings.getBoolean(getContext(), "oneHandMode", false)) {
			Point p = new Point();
			CommonUtils.getScreenSize(activity, p);
			// In one-hand mode, the rows that fit the width are pushed to the bottom. For width
			// 1080 and 270px tiles, rows is 4 and rowHeight 1080; a 2340px screen with a 48px
			// inset gives gridTop 1212. Before layout the width is 0, so rowHeight is 0.
			int rows = getWidth() / tileSize;
			int rowHeight = rows * tileSize;
			gridTop = Math.max(tileSize, p.y - rowHeight - btmPadding);
		} else
			gridTop = Math.max(tileSize, label.getPaddingTop() + activity.getResources().getDimensionPixelSize(R.dimen.folder_label_height));

		grid.setPadding(0, gridTop, 0, btmPadding);
		ViewGroup.LayoutParams lp = label.getLayoutParams();
		// The label is as tall as the grid's top padding, so it fills the space above the first
		// row.
		lp.height = gridTop;
		updateViewLayout(label, lp);

		if (grid.getNumColumns() != numColumns) {
			grid.setNumColumns(numColumns);
			// The column count and grid width change together; the refresh task is posted to run
			// after this layout change.
			post(new ViewRefreshTask2(this));
			lp = grid.getLayoutParams();
			lp.width = tileSize * numColumns;
			updateViewLayout(grid, lp);
		}
	}

	/**
	 * Switches folders in place and returns this view, so calls can be chained.
	 */
	FolderView2 setFolder(String folder) {
		this.folder = Folder.getFolder(getContext(), folder);
		label.setText(this.folder == null ? null : this.folder.getDisplayLabel(getContext()));
		reloadItems();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		return this;
	}

	Folder getFolder() {
		return folder;
	}

	@Override
	public void refreshItems() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void refreshItemsNow()
	{
		refreshItems2();
	}

	private void refreshItems2() {
		// Animates a rebind without reloading the list.
		grid.prepareAnimation();
		adapter.notifyDataSetChanged();
		if (WallpaperHelper.isRendererVisible())
			focusPage();
	}

	@Override
	public void resetState() {
	}

	public Animation getItemAnimation(View v, long duration, int pos) {
		return createItemAnimation(v, duration, pos);
	}

	private Animation createItemAnimation(View v, long duration, int pos) {
		Animation animation = TileAnimations.createSlideUpAnimation(grid, pos, v, duration);

		// Once the last visible child has its animation, the creator is removed, so later binds
		// don't slide in again.
		if (pos >= grid.getChildCount() - 1) {
			grid.setItemAnimationCreator(null);
		}

		return animation;
	}

	public void recycleViews() {
		LinkedList<View> removed = new LinkedList<>();
		// Takes back every view the grid holds. Each container is emptied before its AppTile
		// returns to the pool, so a tile is never left in two parents.
		grid.reclaimViews(removed);

		for (View v : removed) {
			FrameLayout fl = (FrameLayout) v;
			View tile = fl.getChildAt(0);
			fl.removeAllViews();

			if (tile instanceof AppTile)
				activity.getPageStore().release((AppTile) tile);
		}
	}

    @Override
    public void fadeOut(long duration, final Runnable onEnd) {
		// The label slides down to the bottom from a quarter of the duration, the tiles slide out,
		// and the whole page fades over the last quarter. For 400 ms the fade runs from 300 to 400
		// ms, then onEnd runs.
		TranslateAnimation ani2 = new TranslateAnimation(0, 0, 0, getHeight() - label.getTop());
		ani2.setInterpolator(new DecelerateInterpolator(2));
		ani2.setDuration(duration);
		ani2.setStartOffset(duration / 4);
		label.startAnimation(ani2);

		TileAnimations.slideOutChildren(grid, duration);
		Animation ani = new AlphaAnimation(1, 0);
		ani.setStartOffset(duration * 3 / 4);
		ani.setDuration(duration / 4);
		ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onEnd != null)
					onEnd.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		startAnimation(ani);
    }

	@Override
	public boolean equals(Object o) {
		// Two pages are equal when they show the same folder file; both folders must be non-null.
		return this == o || o instanceof FolderView2 && ((FolderView2) o).folder.getFileName().equals(folder.getFileName());
	}

	@Override
	public void detachFromParent() {

	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * The columns plus half a tile, as for the app drawer.
	 */
	@Override
	public int getDesiredPageWidthInTabletMode() {
		// For 5 columns of 200px tiles this gives 1100px.
		return getNumColumns() * tileSize + tileSize / 2;
	}

	/**
	 * Back scrolls a grid that is not at its top back up, and is left unhandled otherwise.
	 */
	@Override
	public boolean isSelectionMode() {
		if (!grid.isAtTop()) {
			grid.scrollToTop();
			return true;
		}
		return false;
	}

	@Override
	public void setGridSize(int x, int y) {
		ViewFader.startFadeForChildren(grid, x, y, tileSize, 75L);
	}

	/**
	 * Folder tiles share the app drawer's tile style. A negative style keeps the stored one.
	 */
	@Override
	public void setPageSelected(boolean effectOnly, int style) {
		AppSettings.setBoolean(getContext(), "appdrawerEffectOnly", effectOnly);
		if (style >= 0)
			AppSettings.setInt(getContext(), "appdrawerTileStyle", style);
	}

	@Override
	public int getTileStyleForPage() {
		return AppSettings.getInt(getContext(), "appdrawerTileStyle", 13);
	}

	@Override
	public boolean isScrollable() {
		return AppSettings.getBoolean(getContext(), "appdrawerEffectOnly", true);
	}

	/**
	 * The tiles rise into place once the duration has passed.
	 */
	@Override
	public void setAnimationDuration(long duration) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Every child uses the same 250 ms slide and the same start offset.
			Animation a = TileAnimations.createSlideUpAnimation(grid, i, this, 250);
			a.setStartOffset(duration);
			grid.getChildAt(i).startAnimation(a);
		}
	}

	@Override
	public String getDefaultLabel() {
		// Without a folder, the generic folder name is used.
		return folder == null ? getContext().getString(R.string.app_folder) : folder.getDisplayLabel(getContext());
	}

	@Override
	public String getPageId() {
		// The folder's file name identifies the page, or null without a folder.
		return folder == null ? null : folder.getFileName();
	}

	@Override
	public View getPageView() {
		return this;
	}

	@Override
	public void onPageShown() {
		// Each showing lays the page out again, picking up changes to the insets and the column
		// count.
		updateLayout(getNumColumns());
	}
}
