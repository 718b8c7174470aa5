/*
 * Shows the device's contacts as a launcher page, either as a grid of tiles or as a one-column
 * list, with a menu bar or a single floating menu button for adding, favourites, dialing, sorting,
 * group filtering and search. Contacts, hidden groups and group memberships are read from the
 * contacts provider by tasks on the shared task queue: each task queries in execute and applies
 * its result in run, and a task whose field has since been replaced drops its result. A completed
 * load fills contacts; filterContacts copies the subset that matches the search query, group
 * filter or favourites switch into visibleContacts, and the adapter turns that list into rows,
 * optionally with letter headers. While the view is attached, content observers and a
 * shared-preference listener trigger reloads. layoutGrid sizes the columns and paddings from the
 * tile size, the system insets and the display mode.
 */
package com.android.cts.squarehomepro;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.view.AnimateGridView;
import com.ss.view.FloatingButton;
import com.ss.view.ListPopup;

import app.ui.fade.ViewFader;
import app.cache.LogStore;
import app.drag.DragOverlay;
import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;
import app.display.DisplayUtils;
import app.display.HangulUtils;
import app.display.TaskQueue.Task;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself with the activity as a lifecycle, panel owner, back handler and drag target,
 * and with the default shared preferences, between onAttachedToWindow and onDetachedFromWindow.
 */
public class CloudSyncHelper extends FrameLayout implements PageHost, MainActivity.TilePage, View.OnClickListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MainActivity.PageLifecycle, DropTarget,
	SearchInitialsPanel.SearchPanelCallback, HeaderSelector.HeaderCallbacks,
	SharedPreferences.OnSharedPreferenceChangeListener, MainActivity.BackHandler {
	/**
	 * Written by setPageSelected and read by getTileStyleForPage, which falls back to style 13
	 * when it is unset; a change reloads the adapter's items.
	 */
	private static final String PREF_TILE_STYLE = "contactsTileStyle";
	/**
	 * Written by setPageSelected; isScrollable reads it with a default of true, and a change
	 * reloads the adapter's items.
	 */
	private static final String PREF_EFFECT_ONLY = "contactsEffectOnly";

	/**
	 * Sets the gravity of the menu buttons inside the bar and is passed to the quick search panel;
	 * defaults to Gravity.RIGHT in both places.
	 */
	private static final String PREF_MENUBAR_GRAVITY = "contactsMenuBarGravity";
	/**
	 * When true, sliding along the grid's trailing edge no longer opens the header selector in
	 * name-sort mode.
	 */
	private static final String PREF_QUICK_SCROLL = "contactsDisableQS";
	/**
	 * Passed to the quick search panel as its vertical-layout flag.
	 */
	private static final String PREF_VSCROLL = "contactsVSP";
	/**
	 * Read only in the constructor, so switching between the menu bar and the floating button
	 * takes effect only in a new instance of this view.
	 */
	private static final String PREF_HIDE_MENUBAR = "contactsHideMenuBar";
	private static final String PREF_DISPLAY_TYPEFACE = "contactsListTypeface";
	/**
	 * Resolves to the typeface key followed by ".style"; onSharedPreferenceChanged reloads the
	 * adapter's items for either key.
	 */
	private static final String PREF_DISPLAY_TYPEFACE_STYLE = PREF_DISPLAY_TYPEFACE + ".style";
	private static final String PREF_DISPLAY_TEXT_SIZE = "contactsListTextSize";
	/**
	 * Package-visible; updateMenuBarColors reads these two colours only when
	 * "contactsCustomMenuColors" is on.
	 */
	static final String PREF_MENUBAR_COLOR = "contactsMenuBar";
	static final String PREF_MENUBUTTON_COLOR = "contactsMenuButtons";
	private TextView titleView;
	private AnimateGridView gridView;
	private ContactsAdapter adapter;
	/**
	 * Tile size in pixels from BaseTile; the column count, grid width, drawer-mode margins and
	 * several minimum paddings are all multiples or fractions of it.
	 */
	private int columnWidth;
	private View addButton, starButton, dialButton, tagButton, sortButton;
	private View searchButton, clearButton;
	private View progressView;
	private TextView searchText;
	private FloatingButton menuButton;
	private boolean hideMenuBar;
	/**
	 * Each task field holds the most recently queued task of its kind; a running task compares
	 * itself with the field and stops or discards its result once a newer task has replaced it.
	 */
	private Task contactsTask;
	private Task groupsTask;
	private Task membershipTask;
	private Task photoTask;
	/**
	 * 0 sorts by name, 1 by usage count and 2 by last use. It indexes the sort orders in getCursor
	 * and selects the branch in sortContacts.
	 */
	private int sortBy;
	/**
	 * Time of the last Enter key press; clicks and long clicks that follow it closely are ignored.
	 */
	private long lastKeyTime;

	/**
	 * Every contact from the last completed load, already in name or collated order, replaced as a
	 * whole in the load task's run.
	 */
	private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private ArrayList<ContactItem> visibleContacts = new ArrayList<ContactItem>();
	/**
	 * Hidden groups only (GROUP_VISIBLE = 0), sorted by title; handed out by getGroupList.
	 */
	private ArrayList<GroupItem> groups = new ArrayList<GroupItem>(20);
	/**
	 * Returned as is by getSearchInitials, so callers see it change when it is rebuilt in place.
	 */
	private ArrayList<String> searchInitials = new ArrayList<String>();

	/**
	 * Null when no search is active. onQueryChanged, setGroupFilter and clearFilter keep at most
	 * one of searchQuery and groupFilter set.
	 */
	private String searchQuery;
	/**
	 * Read once in the constructor; it selects the list adapter, one column and the list-style
	 * animations.
	 */
	private boolean useList;
	private GroupItem groupFilter;
	/**
	 * Maps a contact id to the group row ids it belongs to. It stays null until a membership
	 * task's run completes and is nulled again by detachFromParent; while it is null,
	 * filterContacts ignores groupFilter.
	 */
	private androidx.collection.LongSparseArray<List<String>> groupMemberships;
	/**
	 * True from a grid ACTION_DOWN until the matching up or cancel; a long click starts a drag
	 * only while it is set.
	 */
	private boolean touching;
	/**
	 * Set by fadeOut until its final fade ends; isSelectionMode returns true for that whole time.
	 */
	private boolean animating;

	private String[] permissions = new String[] { Manifest.permission.READ_CONTACTS };

	private ContentObserver contactsObserver;
	/**
	 * Set when the provider reports a change while the activity is stopped; onShown then reloads
	 * once.
	 */
	private boolean contactsChanged = false;
	private ContentObserver groupsObserver;

	/**
	 * Posted by onPageShown; recomputes the layout and the menu bar colours together.
	 */
	private Runnable refreshRunnable = () -> {
		layoutGrid();
		updateMenuBarColors();
	};
	/**
	 * Set by startSearch and cleared when the search bar closes. isSearchOverlay also requires the
	 * top panel to still be a SearchBarView.
	 */
	private boolean inSearchOverlay = false;
	private long lastClickTime;

	@SuppressLint("ClickableViewAccessibility")
	public CloudSyncHelper(Context context) {
		super(context);
		// Both observers deliver onChange on the handler from AppSettings2, which is also where
		// reload tasks post their final step.
		contactsObserver = new ContentObserver(AppSettings2.getInstance(getContext()).getHandler()) {
			@Override
			public void onChange(boolean selfChange) {
				// While the activity is stopped, a change is only flagged; onShown reloads
				// once and clears filters. The flag stays set until an adapter exists.
				if (!getActivity().isStarted()) {
					contactsChanged = true;
					return;
				}
				if(adapter != null)
					reloadContacts(true);
			}
		};
		// Groups are reloaded on every change, whether or not the activity is started.
		groupsObserver = new ContentObserver(AppSettings2.getInstance(getContext()).getHandler()) {
			@Override
			public void onChange(boolean selfChange) {
				loadGroups();
			}
		};
		// The layout must be inflated before any of the findViewById calls below.
		inflate(context, R.layout.layout_contacts, this);
		columnWidth = BaseTile.getTileSize(context);
		useList = AppSettings.getBoolean(context, "contactsListType", false);

		titleView = (TextView) findViewById(R.id.textTitle);
		titleView.setTextColor(AppSettings.getInt(context, "titleColor", 0xffffffff));
		// The title is at least one fifth of a tile high, e.g. a 200 px tile gives 40 px unless
		// the layout's size is already larger.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(titleView.getTextSize(), columnWidth / 5));
		gridView = (AnimateGridView) findViewById(R.id.gridView);
		// Focusability is decided again in onAttachedToWindow, depending on where the page is
		// shown.
		gridView.setFocusable(false);

		addButton = findViewById(R.id.btnAdd);
		starButton = findViewById(R.id.btnStar);
		dialButton = findViewById(R.id.btnDial);
		tagButton = findViewById(R.id.btnTag);
		sortButton = findViewById(R.id.btnSort);
		searchButton = findViewById(R.id.btnSearch);
		clearButton = findViewById(R.id.btnClear);
		searchText = (TextView) findViewById(R.id.textSearch);
		progressView = findViewById(R.id.progress);
		sortBy = AppSettings.getInt(getContext(), "contactsSortBy", 0);
		hideMenuBar = AppSettings.getBooleanPref(context, PREF_HIDE_MENUBAR, false);
		menuButton = (FloatingButton) findViewById(R.id.btnMenu);

		// With the bar hidden, every action is reached through the popup of the floating button,
		// so the bar buttons get no listeners.
		if (hideMenuBar) {
			findViewById(R.id.layoutMenuBar).setVisibility(View.GONE);
			updateFabColor();
			menuButton.setOnClickListener(this::showMainMenu);
		} else {
			int gravity = AppSettings.getInt(context,
				PREF_MENUBAR_GRAVITY, Gravity.RIGHT);

			((LinearLayout) findViewById(R.id.layoutMenu)).setGravity(gravity);
			menuButton.setVisibility(View.GONE);
			addButton.setOnClickListener(this);
			starButton.setOnClickListener(this);
			dialButton.setOnClickListener(this);

			sortButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			// Press-and-slide gesture: ACTION_DOWN opens the hidden-groups panel at once. Moving
			// beyond the touch slop unpresses the button, after which moves highlight panel items
			// and lifting the finger releases on the highlighted one; lifting without sliding only
			// plays the click sound.
			tagButton.setOnTouchListener(new OnTouchListener() {
				private int downX;
				private int downY;

				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent ev) {
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The panel kept here is used by later events of the same gesture, so
						// those events rely on ACTION_DOWN having come first.
						popup = showTagMenu(tagButton);
						downX = (int) ev.getX();
						downY = (int) ev.getY();
						v.setPressed(true);
						getActivity().getGestureDetector().cancelGesture2();
						return true;
					case MotionEvent.ACTION_UP:
						// A still-pressed button means the finger never left the slop area, so the
						// release counts as a plain tap.
						if (v.isPressed()) {
							v.setPressed(false);
							v.playSoundEffect(SoundEffectConstants.CLICK);
						} else {
							popup.onPressUp(ev.getRawX(), ev.getRawY());
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						float tol = getActivity().getTouchSlop();
						if (Math.abs(ev.getX() - downX) > tol ||
							Math.abs(ev.getY() - downY) > tol) {
							v.setPressed(false);
						}
						if (!v.isPressed()) {
							popup.updatePressedItem(ev.getRawX(), ev.getRawY());
						}
						return true;
					case MotionEvent.ACTION_CANCEL:
						v.setPressed(false);
						return true;
					}

					return true;
				}

				private HiddenGroupsView popup;
			});

			tagButton.setOnKeyListener(this::tagKeyPressed);
			// Same press-and-slide gesture for search. The initials panel opens only when
			// "contactsSP" is on (the default); otherwise panelView stays null and a plain tap
			// starts the activity's contact search.
			searchButton.setOnTouchListener(new OnTouchListener() {
				private int downX;
				private int downY;

				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent ev) {
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						SearchInitialsPanel panel = null;

						if (AppSettings.getBoolean(getContext(), "contactsSP", true))
							panel = showQuickSearch(searchButton);
						panelView = panel;
						downX = (int) ev.getX();
						downY = (int) ev.getY();
						v.setPressed(true);
						getActivity().getGestureDetector().cancelGesture2();
						return true;
					case MotionEvent.ACTION_UP:
						if (v.isPressed()) {
							v.setPressed(false);
							v.playSoundEffect(SoundEffectConstants.CLICK);
							// No panel was shown, so a tap falls back to the activity's contact
							// search.
							if (panelView == null)
								getActivity().startContactSearch(searchButton);
						} else {
							if (panelView != null)
								panelView.release(ev.getRawX(), ev.getRawY());
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						float tol = getActivity().getTouchSlop();
						if (Math.abs(ev.getX() - downX) > tol ||
							Math.abs(ev.getY() - downY) > tol) {
							v.setPressed(false);
						}
						if (panelView != null && !v.isPressed())
							panelView.updateHighlight(ev.getRawX(), ev.getRawY());
						return true;
					case MotionEvent.ACTION_CANCEL:
						v.setPressed(false);
						return true;
					}

					return true;
				}

				private SearchInitialsPanel panelView;
			});

			// Lets keyboard and D-pad users open the same search without touch.
			searchButton.setOnKeyListener(this::searchKeyPressed);
			// Only the bar layout has a star button to update.
			updateStarIcon();
		}
		// The adapter is created here before the first load, because the load's final step filters
		// the contacts and notifies the adapter.
		setupGridView();
		setSoundEffectsEnabled(false);
		reloadContacts(true);
		loadGroups();
	}

	/**
	 * Focus-change listener for the grid; a full redraw lets items show or drop their focus state.
	 */
	private void redrawGrid(View view, boolean hasFocus) {
		gridView.invalidate();
	}

	public static void refreshLayout(CloudSyncHelper helper) {
		helper.layoutGrid();
	}

	private void showMainMenu(View view) {
		showMenuPopup(getContext(), view);
	}

	/**
	 * Handles Enter or D-pad centre on key down only, so the matching key up is not consumed here.
	 */
	private boolean tagKeyPressed(View view, int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				showTagMenu(tagButton);
				return true;
			}
		}

		return false;
	}

	private boolean searchKeyPressed(View view, int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (AppSettings.getBoolean(getContext(), "contactsSP", true))
					showQuickSearch(searchButton);
				else
					getActivity().startContactSearch(searchButton);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only stores the position (0 name, 1 count, 2 time); while the preference listener is
	 * registered, the change reaches onSharedPreferenceChanged, which reloads with the reveal
	 * animation.
	 */
	private void saveSortBy(AdapterView parent, View view, int position, long id) {
		AppSettings.setInt(getContext(), "contactsSortBy", position);
	}

	/**
	 * Runs later through the gesture detector's scheduler, with the clicked view's id captured by
	 * onClick.
	 */
	private void handleButtonClick(int viewId) {
		switch (viewId) {
		case R.id.btnAdd:
			openInsertContact();
			break;
		case R.id.btnStar:
			toggleStarred();
			break;
		case R.id.btnDial:
			dialNumber();
			break;
		case R.id.btnSort:
			showSortMenu();
			break;
		case R.id.btnClear:
			clearFilter();
			break;
		// The permission prompt view: once granted, the activity may recreate itself so the page
		// reloads with access; a denial does nothing.
		case R.id.textPermission:
			getActivity().getPermissionHelper().requestPermissions(permissions, new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					getActivity().recreateIfNeeded();
				}

				@Override
				public void onDenied() {
				}
			});
			break;
		}
	}

	/**
	 * An exception thrown by the item's action becomes a "failed" toast instead of propagating.
	 */
	private void runSafely(ItemView task) {
		try {
			task.execute();
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dispatches on the icon at the clicked position rather than on the position, because
	 * showMenuPopup picks one of two star icons and the icons array is shared with it.
	 */
	private void handleFloatingClick(Integer[] icons, AdapterView parent, View view, int position, long id) {
		ListPopup.dismiss();

		switch (icons[position]) {
		case R.drawable.ic_add:
			openInsertContact();
			break;
		case R.drawable.ic_star_on:
		case R.drawable.ic_star_off:
			toggleStarred();
			break;
		case R.drawable.ic_dial:
			dialNumber();
			break;
		case R.drawable.ic_sort:
			showSortMenu();
			break;
		case R.drawable.ic_tag:
			showTagMenu(menuButton);
			break;
		case R.drawable.ic_search:
			if (AppSettings.getBoolean(getContext(), "contactsSP", true))
				showQuickSearch(menuButton);
			else
				getActivity().startContactSearch(menuButton);
			break;
		}
	}

	/**
	 * Slides each item in from the right in list mode or up in grid mode, starting at startAt.
	 */
	private Animation createItemAnimation(View view, long startAt, int index) {
		Animation anim;

		if (useList)
			anim = TileAnimations.createSlideFromRightAnimation(gridView, index, view, startAt);
		else
			anim = TileAnimations.createSlideUpAnimation(gridView, index, view, startAt);

		// Once the last visible child has its animation, the creator is removed, so rows created
		// later by scrolling appear without animating.
		if (index >= gridView.getChildCount() - 1)
			gridView.setItemAnimationCreator(null);

		return anim;
	}

	/**
	 * Close callback of the search bar: drops the overlay flag before relayout so the extra top
	 * padding is removed.
	 */
	private void resetAndLayout() {
		inSearchOverlay = false;
		layoutGrid();
	}

	private void showQueryError() {
		Toast.makeText(getContext(), R.string.failed_to_query_contacts, Toast.LENGTH_LONG).show();
	}

	private void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns null without a query when the contact has no phone number; otherwise the number is
	 * looked up by the contact's lookup key.
	 */
	private String getContactPhone(ContactItem item) {
		String number = null;

		if (!item.hasPhone) {
			return null;
		}

		number = CommonUtils.getContactPhoneNumber(getContext(), item.lookupKey);

		return number;
	}

	private void openInsertContact() {
		try {
			getActivity().startActivity(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the dialer with no number, launched from the dial button's screen rectangle; a failed
	 * launch shows a toast.
	 */
	private void dialNumber() {
		Intent intent = new Intent(Intent.ACTION_DIAL);

		if (!CommonUtils.startActivityFromIntent(getContext(), intent, CommonUtils.getViewScreenRect(dialButton))) {
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The three icons line up with the three entries of the sort string array, and the chosen
	 * index is stored as sortBy.
	 */
	private void showSortMenu() {
		Integer[] icons = { R.drawable.ic_by_name, R.drawable.ic_favorite, R.drawable.ic_time };
		Resources res = getResources();
		String[] items = res.getStringArray(R.array.menu_contacts_sort_entries);
		int padding = res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding);
		ListPopup.showListWithChoice(getContext(), getActivity(), null, res.getString(R.string.sort_by), icons, items, null,
			1, 0, padding, false, 0, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					saveSortBy(parent, view, position, id);
				}
			}, null);
	}

	/**
	 * Flips "starOn"; initials are rebuilt because they cover only favourites while it is on, then
	 * the list is filtered with the reveal animation.
	 */
	private void toggleStarred() {
		AppSettings.setBoolean(getContext(), "starOn", !AppSettings.getBoolean(getContext(), "starOn", false));
		updateStarIcon();
		buildSearchInitials();
		filterContacts(true);
	}

	/**
	 * Does nothing while the "locked" setting is on. The child index is the adapter position minus
	 * the first visible position; list mode takes the shadow and origin rectangle from the icon
	 * frame, grid mode from the whole cell.
	 */
	private void startItemDrag(int position) {
		if (AppSettings.getBoolean(getContext(), "locked", false))
			return;

		View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
		ContactItem item = (ContactItem) adapter.getItem(position);
		// A half-transparent tile built from the contact travels as the drag data, while the
		// captured bitmap is what is drawn under the finger.
		FrameLayout tile = new AppTile(getContext(), item);

		DragShadow shadow = new DragShadow();
		shadow.setData(tile);
		tile.setAlpha(0.5f);
		Bitmap bm = CommonUtils.captureViewBitmap(useList ? view.findViewById(R.id.frameIcon) : view);
		shadow.setShadow(new BitmapDrawable(getResources(), bm));
		DragOverlay state;
		Rect rect;
		if (useList) {
			state = getActivity().getDragState();
			rect = CommonUtils.getViewScreenRect(view.findViewById(R.id.frameIcon));
		} else {
			state = getActivity().getDragState();
			rect = CommonUtils.getViewScreenRect(view);
		}
		state.startDrag(CloudSyncHelper.this, shadow, rect, true, true);
	}

	private boolean clearFilter() {
		// Returns true only when a filter was active; onBack and isSelectionMode rely on
		// this.
		if (searchQuery != null || groupFilter != null) {
			searchQuery = null;
			groupFilter = null;
			// The reveal animation runs only when the page is visible on screen.
			boolean contactsVisible = CommonUtils.isViewVisibleOnScreen(CloudSyncHelper.this);
			filterContacts(contactsVisible);
			if (gridView != null)
				gridView.scrollToTop();
			return true;
		}

		return false;
	}

	/**
	 * "contactsToDisplay" is either unset, "all", or a JSON array of account name then account
	 * type. Only an exact match among the device accounts is returned; unset, "all", unmatched or
	 * malformed JSON gives null, which means every account.
	 */
	private Account getAccountToDisplay() {
		Account account = null;
		String key = AppSettings.getString(getContext(), "contactsToDisplay", null);

		if (key != null && !TextUtils.equals(key, "all")) {
			try {
				JSONArray obj = new JSONArray(key);
				AccountManager manager = AccountManager.get(getContext());
				Account[] accounts = manager.getAccounts();

				if (accounts != null) {
					for (Account a : accounts) {
						if (TextUtils.equals(a.name, obj.getString(0)) &&
							TextUtils.equals(a.type, obj.getString(1))) {
							account = a;
							break;
						}
					}
				}

			} catch (JSONException e) {
			}
		}
		return account;
	}

	private MainActivity getActivity() {
		return (MainActivity) getContext();
	}

	/**
	 * Builds the contacts query: with an account, its name and type are appended as URI
	 * parameters; the sort order is picked by sortBy, e.g. sortBy 2 gives LAST_TIME_CONTACTED
	 * DESC. Returns null when the query throws.
	 */
	private Cursor getCursor() {
		boolean alternative = AppSettings.getBoolean(getContext(), "altName", false);
		Cursor cur = null;

		try {
			// Slot 0 is a placeholder, filled below with the display-name order because that
			// depends on the "altName" setting.
			String[] sorts = { "", Contacts.TIMES_CONTACTED + " DESC", Contacts.LAST_TIME_CONTACTED + " DESC", };
			Account account = getAccountToDisplay();
			Uri uri = account == null ? Contacts.CONTENT_URI :
				Contacts.CONTENT_URI.buildUpon().appendQueryParameter("account_name", account.name)
				.appendQueryParameter("account_type", account.type).build();
			String sortOrder = (alternative ?
				Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME)
				+ " COLLATE LOCALIZED ASC";
			sorts[0] = sortOrder;
			sortOrder = sorts[sortBy];

			// The name column comes first in the projection because reloadContacts reads it by
			// index 0, whichever of the two name columns is chosen.
			cur = getContext().getContentResolver().query(uri, new String[] {
				alternative ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME,
				Contacts._ID, Contacts.LOOKUP_KEY, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI,
				Contacts.STARRED }, getQuerySelection(), null, sortOrder);

		} catch (Exception e) {
			// if contacts provider is unreachable
			e.printStackTrace();
			// show error message
			post(this::showQueryError);
		}

		return cur;
	}

	/**
	 * With "showNoNumber" on (the default) the selection is empty and no contacts are excluded;
	 * with it off, only contacts with HAS_PHONE_NUMBER > 0 are returned.
	 */
	private String getQuerySelection() {
		StringBuilder buf = new StringBuilder();

		if (!AppSettings.getBoolean(getContext(), "showNoNumber", true)) {
			if (buf.length() > 0)
				buf.append(" and ");
			buf.append(Contacts.HAS_PHONE_NUMBER);
			buf.append(">0");
		}

		return buf.toString();
	}

	/**
	 * Starts loading memberships before the panel opens, so a group picked from it can filter by
	 * them. The bottom padding is the tag button's height even when the anchor is the floating
	 * button.
	 */
	private HiddenGroupsView showTagMenu(View anchor) {
		HiddenGroupsView sidePanel = null;

		loadMemberships();
		sidePanel = new HiddenGroupsView(getContext(), this, anchor);
		sidePanel.setPadding(0, 0, 0, tagButton.getHeight());
		getActivity().showPanel(sidePanel, this);

		return sidePanel;
	}

	/**
	 * The star entry shows the action a tap performs: with favourites on, the "off" icon and the
	 * favorites_off label. Icons and labels are parallel arrays, and PopupItemClickListener maps
	 * positions back through the same icons.
	 */
	@SuppressLint("NonConstantResourceId")
	private void showMenuPopup(Context context, View anchor) {
		Integer[] icons = {
			R.drawable.ic_add,
			AppSettings.getBoolean(getContext(), "starOn", false) == true ?
			R.drawable.ic_star_off : R.drawable.ic_star_on,
			R.drawable.ic_dial,
			R.drawable.ic_sort,
			R.drawable.ic_tag,
			R.drawable.ic_search,
		};
		String[] lables = {
			context.getString(R.string.add),
			AppSettings.getBoolean(getContext(), "starOn", false) == true ?
			context.getString(R.string.favorites_off) : context.getString(R.string.favorites_on),
			context.getString(R.string.dial),
			context.getString(R.string.sort),
			context.getString(R.string.group),
			context.getString(R.string.search), };

		ListPopup.showList(context, getActivity(), anchor, context.getString(R.string.contacts), icons,
			lables, 1, new PopupItemClickListener(this, icons));
	}

	private HeaderSelector showSideBar() {
		HeaderSelector headerList = new HeaderSelector(getContext(), this);
		getActivity().showPanel(headerList, this);
		return headerList;
	}

	/**
	 * The panel takes the vertical flag and the menu gravity so it can line up with the menu bar.
	 */
	private SearchInitialsPanel showQuickSearch(View view) {
		SearchInitialsPanel panel = new SearchInitialsPanel(getContext(), this, view,
			AppSettings.getBoolean(getContext(), CloudSyncHelper.PREF_VSCROLL, false),
			AppSettings.getInt(getContext(), CloudSyncHelper.PREF_MENUBAR_GRAVITY, Gravity.RIGHT));
		getActivity().showPanel(panel, this);
		return panel;
	}

	/**
	 * sortBy 1 uses usage counts and 2 last-use times from the log store, keyed by lookup key; a
	 * contact missing from the map gets 0. sortBy 0 returns without sorting, keeping the name
	 * order. Example: counts {A: 3, B: 7} with C absent gives B, A, C.
	 */
	private void sortContacts() {
		AppSettings2 desc = AppSettings2.getInstance(getContext());
		LogStore st = desc.getLogStore();

		switch(sortBy) {
		case 1:
			Map<String, Integer> counts = st.getCounts();
			for (ContactItem item : visibleContacts) {
				item.sortCount = counts.containsKey(item.lookupKey) ? counts.get(item.lookupKey) : 0;
			}
			break;
		case 2:
			Map<String, Long> lastTimes = st.getLastTimes();
			for (ContactItem item : visibleContacts) {
				item.sortCount = lastTimes.containsKey(item.lookupKey) ? lastTimes.get(item.lookupKey) : 0;
			}
			break;
		default:
			return;
		}
		// highest count or latest time first
		Collections.sort(visibleContacts, (lhs, rhs) -> Long.compare(rhs.sortCount, lhs.sortCount));
	}

	/**
	 * Applies the floating button colour; when DisplayUtils.getInverseLuminance of it is below
	 * 0.5, the menu icon is tinted dark grey. mutate keeps the tint off other users of the same
	 * drawable.
	 */
	private void updateFabColor() {
		int background = AppSettings.getInt(getContext(), "contactsFBColor", 0xfff44336);
		menuButton.setButtonColor(background);
		float bv = DisplayUtils.getInverseLuminance(background);
		if (bv < 0.5f) {
			Drawable norm = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_menu);
			Drawable over = norm.mutate();
			over.setColorFilter(0xff444444, PorterDuff.Mode.SRC_ATOP);
			menuButton.setImageDrawable(over);
		}
	}

	/**
	 * The icon shows the current favourites state, while the content description names the action
	 * a tap performs.
	 */
	private void updateStarIcon() {
		if (hideMenuBar)
			return;
		if (AppSettings.getBoolean(getContext(), "starOn", false)) {
			ImageView image = (ImageView) ((ViewGroup) starButton).getChildAt(0);
			image.setImageResource(R.drawable.ic_star_on);
			starButton.setContentDescription(getContext().getString(R.string.favorites_off));
		} else {
			ImageView image = (ImageView) ((ViewGroup) starButton).getChildAt(0);
			image.setImageResource(R.drawable.ic_star_off);
			starButton.setContentDescription(getContext().getString(R.string.favorites_on));
		}
	}

	/**
	 * List mode is one column. In tablet mode with the contacts panel shown, the count is the
	 * shorter screen side divided by the tile width. Otherwise it is (width + 2 × spacing + 1) /
	 * tile width, at least 1: e.g. width 1000, spacing 8 and tile 200 give 1017 / 200 = 5.
	 */
	int getNumColumns() {
		if (useList)
			return 1;

		if (AppSettings.getBoolean(getContext(), "tabletMode", false) && getActivity().hasContacts()) {
			Point size = new Point();
			CommonUtils.getScreenSize(getActivity(), size);
			return Math.max(1, Math.min(size.x, size.y) / columnWidth);
		}

		int spacing = (int) BaseTile.getTileSpacing(getContext());

		return Math.max(1, (getWidth() + spacing * 2 + 1) / columnWidth);
	}

	/**
	 * Only acts when the count changes. In grid mode the grid is exactly cols × tile width wide;
	 * the adapter notification is posted so it runs after the new column count has been applied.
	 */
	private void setColumnCount(int cols) {
		if (gridView.getNumColumns() != cols) {
			gridView.setNumColumns(cols);
			post(this::notifyAdapter);
			// change grid width
			ViewGroup.LayoutParams lp = gridView.getLayoutParams();
			lp.width = useList ? ViewGroup.LayoutParams.MATCH_PARENT : columnWidth * cols;
			((ViewGroup) gridView.getParent()).updateViewLayout(gridView, lp);
		}
	}

	/**
	 * Recomputes paddings, insets and column count. When the activity reports hasContacts, tablet
	 * mode places the grid above the menu bar with a half-tile right margin, and the title is
	 * hidden; otherwise the title is shown and its height equals the grid's top padding.
	 */
	private void layoutGrid() {
		MainActivity activity = getActivity();
		// if navigation bar overlaps screen content, need to adjust padding
		if (CommonUtils.hasNavigationBar(getActivity())) {
			titleView.setPadding(0, CommonUtils.getTopSystemInset(getActivity()), 0, 0);
		}
		int cols = getNumColumns();
		// The bottom padding reserves room for the small floating button or for the full menu bar,
		// so the last row can scroll clear of it.
		int menuHeight = 0;

		if (hideMenuBar) {
			Resources res = getResources();
			menuHeight = res.getDimensionPixelSize(R.dimen.l_kit_fb_size_small);
		} else
			menuHeight = getResources().getDimensionPixelSize(R.dimen.menu_bar_height);

		ViewGroup parent = (ViewGroup) gridView.getParent();

		int leftInset, topInset, rightInset, bottomInset;
		boolean drawerMode = AppSettings.getBoolean(getContext(), "tabletMode", false);

		if (activity.hasContacts()) {
			if (drawerMode) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
				lp.addRule(RelativeLayout.ABOVE, R.id.layoutMenuBar);
				lp.rightMargin = columnWidth / 2;
				((RelativeLayout) parent.getParent()).updateViewLayout(parent, lp);
				gridView.setPadding(0, 0, 0, 0);
				leftInset = rightInset = bottomInset = 0;
			} else {
				if (CommonUtils.hasNavigationBar(activity)) {
					leftInset = CommonUtils.getLeftSystemInset(activity);
					topInset = CommonUtils.getTopSystemInset(activity);
					rightInset = CommonUtils.getRightSystemInset(activity);
					bottomInset = CommonUtils.getBottomSystemInset(activity);
				} else {
					leftInset = topInset = rightInset = bottomInset = 0;
				}
				// One-hand mode in portrait pushes the grid down so its rows end near the bottom:
				// e.g. width 1080 and span 4 give side 270 and grid height 1080; with height 2200,
				// bottom inset 100 and bar 150, the top padding is max(tile, 870).
				if (activity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !isSearchOverlay() &&
					AppSettings.getBoolean(activity, "oneHandMode", false)) {
					int span = adapter.computeSpan(drawerMode);
					int side = getWidth() / span;
					int gridHeight = side * span;
					topInset = Math.max(columnWidth, getHeight() - gridHeight - bottomInset -
						(hideMenuBar ? 0 : getResources().getDimensionPixelSize(R.dimen.menu_bar_height)));
				}
				gridView.setPadding(0, topInset, 0, menuHeight + bottomInset);
			}
			parent.setPadding(leftInset, 0, rightInset, 0);
			titleView.setVisibility(INVISIBLE);
		} else {
			if (drawerMode) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
				lp.removeRule(RelativeLayout.ABOVE);
				lp.rightMargin = 0;
				((RelativeLayout) parent.getParent()).updateViewLayout(parent, lp);
			}
			// if navigation bar overlaps screen content, need to adjust padding
			if (CommonUtils.hasNavigationBar(activity)) {
				leftInset = CommonUtils.getLeftSystemInset(activity);
				rightInset = CommonUtils.getRightSystemInset(activity);
				bottomInset = CommonUtils.getBottomSystemInset(activity);
			} else {
				leftInset = rightInset = bottomInset = 0;
			}
			if (activity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !drawerMode && !isSearchOverlay() &&
				AppSettings.getBoolean(getContext(), "oneHandMode", false)) {
				int span = adapter.computeSpan(drawerMode);
				int side = getWidth() / span;
				int gridHeight = side * span;
				topInset = Math.max(columnWidth, getHeight() - gridHeight - bottomInset -
					(hideMenuBar ? 0 : getResources().getDimensionPixelSize(R.dimen.menu_bar_height)));
			} else {
				// Without one-hand mode, the top padding is at least one tile, or the title's top
				// padding plus the folder label height if that is larger.
				topInset = Math.max(columnWidth, titleView.getPaddingTop() +
					activity.getResources().getDimensionPixelSize(R.dimen.folder_label_height));
			}
			gridView.setPadding(0, topInset, 0, menuHeight + bottomInset);

			parent.setPadding(leftInset, 0, rightInset, 0);
			titleView.setPadding(leftInset, titleView.getPaddingTop(), rightInset, 0);

			ViewGroup.LayoutParams lp = titleView.getLayoutParams();
			lp.height = topInset;
			((ViewGroup) titleView.getParent()).updateViewLayout(titleView, lp);
			titleView.setVisibility(VISIBLE);
		}
		// With the search bar open, the top padding becomes status bar height minus the grid's
		// screen y plus the search bar height, e.g. 60 − 0 + 120 = 180.
		if (isSearchOverlay()) {
			// adjust top padding to avoid overlapping search box
			int[] loc = new int[2];
			gridView.getLocationOnScreen(loc);
			int searchBarHeight = getResources().getDimensionPixelSize(R.dimen.menu_button_size);
			int height = 0;
			if (CommonUtils.hasNavigationBar(activity)) {
				int statusHeight = CommonUtils.getStatusBarHeight(activity);
				height = statusHeight - loc[1] + searchBarHeight;
			} else {
				height = searchBarHeight;
			}
			gridView.setPadding(gridView.getPaddingLeft(), height,
				gridView.getPaddingRight(), gridView.getPaddingBottom());
		}
		setColumnCount(cols);
		// List rows are re-created so they pick up the new width.
		if (useList)
			adapter.notifyDataSetChanged();

		// The button's left margin is reused as the base gap for its right and bottom margins,
		// added on top of the insets.
		if (hideMenuBar) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
			if (drawerMode && activity.hasContacts())
				lp.rightMargin = columnWidth / 2 + lp.leftMargin;
			else
				lp.rightMargin = rightInset + lp.leftMargin;
			lp.bottomMargin = bottomInset + lp.leftMargin;
			((ViewGroup) menuButton.getParent()).updateViewLayout(menuButton, lp);
		} else {
			// bottom inset
			View bottomMarginView = findViewById(R.id.frameBottomMargin);
			ViewGroup.LayoutParams lp = bottomMarginView.getLayoutParams();
			lp.height = bottomInset;
			((ViewGroup) bottomMarginView.getParent()).updateViewLayout(bottomMarginView, lp);
		}
		// menu bar
		ViewGroup menuBar = (ViewGroup) findViewById(R.id.layoutMenuBar);
		menuBar.setPadding(leftInset, 0, rightInset, 0);
	}

	/**
	 * Draws the bar background as a rounded rectangle whose radius is half the bar height, then
	 * tints the first child image of each button and the filter text. Does nothing while the bar
	 * is hidden.
	 */
	private void tintMenuBar(int background, int tint) {
		if (hideMenuBar)
			return;
		float padding = getResources().getDimensionPixelSize(R.dimen.menu_bar_height) / 2.0f;
		ImageView image = (ImageView) findViewById(R.id.imageMenuBg);
		image.setImageDrawable(BitmapLoader.createRoundedRect(padding, background, 0, 0));

		// tint menu buttons
		image = (ImageView) ((ViewGroup) addButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) starButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) dialButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) sortButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) tagButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) searchButton).getChildAt(0);
		image.setColorFilter(tint);
		image = (ImageView) ((ViewGroup) clearButton).getChildAt(0);
		image.setColorFilter(tint);
		searchText.setTextColor(tint);
	}

	/**
	 * Queries only hidden groups, sorted by title. The result replaces groups only if this is
	 * still the latest group task, but the cursor is closed in every case.
	 */
	private void loadGroups() {
		groupsTask = new Task() {
			Cursor cur = null;
			@Override
			public void execute() {
				try {
					ContentResolver cr = getContext().getContentResolver();
					cur = cr.query(ContactsContract.Groups.CONTENT_URI,
						new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
						ContactsContract.Groups.GROUP_VISIBLE + "=" + 0, null, ContactsContract.Groups.TITLE);
				} catch (Exception e) {
				}
			}

			@Override
			public void run() {
				try {
					if (this == groupsTask) {
						// build group list
						groups.clear();

						if (cur != null) {
							while (cur.moveToNext()) {
								GroupItem group = new GroupItem();
								group.groupId = cur.getString(0);
								group.title = cur.getString(1);
								groups.add(group);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (cur != null)
						cur.close();
				}
			}
		};
		AppSettings2.getInstance(getContext()).getTaskQueue().add(groupsTask);
	}

	/**
	 * Custom colours come from the two preferences. Otherwise tablet mode with contacts shown gets
	 * a transparent bar with white icons, and the dark or light theme picks the rest. In tablet
	 * mode the width leaves out the same half tile as the grid's right margin.
	 */
	private void updateMenuBarColors() {
		MainActivity activity = getActivity();
		View menuBar = findViewById(R.id.layoutMenuBar);
		ViewGroup.LayoutParams rlp = menuBar.getLayoutParams();
		boolean drawerMode = AppSettings.getBoolean(getContext(), "tabletMode", false);

		if (AppSettings.getBoolean(activity, "contactsCustomMenuColors", false)) {
			if (drawerMode && activity.hasContacts())
				rlp.width = getWidth() - columnWidth / 2;
			else
				rlp.width = LayoutParams.MATCH_PARENT;
			int m = AppSettings.getInt(activity, PREF_MENUBAR_COLOR, 0xffffffff);
			int tc = AppSettings.getInt(activity, PREF_MENUBUTTON_COLOR, 0xff444444);
			tintMenuBar(m, tc);
		} else {
			if (drawerMode && activity.hasContacts()) {
				rlp.width = getWidth() - columnWidth / 2;
				tintMenuBar(0x00000000, 0xffffffff);
			} else {
				boolean darkMode = AppSettings.isDarkTheme(activity);
				rlp.width = LayoutParams.MATCH_PARENT;

				if (darkMode) {
					int c = getResources().getColor(R.color.l_kit_background_dark);
					tintMenuBar(c, 0xffffffff);
				} else {
					tintMenuBar(0xffffffff, 0xff444444);
				}
			}
		}

		((ViewGroup) menuBar.getParent()).updateViewLayout(menuBar, rlp);
	}

	/**
	 * Removes any queued earlier load, then queues a new one. restoreToggle decides whether the
	 * final filter runs the reveal animation, and it does so only if the grid is on screen.
	 */
	private void reloadContacts(final boolean restoreToggle) {
		sortBy = AppSettings.getInt(getContext(), "contactsSortBy", 0);
		progressView.setVisibility(VISIBLE);
		if (contactsTask != null)
			AppSettings2.getInstance(getContext()).getTaskQueue().remove(contactsTask);
		contactsTask = new Task() {
			LinkedList<ContactItem> results = new LinkedList<ContactItem>();
			// Runs through the handler posted in run: hides the progress view, then rebuilds
			// visibleContacts from the new contacts.
			private void finishLoading(boolean reveal) {
				progressView.setVisibility(INVISIBLE);
				filterContacts(reveal && CommonUtils.isViewVisibleOnScreen(gridView));
			}

			@Override
			public void execute() {
				Cursor cur = getCursor();

				if (cur != null) {
					// Stops reading rows as soon as a newer load has replaced this task.
					while (this == contactsTask && cur.moveToNext()) {
						try {
							ContactItem item = null;
							String lookupKey = cur.getString(cur.getColumnIndex(Contacts.LOOKUP_KEY));

							for (int j = 0; j < visibleContacts.size(); j++) {
								ContactItem temp = visibleContacts.get(j);

								if (TextUtils.equals(temp.lookupKey, lookupKey)) {
									item = temp;
									break;
								}
							}

							String photoUri = cur.getString(cur.getColumnIndex(Contacts.PHOTO_URI));
							// An existing visible item with the same lookup key and photo URI is
							// reused, so its cached bitmap survives the reload; any change of
							// photo gets a fresh item.
							if (item == null || !TextUtils.equals(item.photoUri, photoUri))
								item = new ContactItem();
							item.displayName = cur.getString(0);
							item.contactId = cur.getLong(cur.getColumnIndex(Contacts._ID));
							item.lookupKey = lookupKey;
							item.hasPhone = cur.getInt(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0;
							item.starred = cur.getInt(cur.getColumnIndex(Contacts.STARRED)) == 1;
							item.photoUri = photoUri;
							// Rows with an empty display name are dropped.
							if (!TextUtils.isEmpty(item.displayName))
								results.add(item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// close cursor
					cur.close();
					// sort by initial letter
					if (contactsTask == this) {
						AppSettings2 data = AppSettings2.getInstance(getContext());

						// Only name sort with locale initials is re-sorted here: by initial letter
						// first, then by full name, both with the locale's collator. Other cases
						// keep the provider's order.
						if(sortBy == 0 && data.usesLocaleInitials()) {
							Comparator<ContactItem> cp = new Comparator<ContactItem>() {
								private Collator collator;

								{ collator = Collator.getInstance(data.getLocale()); }

								@Override
								public int compare(ContactItem lhs, ContactItem rhs) {
									String lhsStart = lhs.getInitialLetter(getContext());
									String rhsStart = rhs.getInitialLetter(getContext());
									int initCompare = collator.compare(lhsStart, rhsStart);
									return initCompare != 0 ? initCompare :
										collator.compare(lhs.displayName, rhs.displayName);
								}

							};

							Collections.sort(results, cp);
						}
					}
				}
			}

			@Override
			public void run() {
				// Applies the results only if this is still the current load, then clears the
				// field so a later reload has nothing to remove.
				if (this == contactsTask) {
					contactsTask = null;
					contacts.clear();
					contacts.addAll(results);
					results.clear();
					loadPhotos();
					// build initial letters for search bar
					buildSearchInitials();

					// sort initials
					Collections.sort(searchInitials, new Comparator<String>() {
						private Collator collator;
						{ collator = Collator.getInstance(AppSettings2.
							getInstance(getContext()).getLocale()); }

						@Override
						public int compare(String lhs, String rhs) {
							return collator.compare(lhs, rhs);
						}

					});

					// Posting defers the filter until the current run step has returned.
					AppSettings2.getInstance(getContext()).getHandler().post(() -> finishLoading(restoreToggle));
				}
			}
		};

		AppSettings2.getInstance(getContext()).getTaskQueue().add(contactsTask);
	}

	/**
	 * Only the list layout shows the extra line, so grid mode skips the load. The task fills each
	 * contact's organization text one query at a time and stops early once replaced, then
	 * refreshes the list.
	 */
	private void loadPhotos() {
		if (!useList)
			return;
		photoTask = new Task() {
			@Override
			public void execute() {
				for (ContactItem item : contacts) {
					if (this != photoTask)
						break;
					item.organization = queryOrganization(getContext(), item.contactId);
				}
			}

			@Override
			public void run() {
				if(this == photoTask) {
					photoTask = null;
					adapter.notifyDataSetChanged();
				}
			}
		};
		AppSettings2.getInstance(getContext()).getTaskQueue().add(photoTask);
	}

	/**
	 * Builds a map from contact id to group row ids out of the group-membership data rows, e.g.
	 * rows (5, "2") and (5, "7") give 5 → ["2", "7"]. The map is replaced only if this is still
	 * the latest task, and nothing is re-filtered afterwards.
	 */
	private void loadMemberships() {
		membershipTask = new Task() {
			Cursor cur = null;
			@Override
			public void execute() {
				try {
					cur = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] {
							ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID },
						ContactsContract.Data.MIMETYPE + "=?",
						new String[] {
							ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				try {
					if (this == membershipTask) {
						groupMemberships = new androidx.collection.LongSparseArray<List<String>>();

						if (cur != null) {
							while (cur.moveToNext()) {
								long contactId = cur.getLong(0);

								if (groupMemberships.get(contactId) == null)
									groupMemberships.put(contactId, new LinkedList<String>());

								String groupId = cur.getString(1);
								groupMemberships.get(contactId).add(groupId);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (cur != null)
						cur.close();
				}
			}
		};
		AppSettings2.getInstance(getContext()).getTaskQueue().add(membershipTask);
	}

	/**
	 * Collects the search initials of each contact, or of favourites only while "starOn" is set. A
	 * name containing '@' after its first character contributes only the part before it, e.g.
	 * "Ann@Work" gives "Ann". The result keeps the map's key order.
	 */
	private void buildSearchInitials() {
		HashMap<String, Integer> initials = new HashMap<String, Integer>();
		boolean searchStarOnly = AppSettings.getBoolean(getContext(), "starOn", false);

		for (ContactItem item : contacts) {
			if (searchStarOnly && !item.starred)
				continue;

			int pos = item.displayName.indexOf('@');
			AppSettings2.getInstance(getContext()).addInitials(pos > 0 ?
				item.displayName.substring(0, pos) : item.displayName, initials);
		}

		searchInitials.clear();
		searchInitials.addAll(initials.keySet());
	}

	/**
	 * Reads the Organization data row of the contact's first raw contact and joins DATA4 and DATA1
	 * with ", ", skipping empty parts, e.g. "Lead" and "Sales" give "Lead, Sales". Returns null
	 * when there is no row, both parts are empty, or the query throws.
	 */
	private String queryOrganization(Context context, long contactId) {
		String[] projection = { ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 };
		Cursor cursor = null;
		String info = null;

		try {
			cursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { queryRawContactId(context, contactId),
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
				null);
			if (cursor != null && cursor.moveToFirst()) {
				String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
				StringBuilder buf = new StringBuilder(title != null ? title : "");
				String dept = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

				if (!TextUtils.isEmpty(dept)) {
					if (buf.length() > 0)
						buf.append(", ");
					buf.append(dept);
				}

				if (!TextUtils.isEmpty(buf))
					info = buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return info;
	}

	/**
	 * The filter text shows the query or the group title. With no filter, the action buttons fade
	 * in, the clear button fades out and the back handler is removed; with a filter, the reverse
	 * happens and Back clears the filter through onBack.
	 */
	private void updateMenuBarVisibility() {
		String title = searchQuery != null ? searchQuery : groupFilter != null ? groupFilter.title : null;
		searchText.setText(title);
		MainActivity control = getActivity();
		if (control != null) {
			if (searchQuery == null && groupFilter == null) {
				if (hideMenuBar)
					CommonUtils.setVisibilityWithFade(getContext(), menuButton, View.VISIBLE);
				else {
					CommonUtils.setVisibilityWithFade(getContext(), addButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), starButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), dialButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), sortButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), tagButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), searchButton, View.VISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), clearButton, View.INVISIBLE);
				}
				control.removeBackHandler(this);
			} else {
				if (hideMenuBar)
					CommonUtils.setVisibilityWithFade(getContext(), menuButton, View.INVISIBLE);
				else {
					CommonUtils.setVisibilityWithFade(getContext(), addButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), starButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), dialButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), sortButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), tagButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), searchButton, View.INVISIBLE);
					CommonUtils.setVisibilityWithFade(getContext(), clearButton, View.VISIBLE);
				}
				control.addBackHandler(this);
			}
		}
	}

	/**
	 * Returns the first raw contact id as a string, "-1" when the contact has none, and null when
	 * the query returns no cursor.
	 */
	private String queryRawContactId(Context context, long contactId) {
		String[] projection = new String[] { ContactsContract.RawContacts._ID };
		String where = ContactsContract.RawContacts.CONTACT_ID + "=" + contactId;
		Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);

		if (cursor == null)
			return null;

		int id = -1;

		if (cursor.moveToFirst())
			id = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		cursor.close();

		return String.valueOf(id);
	}

	/**
	 * True on API level 29 or later, or when Build.TIME is past a fixed threshold; the usage sort
	 * is applied only when this holds.
	 */
	private boolean isModernDevice() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (Build.TIME > 1546819200000L);
	}

	private boolean isSearchOverlay() {
		return inSearchOverlay && getActivity().getTopPanelChild() instanceof SearchBarView;
	}

	/**
	 * A negative styleIndex records the selection but leaves the tile style unchanged.
	 */
	@Override
	public void setPageSelected(boolean selected, int styleIndex) {
		AppSettings.setBoolean(getContext(), PREF_EFFECT_ONLY, selected);
		if (styleIndex < 0)
			return;
		AppSettings.setInt(getContext(), PREF_TILE_STYLE, styleIndex);
	}

	@Override
	public void onHidden() {
		// Re-applies the usage sort when the page is hidden, so usage recorded meanwhile shows the
		// next time the page opens.
		if (isModernDevice() && adapter != null) {
			sortContacts();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onExit(DragSource source) {

	}

	@Override
	public Drawable iconFor(String pkg) {
		return TextIconLayout.iconFor(getContext(), pkg);
	}

	@Override
	public void updateLayout() {
		layoutGrid();
		updateMenuBarColors();
	}

	@Override
	public void resetPosition(DragSource source) {
	}

	@Override
	public boolean accepts(DragSource source, int x, int y) {
		return false;
	}

	@Override
	public boolean getDropRect(DragSource source, DropTarget target, int x, int y, boolean copy, Rect[] rects) {
		return false;
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, boolean inside) {
	}

	@Override
	public void setSelectMode(boolean changed, List<BaseTile> tiles) {
	}

	@Override
	public boolean isEnabledForMenu() {
		return false;
	}

	@Override
	public void setStatus(boolean visible, int reason) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Records Enter presses so that the item click the same key produces can be filtered out.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			lastKeyTime = System.currentTimeMillis();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void refreshItems() {
		adapter.reloadItems();
	}

	/**
	 * Invalidates each visible row through its ItemView tag, so every grid child must carry one.
	 */
	@Override
	public void focusPage() {
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++) {
			((ItemView) gridView.getChildAt(i).getTag()).invalidate();
		}
	}

	/**
	 * Replaces any search query with the group filter; it takes effect only once memberships have
	 * loaded.
	 */
	public void setGroupFilter(GroupItem group, boolean reveal) {
		searchQuery = null;
		groupFilter = group;
		filterContacts(reveal);
		if (gridView != null)
			gridView.scrollToTop();
	}

	@Override
	public String getDefaultLabel() {
		return getContext().getString(R.string.contacts);
	}

	/**
	 * In list mode the page is as wide as the shorter display side; otherwise the columns plus
	 * half a tile, e.g. 4 × 200 + 100 = 900.
	 */
	@Override
	public int getDesiredPageWidthInTabletMode() {
		if (useList) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			return Math.min(dm.widthPixels, dm.heightPixels);
		}
		int cols = getNumColumns();
		return cols * columnWidth + columnWidth / 2;
	}

	AnimateGridView getGridView() {
		return gridView;
	}

	public List<GroupItem> getGroupList() {
		return groups;
	}

	@Override
	public String getPageId() {
		return "_contacts";
	}

	@Override
	public View getPageView() {
		return this;
	}

	@Override
	public ArrayList<String> getScrollHeaders() {
		return adapter.buildScrollHeaders(sortBy);
	}

	@Override
	public ArrayList<String> getSearchInitials() {
		return searchInitials;
	}

	@Override
	public int getTileStyleForPage() {
		return AppSettings.getInt(getContext(), PREF_TILE_STYLE, 13);
	}

	@Override
	public void setHighlight(boolean focused) {
	}

	/**
	 * Closes whatever panel is on top and drops the memberships; nulling the task makes any
	 * pending membership run discard its result.
	 */
	@Override
	public void detachFromParent() {
		getActivity().hidePanelChild(getActivity().getTopPanelChild(), this);
		groupMemberships = null;
		membershipTask = null;
	}

	/**
	 * After changes flagged while stopped, filters are cleared and contacts reloaded, but only
	 * once an adapter exists, so the flag can persist. Otherwise showing the page just clears any
	 * filter.
	 */
	@Override
	public void onShown() {
		if (contactsChanged) {
			if (adapter != null) {
				searchQuery = null;
				groupFilter = null;
				reloadContacts(true);
				contactsChanged = false;
			}
		} else {
			clearFilter();
		}
	}

	@Override
	public void onPageShown() {
		// Removing before posting collapses repeated calls into a single refresh.
		removeCallbacks(refreshRunnable);
		postDelayed(refreshRunnable, 0L);
	}

	@Override
	public void onItemSelected(String header) {
		// Scrolls so the matching row sits at the top edge of the content, offset by the grid's
		// top padding.
		gridView.smoothScrollToPositionFromTop(adapter.findPosition(header), -gridView.getPaddingTop(), 0);
	}

	@Override
	public boolean isScrollable() {
		return AppSettings.getBoolean(getContext(), PREF_EFFECT_ONLY, true);
	}

	@Override
	public void resetState() {
		clearFilter();
	}

	/**
	 * Lets one back-like action undo one step: true while animating, else clear a filter, else
	 * scroll to the top if not there; returns false only when the page is already unfiltered and
	 * at the top.
	 */
	@Override
	public boolean isSelectionMode() {
		if (animating)
			return true;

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
		// Resets the flag, since an unfinished fadeOut cannot clear it once the view has left the
		// window.
		animating = false;
		MainActivity activity = getActivity();
		activity.addLifecycle(this);
		if (activity.isStarted()) {
			onShown();
		}
		// A SecurityException, such as one raised without contacts access, is ignored and leaves
		// the observer unregistered.
		try {
			getContext().getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, contactsObserver);
		} catch (SecurityException e) {
		}
		try {
			getContext().getContentResolver().registerContentObserver(ContactsContract.Groups.CONTENT_URI, true, groupsObserver);
		} catch (SecurityException e) {
		}
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
		gridView.scrollToTop();
		// With the contacts panel beside other content the grid is only focusable; shown alone and
		// visible it also takes focus.
		if (getActivity().hasContacts()) {
			gridView.setFocusable(true);
		} else if (CommonUtils.isViewVisibleOnScreen((View) getParent())) {
			gridView.setFocusable(true);
			gridView.requestFocus();
		} else {
			gridView.setFocusable(false);
		}
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View view) {
		// The id is read now because the action runs later through the gesture detector's
		// scheduler.
		int id = view.getId();
		getActivity().getGestureDetector().scheduleAction(() -> handleButtonClick(id));
	}

	@Override
	protected void onDetachedFromWindow() {
		animating = false;
		super.onDetachedFromWindow();
		// Releases the adapter and undoes every registration from onAttachedToWindow, then closes
		// any open panel.
		if (adapter != null)
			adapter.release();
		getActivity().removeLifecycle(this);
		try {
			getContext().getContentResolver().unregisterContentObserver(contactsObserver);
		} catch (Exception e) {
		}
		try {
			getContext().getContentResolver().unregisterContentObserver(groupsObserver);
		} catch (Exception e) {
		}
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		detachFromParent();
	}

	/**
	 * A String row is a letter header and opens the header selector; null rows fill blank cells
	 * and are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = adapter.getItem(position);
		if (item instanceof String) {
			showSideBar();
			return;
		}
		if (!(item instanceof ContactItem))
			return;

		ItemView tag = (ItemView) view.getTag();
		MainActivity activity = getActivity();
		if (!activity.isBusy()) {
			long now = System.currentTimeMillis();
			// ignore a click that directly follows an enter key press
			if (now - lastKeyTime < 1000L && now - lastClickTime < 3000L)
				return;
			lastClickTime = System.currentTimeMillis();
			activity.getGestureDetector().scheduleAction(() -> runSafely(tag));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns false while the activity is busy, on header or blank rows, and within 1 s of an
		// Enter press.
		if (getActivity().isBusy())
			return false;
		if (!(adapter.getItem(position) instanceof ContactItem))
			return false;
		if (System.currentTimeMillis() - lastKeyTime < 1000L)
			return false;

		if (getActivity().isNormalMode()) {
			if (AppSettings.getBoolean(getContext(), "longClickCall", true)) {
				ContactItem item = (ContactItem) adapter.getItem(position);
				String number = getContactPhone(item);
				if (!TextUtils.isEmpty(number)) {
					// A '#' is percent-encoded so the tel: URI keeps it as part of the number
					// instead of a fragment; the call is also recorded as contact usage.
					String encoded = number.replace("#", Uri.encode("#"));
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + encoded));
					CommonUtils.startActivityFromIntent(getContext(), intent, CommonUtils.getViewScreenRect(this));
					AppSettings2.getInstance(getContext()).onContactUsed(item.lookupKey);
				}
			}
		} else if (touching) {
			startItemDrag(position);
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A null key is ignored before the switch, which cannot take null.
		if (key == null)
			return;

		// Display settings only rebuild the items; data settings reload without the reveal
		// animation; the sort setting reloads with it.
		switch (key) {
		case PREF_DISPLAY_TEXT_SIZE:
		case PREF_DISPLAY_TYPEFACE:
		case PREF_EFFECT_ONLY:
		case PREF_TILE_STYLE:
		case PREF_DISPLAY_TYPEFACE_STYLE:
			adapter.reloadItems();
			break;
		case "contactsGroupItems":
		case "altName":
		case "showNoNumber":
		case "contactsToDisplay":
			reloadContacts(false);
			break;
		case "contactsSortBy":
			reloadContacts(true);
			break;
		case "showNameOnPhoto":
			adapter.setShowPhoto(preferences.getBoolean(key, false));
			break;
		case "contactsFBColor":
			updateFabColor();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Relayout happens only for a real width change, since the column count depends on the
		// width.
		if (w > 0 && w != oldw) {
			layoutGrid();
			updateMenuBarColors();
			if (adapter != null)
				adapter.updateRows();
		}
	}

	/**
	 * Entry animation: items animate from the anchor through the creator, the title slides in from
	 * the bottom starting halfway through the duration, and the bar or floating button slides up
	 * by its size plus the bottom margin.
	 */
	@Override
	public void fadeToView(View anchor, long duration) {
		gridView.clearAnimations();
		gridView.setItemAnimationCreator(index -> createItemAnimation(anchor, duration, index));
		gridView.prepareAnimation();
		adapter.notifyDataSetChanged();

		Animation anim;
		if (useList)
			anim = new AlphaAnimation(0.0f, 1.0f);
		else
			anim = new TranslateAnimation(0.0f, 0.0f, getHeight() - titleView.getTop(), 0.0f);
		anim.setInterpolator(new DecelerateInterpolator(2.0f));
		anim.setDuration(duration);
		anim.setStartOffset(duration / 2L);
		anim.setFillBefore(true);
		titleView.startAnimation(anim);

		if (hideMenuBar) {
			int dy = getContext().getResources().getDimensionPixelSize(R.dimen.l_kit_fb_size_small)
				+ findViewById(R.id.frameBottomMargin).getHeight();
			Animation barAnim = new TranslateAnimation(0.0f, 0.0f, dy, 0.0f);
			barAnim.setDuration(duration);
			menuButton.startAnimation(barAnim);
		} else {
			View menuBar = findViewById(R.id.layoutMenuBar);
			int dy = getContext().getResources().getDimensionPixelSize(R.dimen.menu_button_size)
				+ findViewById(R.id.frameBottomMargin).getHeight();
			Animation barAnim = new TranslateAnimation(0.0f, 0.0f, dy, 0.0f);
			barAnim.setDuration(duration);
			menuBar.startAnimation(barAnim);
		}
	}

	@Override
	public void onMoreRequested() {
		startSearch();
	}

	@Override
	public void onSearchFinished() {
		detachFromParent();
	}

	@Override
	public void onFinished() {
		detachFromParent();
	}

	/**
	 * Closes any open panel first, then sets the overlay flag before layoutGrid so the new top
	 * padding clears the search box.
	 */
	public void startSearch() {
		detachFromParent();
		SearchBarView searchBar = new SearchBarView(getContext(), this);
		searchBar.setOnClose(this::resetAndLayout);
		getActivity().showPanel(searchBar, this);
		inSearchOverlay = true;
		layoutGrid();
		gridView.scrollToTop();
	}

	/**
	 * A non-empty query takes precedence: one character uses initial matching, longer queries full
	 * matching, and favourites-only still applies. Otherwise a group filter applies once
	 * memberships are loaded, without the favourites check. With neither, favourites-only applies
	 * alone.
	 */
	public void filterContacts(boolean reveal) {
		gridView.clearAnimations();
		updateMenuBarVisibility();
		if (reveal)
			gridView.prepareAnimation();

		visibleContacts.clear();
		Context context = getContext();
		boolean starOnly = AppSettings.getBoolean(context, "starOn", false);

		for (int i = 0; i < contacts.size(); i++) {
			ContactItem item = contacts.get(i);
			if (item == null)
				continue;

			if (searchQuery != null && searchQuery.length() > 0) {
				if (starOnly && !item.starred || (searchQuery.length() == 1 ?
					!AppSettings2.getInstance(getContext()).matchesInitial(item.displayName, searchQuery.charAt(0)) :
					!AppSettings2.getInstance(getContext()).matchesQuery(item.displayName, searchQuery)))
					continue;
			} else if (groupFilter != null && groupMemberships != null) {
				if (groupMemberships.get(item.contactId) == null ||
					!groupMemberships.get(item.contactId).contains(groupFilter.groupId))
					continue;
			} else if (starOnly && !item.starred) {
				continue;
			}
			visibleContacts.add(item);
		}

		// a single letter query puts names starting with it first
		if (searchQuery != null && searchQuery.length() == 1) {
			// Matching items move to the new list and leave null in their slots; the rest are then
			// appended, keeping both groups in their old order, e.g. [X, Bea, Y] with only Bea
			// matching gives [Bea, X, Y].
			LinkedList<ContactItem> list = new LinkedList<ContactItem>();
			for (int i = 0; i < visibleContacts.size(); i++) {
				ContactItem item = visibleContacts.get(i);
				if (AppSettings2.getInstance(getContext()).isSameInitial(item.displayName.charAt(0), searchQuery.charAt(0))) {
					list.add(item);
					visibleContacts.set(i, null);
				}
			}
			for (int i = 0; i < visibleContacts.size(); i++) {
				ContactItem item = visibleContacts.get(i);
				if (item != null)
					list.add(item);
			}
			visibleContacts.clear();
			visibleContacts.addAll(list);
		}

		// The usage sort comes last and is stable, so for sortBy 1 or 2 it decides the final
		// order.
		if (isModernDevice())
			sortContacts();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Filters without the reveal animation, so typing does not replay the entry animation.
	 */
	@Override
	public void onQueryChanged(String query) {
		groupFilter = null;
		searchQuery = query;
		filterContacts(false);
		if (gridView != null)
			gridView.scrollToTop();
	}

	@Override
	public boolean onBack() {
		return clearFilter();
	}

	@Override
	public void setGridSize(int dx, int dy) {
		ViewFader.startFadeForChildren(gridView, dx, dy, columnWidth, 75L);
	}

	@Override
	public void animateIntoTarget(DropTarget target, DragSource source) {
	}

	@Override
	public boolean stopsSearch() {
		return false;
	}

	@Override
	public void onEnter(DragSource source, boolean accepts) {
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setupGridView() {
		// Without contacts access, the prompt view is shown and its click requests the permission.
		if (getActivity().getPermissionHelper().hasPermissions(permissions)) {
			findViewById(R.id.textPermission).setVisibility(INVISIBLE);
		} else {
			View permissionView = findViewById(R.id.textPermission);
			permissionView.setVisibility(VISIBLE);
			permissionView.setOnClickListener(this);
		}
		gridView.setElasticOverscrollEnabled(AppSettings.getBoolean(getContext(), "elasticScroll", true));
		gridView.setElasticOverscrollAmount(UiUtils.getIconSizePx(getContext()));
		setColumnCount(getNumColumns());
		gridView.setClipToPadding(false);
		gridView.setVerticalFadingEdgeEnabled(false);
		gridView.setFadingEdgeLength((int) CommonUtils.dpToPx(getContext(), 5.0f));
		if (AppSettings.getBooleanPref(getContext(), "hideScrollBar", false))
			gridView.setVerticalScrollBarEnabled(false);

		// Both adapters wrap visibleContacts itself, which is why that list is only ever changed
		// in place.
		if (useList) {
			adapter = new ListItemGridAdapter(this, visibleContacts);
		} else {
			adapter = new TileGridAdapter(this, visibleContacts);
			gridView.setSelector(R.drawable.transparent);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// Read once; when it is true, every scroll event also redraws the visible rows.
		boolean invalidateOnScroll = WallpaperHelper.isRendererVisible();
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the first row is visible, the title scrolls by half of the first row's
				// movement and fades with it: title height 200 and first row top 120 give 80
				// scrolled, a 40 px scroll and alpha 0.6.
				int height = titleView.getHeight();
				// scroll and fade the title with the first row
				if (firstVisibleItem == 0) {
					View first = gridView.getChildAt(0);
					if (first != null) {
						int min = Math.min(height, first.getTop());
						int scrolled = height - min;
						titleView.scrollTo(0, scrolled / 2);
						titleView.setAlpha(1.0f - (float) scrolled / height);
					}
				} else {
					titleView.scrollTo(0, height);
					titleView.setAlpha(0.0f);
				}
				if (invalidateOnScroll)
					focusPage();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		// Blocks the activity's swipe gestures in any direction the grid can still scroll, and in
		// name-sort mode turns a touch on the trailing edge into a header-selector gesture.
		gridView.setOnTouchListener(new OnTouchListener() {
			private HeaderSelector selector;

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touching = true;
					if (!gridView.isAtTop())
						getActivity().getGestureDetector().blockDirection('d');
					if (!gridView.isAtBottom())
						getActivity().getGestureDetector().blockDirection('u');
					if (sortBy == 0 && !AppSettings.getBoolean(getActivity(), PREF_QUICK_SCROLL, false)) {
						// The edge zone is min(tile / 3, quick scroll width), or the grid's side
						// padding if that is larger; the side follows the layout direction.
						int width = Math.min(columnWidth / 3,
							getResources().getDimensionPixelSize(R.dimen.quick_scroll_width));
						// touching the trailing edge opens the header selector
						if (!DisplayUtils.isRtl(getContext()) && (int) ev.getX()
							> gridView.getRight() - Math.max(gridView.getPaddingRight(), width)
							|| DisplayUtils.isRtl(getContext()) && (int) ev.getX()
							< gridView.getLeft() + Math.max(gridView.getPaddingLeft(), width)) {
							selector = showSideBar();
							return true;
						}
					}
					return false;
				case MotionEvent.ACTION_MOVE:
					// Once the selector is open, moves pick the header under the finger instead of
					// scrolling the grid.
					if (selector != null) {
						selector.findItemAt(ev.getRawX(), ev.getRawY());
						return true;
					}
					return false;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					touching = false;
					// A touch on empty grid space is passed on to the wallpaper renderer as a tap.
					if (gridView.pointToPosition((int) ev.getX(), (int) ev.getY()) == -1)
						WallpaperHelper.sendTapCommand((int) ev.getRawX(), (int) ev.getRawY());
					// Lifting the finger selects the header under it, while a cancel just closes
					// the selector.
					if (selector != null) {
						if (ev.getAction() == MotionEvent.ACTION_UP) {
							selector.releaseAt(ev.getRawX(), ev.getRawY());
						} else {
							MainActivity activity = getActivity();
							if (activity != null)
								activity.hidePanelChild(selector, this);
						}
						selector = null;
						return true;
					}
					return false;
				}
				return false;
			}
		});
		gridView.setOnFocusChangeListener(this::redrawGrid);
	}

	@Override
	public void onDragStart(DragSource source) {
	}

	/**
	 * Each visible child scales in from its centre with an overshoot, starting after the delay
	 * plus a random extra of up to 250 ms.
	 */
	@Override
	public void setAnimationDuration(long delay) {
		Context context = getContext();
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = gridView.getChildAt(i);
			Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.overshoot_interpolator));
			anim.setDuration(250L);
			anim.setStartOffset(delay + (long) (Math.random() * 250.0));
			anim.setFillBefore(true);
			child.startAnimation(anim);
		}
	}

	/**
	 * Exit sequence: items slide, the bar or floating button slides off from one third through the
	 * duration, and the whole page fades over the last quarter. For a 400 ms duration, the bar
	 * moves during 133–400 ms and the fade runs during 300–400 ms; onEnd runs when the fade ends.
	 */
	@Override
	public void fadeOut(long duration, Runnable onEnd) {
		animating = true;
		if (useList) {
			TileAnimations.slideInChildren(gridView, duration);
		} else {
			TileAnimations.slideOutChildren(gridView, duration);
			Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight() - titleView.getTop());
			anim.setInterpolator(new DecelerateInterpolator(2.0f));
			anim.setDuration(duration);
			anim.setStartOffset(duration / 4L);
			titleView.startAnimation(anim);
		}
		if (hideMenuBar) {
			int dy = menuButton.getHeight() + findViewById(R.id.frameBottomMargin).getHeight();
			Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, dy);
			anim.setStartOffset(duration / 3L);
			anim.setDuration(2L * duration / 3L);
			menuButton.startAnimation(anim);
		} else {
			View menuBar = findViewById(R.id.layoutMenuBar);
			int dy = menuBar.getHeight() + findViewById(R.id.frameBottomMargin).getHeight();
			Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, dy);
			anim.setStartOffset(duration / 3L);
			anim.setDuration(2L * duration / 3L);
			menuBar.startAnimation(anim);
		}
		Animation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setStartOffset(3L * duration / 4L);
		fade.setDuration(duration / 4L);
		fade.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (onEnd != null)
					onEnd.run();
				// The flag is cleared only after onEnd, so isSelectionMode still reports an
				// animation during the callback.
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		startAnimation(fade);
	}

	/**
	 * The tag of each grid child: execute is the click action run through runSafely, and
	 * invalidate redraws the row for focusPage.
	 */
	interface ItemView {
		void execute();
		void invalidate();
	}

	static class GroupItem {
		public String title;
		public String groupId;
	}

	/**
	 * One contact row from the provider; sortCount is filled only by sortContacts, and the photo
	 * is held weakly so it can be reclaimed.
	 */
	static class ContactItem {
		public String displayName;
		public String organization;
		public long contactId;
		public String lookupKey;
		public boolean hasPhone;
		public boolean starred;
		public String photoUri;
		public WeakReference<Bitmap> photoRef;
		public long sortCount;
		boolean visible = true;
		public Uri lookupUri = null;

		/**
		 * Korean locale gives the first jamo of the first character; an empty name or a leading
		 * digit gives "1"; otherwise the locale's initial mapping or the first character is used,
		 * upper-cased, e.g. "alice" → "A" and "42nd" → "1".
		 */
		public String getInitialLetter(Context context) {
			AppSettings2 data = AppSettings2.getInstance(context);
			char first;

			if(displayName.length() > 0 && data.getLocale().getLanguage().equals("ko"))
				first = HangulUtils.getInitialJamo(displayName.charAt(0));
			else if(displayName.length() == 0 || Character.isDigit(displayName.charAt(0)))
				return "1";
			else
				first = data.usesLocaleInitials() ? data.toInitialChar(displayName.charAt(0)) :
					displayName.charAt(0);

			return Character.toString(Character.toUpperCase(first));
		}

		public Bitmap getCachedBitmap() {
			return photoRef == null ? null : photoRef.get();
		}

		/**
		 * Built from the id and lookup key on first use and cached after that.
		 */
		public Uri getLookupUri() {
			if(lookupUri == null)
				lookupUri = Contacts.getLookupUri(contactId, lookupKey);
			return lookupUri;
		}

		public void setCachedBitmap(Bitmap bitmap) {
			photoRef = bitmap == null ? null : new WeakReference<Bitmap>(bitmap);
		}
	}

	/**
	 * Shows sourceItems as rows that can be a ContactItem, a String letter header, or null for a
	 * blank cell; the rows are rebuilt on every notifyDataSetChanged.
	 */
	abstract static class ContactsAdapter extends ArrayAdapter<Object> {
		protected CloudSyncHelper contactsView;
		private ArrayList<ContactItem> sourceItems;
		private ArrayList<Object> rows;

		ContactsAdapter(CloudSyncHelper contactsView, ArrayList<ContactItem> items) {
			super(contactsView.getContext(), 0);
			this.contactsView = contactsView;
			this.sourceItems = items;
			rows = new ArrayList<Object>();
		}

		/**
		 * Headers are inserted only when the stored sort preference is by name and
		 * "contactsGroupItems" is on. Before each header the current row is filled with nulls, so
		 * each header starts a new row: with 4 columns and 6 rows, 2 blanks are added first; with
		 * 8 rows none are.
		 */
		private void rebuildItems() {
			rows.clear();

			if (AppSettings.getInt(getContext(), "contactsSortBy", 0) == 0 &&
				AppSettings.getBooleanPref(getContext(), "contactsGroupItems", false)) {
				String lastStart = null;
				int cols = contactsView.getNumColumns();
				int count = sourceItems.size();

				for (int i = 0; i < count; i++) {
					ContactItem item = sourceItems.get(i);
					String start = item.getInitialLetter(getContext());

					if (!TextUtils.equals(lastStart, start)) {
						lastStart = start;

						// fill the rest of the row before a new header
						int blanks = cols - rows.size() % cols;
						if (blanks < cols) {
							for (int j = 0; j < blanks; j++)
								rows.add(null);
						}

						rows.add(start);
					}
					rows.add(item);
				}
			} else
				rows.addAll(sourceItems);
		}

		/**
		 * Returns -1 when no header or contact starts with the query; onItemSelected passes that
		 * on unchanged.
		 */
		private int findPosition(String query) {
			int position = -1;
			int count = rows.size();

			for (int i = 0; i < count; i++) {
				Object item = rows.get(i);
				String start = item instanceof ContactItem ?
					((ContactItem) item).getInitialLetter(getContext()) :
					(String) item;

				if (TextUtils.equals(query, start)) {
					position = i;
					break;
				}
			}
			return position;
		}

		private ArrayList<String> buildScrollHeaders(int sortBy) {
			ArrayList<String> headers = new ArrayList<String>();

			if (sortBy == 0 &&
				AppSettings.getBooleanPref(getContext(), "contactsGroupItems", false)) {
				// With grouping, the headers are exactly the header rows; otherwise they are the
				// initials where the letter changes between neighbours, e.g. A, A, B, A gives [A,
				// B, A].
				for (int i = 0; i < rows.size(); i++) {
					Object item = rows.get(i);
					if (item instanceof String)
						headers.add((String) item);
				}
			} else {
				String lastStart = null;
				int count = sourceItems.size();

				for (int i = 0; i < count; i++) {
					String start = sourceItems.get(i).getInitialLetter(getContext());

					if (!TextUtils.equals(lastStart, start)) {
						headers.add(start);
						lastStart = start;
					}
				}
			}
			return headers;
		}

		abstract void release();

		abstract int computeSpan(boolean drawerMode);

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		abstract void updateRows();

		abstract void setShowPhoto(boolean showPhoto);

		abstract void reloadItems();

		/**
		 * Rows are rebuilt before the base notification, so getCount and getItem already reflect
		 * the new list when views are redrawn.
		 */
		@Override
		public void notifyDataSetChanged() {
			rebuildItems();
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Forwards a popup click together with the icons array it was built with, so
	 * handleFloatingClick can tell which icon was picked.
	 */
	private static class PopupItemClickListener implements AdapterView.OnItemClickListener {
		private Integer[] icons;
		private CloudSyncHelper helper;

		PopupItemClickListener(CloudSyncHelper helper, Integer[] icons) {
			this.icons = icons;
			this.helper = helper;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			helper.handleFloatingClick(icons, parent, view, position, id);
		}
	}
}
