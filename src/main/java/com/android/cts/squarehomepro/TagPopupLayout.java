/*
 * Shows a dimmed, bottom-anchored, single-column list of tag names over the launcher and turns
 * touches, clicks, keys and drags on it into tag filtering of the host drawer through
 * gridHost.search. The list is tagNames, which the adapter shares directly: user tags come first,
 * then the add-new-tag row, then built-in entries that are searched with a "#" prefix, and
 * addTagIndex marks the split. A finger pressed outside the edge zones on a list that fits without
 * scrolling previews each hovered tag and acts on the row under it at release, while other touches
 * use ordinary item clicks. Long-pressing a user tag drags it: onDragOver reorders tagNames live,
 * and getDropRect saves the new order. setupAdapter must run after construction so that tagNames,
 * addTagIndex and the adapter exist.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.view.SnapGridView;
import com.ss.view.TipLayout;

import app.drag.DragOverlay;
import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("ViewConstructor")
public class TagPopupLayout extends RelativeLayout
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DropTarget{
	
	private SnapGridView grid;

	/**
	 * Same list instance the adapter shows, so removing or inserting here and then calling
	 * notifyDataSetChanged moves rows. Entries before addTagIndex are user tags; the rest are the
	 * add-new-tag label (dropped when locked) and built-in entries.
	 */
	private ArrayList<String> tagNames = new ArrayList<String>();

	private ArrayAdapter<String> adapter;
	
	private DragOverlay dragManager;
	
	private AppDrawerView gridHost;
		
	/**
	 * Room for two menu-button widths, applied in getView as right padding on each row's text.
	 */
	private int buttonsWidth;
	
	/**
	 * Original row of the tag being dragged, so resetPosition can put it back when the drag is
	 * cancelled.
	 */
	private int pressedPosition;	
	
	/**
	 * A row is recognized as the add-tag row by comparing its text with this label.
	 */
	private String addNewTagLabel;
	
	/**
	 * Decided on each ACTION_DOWN. True sends the whole gesture through normal dispatch; false
	 * enables the press-hover-release handling in dispatchTouchEvent.
	 */
	private boolean touchConsumed;
	
	/**
	 * Set by startDrag so that dispatchTouchEvent stops hover and release handling for the rest of
	 * the gesture; cleared on the next ACTION_DOWN.
	 */
	private boolean longPressActive;
	
	/**
	 * Row currently shown pressed under the finger, or -1 for none. pressedPositionAt compares
	 * against it so it acts only when the row changes.
	 */
	private int hoverPosition = -1;
	
	/**
	 * Per-row cache stored as the row view's tag. position is rewritten on every bind because rows
	 * are recycled, and click and key handling read it to find the item.
	 */
	private static class TagItemHolder{
		TextView text;
		View removeButton, renameButton, selectButton;
		int position;
	}

	/**
	 * The context must be a MainActivity, because it is cast to reach the drag state, the top
	 * layer and the window rect.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public TagPopupLayout(Context context, AppDrawerView gridHost, View anchor) {
		super(context);
		
		// With touch exploration on, tapping the background is announced as close and finishes the
		// popup.
		if(CommonUtils.isTouchExplorationOn(context)){
			setClickable(true);
			setContentDescription(context.getString(R.string.close));
			setOnClickListener(v -> gridHost.onFinished());
		}
		
		// Half-transparent black ARGB color that dims the launcher behind the list.
		setBackgroundColor(0x80000000);
		
		this.gridHost = gridHost;
		MainActivity launcher = (MainActivity)context;
		dragManager = launcher.getDragState();
		
		grid =	new SnapGridView(context);	
		grid.setCustomAnimationDisabled(true);
		grid.setUseLayer(true);
	
		grid.setOnFocusChangeListener(new FocusChangeForwarder5(this));
		
		grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				highlightSelected(view);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
				highlightSelected(null);
			}
		});
		
		grid.setOnKeyListener(new TagGridKeyListener(this));
	
		grid.setNumColumns(1);
		
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);

		Rect anchorLocation = CommonUtils.getViewScreenRect(anchor);
		Rect layerLocation = CommonUtils.getViewScreenRect(launcher.getTopLayer());
		
		buttonsWidth = getResources().getDimensionPixelSize(R.dimen.menu_button_size) * 2;
		
		addNewTagLabel = context.getString(R.string.add_new_tag);
		
		// Keeps the list's bottom level with the anchor's bottom. With a layer bottom of 1920 px
		// and an anchor bottom of 1800 px the margin is 120; an anchor below the layer gives 0.
		layoutParams.bottomMargin = Math.max(0, layerLocation.bottom - anchorLocation.bottom);
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(grid, layoutParams);
		
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);

		Rect screenRect = CommonUtils.getWindowRect((Activity) context);
		// Top padding takes the leftover of the available height after whole rows, so rows line up
		// from the bottom. Height 1920, margin 120, top inset 60 and row height 100 give 1740 %
		// 100 + 60 = 100, unless the drawer grid's own top padding is larger.
		int paddingTop = Math.max(gridHost.getGridView().getPaddingTop(), 
				((layerLocation.height() - layoutParams.bottomMargin - screenRect.top)
				% getResources().getDimensionPixelSize(R.dimen.tag_item_height)) + screenRect.top);
		grid.setPadding(
				screenRect.left, 
				paddingTop, 
				screenRect.right, 
				0);
		// Lets rows scroll through the padding area instead of being cut off at its edge.
		grid.setClipToPadding(false);

		// swallow touches on the dimmed background
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void onAddTagRequested(View v){
		TipLayout.dismissCurrent();	
		showNewTagDialog();
	}

	/**
	 * Clears the tag filter before opening the dialog. The loaded names feed the dialog's
	 * duplicate check.
	 */
	private void showNewTagDialog(){
		filterByTag(null, true, true, false);
		ArrayList<String> list = new ArrayList<String>();		
		AppSettings2.getInstance(getContext()).loadTagNames(list, true);
		AlertDialog dlg = buildTagDialog(R.string.new_tag, list, null, new NewTagDialogListener(this));
		dlg.show();
		// An empty name starts invalid, and the text watcher enables OK once a new name is typed.
		// The button exists only after the dialog has been shown.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Begins dragging the user tag at adapter position pos, using a bitmap of its row as the
	 * shadow and the tag string as the drag data.
	 */
	private void startDrag(int pos){
	
		longPressActive = true;
		pressedPosition = pos;		
		Rect location = null;
		// Child views cover only the visible rows, so the adapter position is offset by the first
		// visible one.
		View view = grid.getChildAt(pos - grid.getFirstVisiblePosition());			
		DragShadow shadow = new DragShadow();
		shadow.setData(adapter.getItem(pos));
		Bitmap bitmap = CommonUtils.captureViewBitmap(view);			
		shadow.setShadow(new BitmapDrawable(getResources(), bitmap));
		location = CommonUtils.getViewScreenRect(view);
		
		// Rebinds the rows so getView can dim the row whose text is the drag data once the drag
		// manager is active.
		adapter.notifyDataSetChanged();
		dragManager.startDrag(this, shadow, location, false, true);
		
		filterByTag(null, true, true, false);
	}
	
	/**
	 * Routes a tag search to the drawer, except for the "#"-prefixed hidden-items entry when
	 * hiddenLock is on and a password is stored. In that case a real request asks for the password
	 * and hands the same arguments to HiddenLockRunnable, while a preview does nothing, so
	 * hovering cannot reveal hidden items.
	 */
	private void filterByTag(String tagnameWithSpecialPrefix, 
			boolean immediate, boolean saveHistory, boolean preview){
		
		MainActivity launcher = (MainActivity)getContext();
		final String hiddenTag = "#" + getContext().getString(R.string.hidden_items);
		
		if(TextUtils.equals(tagnameWithSpecialPrefix, hiddenTag) &&
				AppSettings.getBooleanPref(launcher, "hiddenLock", false)
				&& AppSettings.getPrefs(launcher).contains(
						"password")){
			
			if(!preview){
				
				launcher.requirePasswordThen(
					new HiddenLockRunnable(
							this,
							tagnameWithSpecialPrefix,
							immediate,
							saveHistory));
				
			}			
		}else{
			
			gridHost.search(
				null, 
				tagnameWithSpecialPrefix, 
				immediate, 
				saveHistory);			
		}		
	}
	
	/**
	 * Opens a selection dialog listing the items that carry the tag, with a result listener keyed
	 * by that tag.
	 */
	private void openTagItems(String tagnameWithSpecialPrefix){
		
		ArrayList<AppInfo> taggedItems = 
				AppSettings2.getInstance(getContext()).getItemsWithTag(tagnameWithSpecialPrefix);
		
		// The title drops a leading "#": "#Hidden" becomes "Hidden", while a user tag keeps its
		// name.
		String dialogTitle = tagnameWithSpecialPrefix.startsWith("#") ? 
				tagnameWithSpecialPrefix.substring(1) : 
					tagnameWithSpecialPrefix;
		
		((MainActivity) getContext()).showSelectionDialog(
				dialogTitle, 
				false, 
				taggedItems, 
				new KeyedResultListener(this, tagnameWithSpecialPrefix));		
	}
	
	/**
	 * Refills tagNames in place, keeping the adapter's list instance, and recomputes addTagIndex.
	 */
	private void reloadTags(){
		tagNames.clear();
		AppSettings2.getInstance(getContext()).loadTagNames(tagNames, false);
		// The add-new-tag row separates user tags from built-in entries; every position below this
		// index is a user tag.
		addTagIndex = tagNames.indexOf(addNewTagLabel);
		// When locked, the add row is removed but addTagIndex is kept. The first built-in entry
		// then sits at that index, so pos >= addTagIndex still marks built-in rows.
		if(AppSettings.getBoolean(getContext(), "locked", false))
			tagNames.remove(addTagIndex);
		
		// At least one user tag exists, so the add-tag tip is marked as shown.
		if(addTagIndex > 0){
			TipLayout.setTipShown(getContext(), 1, true);
		}
	}	

	/**
	 * Shows the 1, 2 and 3 key hints only on the selected row, each hint visible exactly when its
	 * button is, and hides them on every other visible row. Passing null hides all of them.
	 */
	private void highlightSelected(View selectedView){
		for(int i = 0; i < grid.getChildCount(); i++){
			View child = grid.getChildAt(i);
			View textNum1 = child.findViewById(R.id.textNum1);
			if(child == selectedView){
				textNum1.setVisibility(child.findViewById(R.id.btnRemove).getVisibility());
				child.findViewById(R.id.textNum2).setVisibility(child.findViewById(R.id.btnRename).getVisibility());
				child.findViewById(R.id.textNum3).setVisibility(child.findViewById(R.id.btnSelect).getVisibility());
			}else{
				textNum1.setVisibility(View.INVISIBLE);
				child.findViewById(R.id.textNum2).setVisibility(View.INVISIBLE);
				child.findViewById(R.id.textNum3).setVisibility(View.INVISIBLE);
			}
			
		}
	}	

	/**
	 * Builds, without showing it, a name dialog whose OK button is enabled only for a non-empty
	 * name that is not in list. onClick receives the dialog so it can read the text field.
	 */
	private AlertDialog buildTagDialog(int titleResId, final ArrayList<String> list, String oldTagName, 
			DialogInterface.OnClickListener onClick){

		View view = View.inflate(getContext(), R.layout.dlg_edit_tag, null);
		EditText editText = (EditText)view.findViewById(R.id.editTag);
		editText.setText(oldTagName);
		// tag names may contain only letters, digits and _ , . space &
		editText.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Any disallowed character rejects the whole inserted chunk: pasting "ab#c"
				// inserts nothing.
				for(int i = start; i < end; i++){
					char ch = source.charAt(i);
					if(!Character.isLetterOrDigit(ch) && ch != '_' && ch != ','
							&& ch != '.' && ch != ' ' && ch != '&'){
						return "";
					}
				}
				// null keeps the inserted text unchanged.
				return null;
			}
		}});
		final TextView textDesc = (TextView)view.findViewById(R.id.textDesc);

		if(oldTagName == null){
			textDesc.setText(R.string.enter_tag_name);
		}
		
		TitledDialogBuilder builder = new TitledDialogBuilder(getContext());
		builder.setTitle(titleResId).setView(view);
		
		builder.setPositiveButton(android.R.string.ok, onClick);		
		builder.setNegativeButton(android.R.string.cancel, null);
		
        final AlertDialog dialog = builder.create();
        
		// The watcher is added after setText, so the prefilled rename text does not run these
		// checks, and OK starts enabled for a rename.
		editText.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0){
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					textDesc.setText(R.string.enter_tag_name);
				}else if(!list.contains(s.toString())){
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					textDesc.setText(null);
				}else{
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					textDesc.setText(R.string.duplicate_tag_names);					
				}
			}
		});			

        return dialog;
	}
		
	/**
	 * With force, the current selection gets its key hints; otherwise all hints are hidden. The
	 * view argument is not used.
	 */
	private void refreshSelection(View view, boolean force){
		highlightSelected(force ? grid.getSelectedView() : null);
	}

	/**
	 * On key release with the grid focused, digits 1 to 3 click the remove, rename or select
	 * button of the selected row. This happens only when that hint is visible, which
	 * highlightSelected ties to the button's visibility. Other keys return false for normal
	 * handling.
	 */
	private boolean handleNavKey(View v, int keyCode, KeyEvent event){
		
		if(grid.isFocused() &&
				event.getAction() == KeyEvent.ACTION_UP){
			
			View selectedView = grid.getSelectedView();
			
			if(selectedView != null){
				View button;
				switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_1:
					if(selectedView.findViewById(R.id.textNum1).getVisibility() == VISIBLE){
						button = ((TagItemHolder)selectedView.getTag()).removeButton;
					}else{
						return false;
					}
					break;
				
				case KeyEvent.KEYCODE_2:
					if(selectedView.findViewById(R.id.textNum2).getVisibility() == VISIBLE){
						button = ((TagItemHolder)selectedView.getTag()).renameButton;
					}else{
						return false;
					}
					break;
					
				case KeyEvent.KEYCODE_3:
					if(selectedView.findViewById(R.id.textNum3).getVisibility() == VISIBLE){
						button = ((TagItemHolder)selectedView.getTag()).selectButton;
					}else{
						return false;
					}
					break;
					
				default:
					return false;
				}
				
				// Goes through the same onClickListener as a tap, so keys and touch share one
				// path.
				button.performClick();
				return true;
			}
		}		
		return false;
	}
	
	
	/**
	 * Reads the typed name from the dialog. On success it rebuilds tagNames and refreshes the
	 * rows; otherwise it shows a failure toast.
	 */
	private void confirmAddTag(DialogInterface dialog, int which){
		EditText edit = (EditText)((AlertDialog)dialog).findViewById(R.id.editTag);
		if(AppSettings2.getInstance(getContext()).addTag(edit.getText().toString())){
			reloadTags();
			adapter.notifyDataSetChanged();		
		}else{
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Searches directly, without filterByTag's hidden-items password check.
	 */
	private void applyFilter(String tagnameWithSpecialPrefix, boolean immediate,
			boolean saveHistory){
		gridHost.search(
				null, 
				tagnameWithSpecialPrefix, 
				immediate, 
				saveHistory);		
	}

	public void replaceTagGroup(String tagnameWithSpecialPrefix, List tagNames){
		saveTagGroup(tagnameWithSpecialPrefix, tagNames);
	}	

	/**
	 * Stores the items for the tag and shows a toast on failure. It then re-runs the search for
	 * that tag immediately, with history, in either case.
	 */
	private void saveTagGroup(String tagnameWithSpecialPrefix, List tagNames){
		if(!AppSettings2.getInstance(getContext()).setItemsForTag(tagnameWithSpecialPrefix, tagNames)){
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		}
		
		gridHost.search(
				null, 
				tagnameWithSpecialPrefix, 
				true, 
				true);		
	}

	/**
	 * Index of the add-new-tag row in tagNames, as set by reloadTags. Every handler uses it to
	 * tell user rows from built-in rows.
	 */
	private int addTagIndex;
	
	/**
	 * Registration as a drag listener lasts only while the view is attached, paired with removal
	 * on detach.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		((MainActivity)getContext()).addDragListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		((MainActivity)getContext()).removeDragListener(this);
	}

	@Override
	public void onDragStart(DragSource source) {
		
	}

	@Override
	public void onExit(DragSource source) {
		// Stops list auto-scrolling once the drag leaves this target.
		grid.cancelAutoScroll();
	}

	public void refreshFilter(String tagnameWithSpecialPrefix, 
			boolean force, boolean saveHistory ){
	
		applyFilter(tagnameWithSpecialPrefix, force, saveHistory);
	}


	public void onAddTagButton(View v){
		onAddTagRequested(v);
	}
	
	/**
	 * Maps a raw screen point to a row. When the row under the finger changes, it moves the
	 * pressed state and previews that row's tag on the drawer without history. Returns the row, or
	 * -1.
	 */
	public int pressedPositionAt(float x, float y){
		grid.getLocationOnScreen(location);
		// Converts to grid coordinates: a grid at screen (0, 400) and a touch at (120, 650) give
		// the point (120, 250). This also refreshes location.
		int pos = grid.pointToPosition((int)x-location[0], (int)y-location[1]);
		
		if(hoverPosition != pos){
			if(hoverPosition != -1){
				View hoverView = grid.getChildAt(hoverPosition - grid.getFirstVisiblePosition());
				hoverView.setPressed(false);
			}
			
			String tagNameWithSpecialPrefix = null;
			
			if(pos != -1){
				View posView = grid.getChildAt(pos - grid.getFirstVisiblePosition());
				posView.setPressed(true);
				
				tagNameWithSpecialPrefix = adapter.getItem(pos);
				// Hovering the add row leaves the current filter unchanged.
				if(!tagNameWithSpecialPrefix.equals(addNewTagLabel)){
					// Built-in rows are searched with a "#" prefix.
					if(pos >= addTagIndex)
						tagNameWithSpecialPrefix = "#" + tagNameWithSpecialPrefix;
					
					filterByTag(tagNameWithSpecialPrefix, false, false, true);
				}
			}else{
				// Outside any row, the preview clears the tag.
				filterByTag(tagNameWithSpecialPrefix, false, false, true);
			}
			
			hoverPosition = pos;
		}
		return pos;
	}
	
	/**
	 * Handles lifting the finger. The add row opens the new-tag dialog and keeps the popup open;
	 * every other case ends with gridHost.onFinished.
	 */
	public void onTouchRelease(float x, float y){
		int pos = pressedPositionAt(x, y);
		if(pos != -1){
			View posView = grid.getChildAt(pos - grid.getFirstVisiblePosition());
			posView.setPressed(false);			
			hoverPosition = -1;
			String val = adapter.getItem(pos);
			if(val.equals(addNewTagLabel)){
				showNewTagDialog();
				return;
			}else if(pos >= addTagIndex &&
					TextUtils.equals(val, getContext().getString(R.string.hidden_items))){
				
				// With hiddenLock on, a real, non-preview filter is issued for hidden items so
				// that filterByTag can ask for the password, which the hover preview skipped.
				if(AppSettings.getBooleanPref(
						getContext(),
						"hiddenLock", 
						false))
					filterByTag("#" + val, false, false, false);
			}
		}
		gridHost.onFinished();
	}
	
	@Override
	public void onEnter(DragSource source, boolean drawnBeforeTarget) {}

	/**
	 * Only user-tag rows accept a drop. This also refreshes location, which onDragOver reuses.
	 */
	@Override
	public boolean accepts(DragSource source, int x, int y) {
		grid.getLocationOnScreen(location);
		int pos = grid.pointToPosition(x - location[0], y - location[1]);
		return pos != -1 && pos < addTagIndex;
	}
	
	@Override
	public boolean stopsSearch() {
		return true;
	}	
	
	/**
	 * Drag cancelled: the tag is moved back to the row it started from.
	 */
	@Override
	public void resetPosition(DragSource source) {
		tagNames.remove(source.getData());
		tagNames.add(pressedPosition, (String) source.getData());
		adapter.notifyDataSetChanged();
		grid.cancelAutoScroll();
	}
	
	/**
	 * Scratch buffer for the grid's screen position. pressedPositionAt and accepts fill it, and
	 * onDragOver reads it.
	 */
	private int[] location = new int[2];
	
	/**
	 * On drop, restores every row's alpha and reports the dragged row's screen rect in out[0] as
	 * the place the shadow lands. It then saves the first addTagIndex names as the new tag order.
	 */
	@Override
	public boolean getDropRect(DragSource source, DropTarget target, 
			int x, int y, boolean success, Rect[] out) {

		for(int i = 0; i < grid.getChildCount(); i++)
			grid.getChildAt(i).setAlpha(1);

		// The row is looked up by the drag data, since onDragOver may have moved it from where the
		// drag began.
		int pos = adapter.getPosition((String)source.getData());
		View itemView = grid.getChildAt(pos - grid.getFirstVisiblePosition());
		out[0] = CommonUtils.getViewScreenRect(itemView);		
		
		JSONArray array = new JSONArray();
		for(int i = 0; i < addTagIndex; i++)
			array.put(tagNames.get(i));
		
		AppSettings2.getInstance(getContext()).saveTagOrder(array);
			
		grid.cancelAutoScroll();
		
		return true;
	}

	@SuppressLint("RtlHardcoded")
	public void showAddTagTip(){
		// With no user tags, the tip points at the first row, unless the list is empty or locked.
		// Once a user tag exists, the tip is only marked as shown.
		if(addTagIndex == 0){
			if(grid.getChildCount() > 0 && 
					!AppSettings.getBoolean(
						getContext(), 
						"locked", 
						false)){

				CommonUtils.showTip((MainActivity)getContext(),
					1,
					grid.getChildAt(0),
					R.string.tip_add_tag,
					true,
					new ViewClickDelegate2(this),
					null,		
					Gravity.RIGHT);
			}
		}else{
			TipLayout.setTipShown(getContext(), 1, true);
		}
	}
	
	/**
	 * Must run before the popup is used: reloadTags fills tagNames and addTagIndex, and then the
	 * adapter is built over that same list.
	 */
	public void setupAdapter() {
	
		reloadTags();
		// Resource id 0 goes unused here, since getView inflates each row itself.
		adapter = new ArrayAdapter<String>(getContext(), 0, tagNames){
			// Rows are inflated with the dark app theme, whatever the launcher context's theme is.
			private Context themedContext = new ContextThemeWrapper(getContext(), R.style.AppThemeDark);
			
			private void openItems(String tagnameWithSpecialPrefix){
				
				openTagItems(tagnameWithSpecialPrefix);
			}
			
			// On success, also re-filters to the new name when the drawer is currently searched by
			// the old one.
			private void renameTag(String oldTagName, DialogInterface dialog, int which){
				
				String newTagName = ((EditText)((AlertDialog)dialog).findViewById(R.id.editTag)).getText().toString();
				if(AppSettings2.getInstance(getContext()).renameTag(oldTagName, newTagName)){
					TagPopupLayout.this.reloadTags();
					adapter.notifyDataSetChanged();
					String searchTag = gridHost.getSearchTag();
					if(TextUtils.equals(searchTag, oldTagName))
						TagPopupLayout.this.filterByTag(newTagName,
								true, true, false);
				}else{
					Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
				}
			}
			
			// On success, also clears the filter when the removed tag is the current search tag.
			private void deleteTag(String tagnameWithSpecialPrefix, DialogInterface dialog, int which){
				if(AppSettings2.getInstance(getContext()).removeTag(tagnameWithSpecialPrefix)){
					TagPopupLayout.this.reloadTags();
					adapter.notifyDataSetChanged();
					String searchTag = gridHost.getSearchTag();
					
					if(TextUtils.equals(searchTag, tagnameWithSpecialPrefix))
						TagPopupLayout.this.filterByTag(null, true, true, false);
					
				}else{
					Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
				}				
			}
			
			// Shared by the three buttons of every row. The row is found through the button's
			// parent tag, so the buttons must sit directly in the row view that holds the
			// TagItemHolder.
			private OnClickListener onClickListener = new DialogChoiceHandler() {
				@SuppressLint("NonConstantResourceId")
				@Override
				public void onClick(View v) {
					final int position = ((TagItemHolder)((View)v.getParent()).getTag()).position;
					final String tagnameWithSpecialPrefix;
					// Built-in rows get the "#" prefix used for searching.
					if(position >= addTagIndex)
					{
						tagnameWithSpecialPrefix = "#" + adapter.getItem(position);
					}else{
						tagnameWithSpecialPrefix = adapter.getItem(position);
					}
					
					switch(v.getId()){
					case R.id.btnRename: {
						ArrayList<String> list = new ArrayList<String>();						
						AppSettings2.getInstance(getContext()).loadTagNames(list, true);
						// Drops the entry at this row's position from the names used for the
						// duplicate check.
						list.remove(position);
						AlertDialog dlg = buildTagDialog(
								R.string.tag_name, 
								list, 
								tagnameWithSpecialPrefix,
								new DialogActionListener(this, tagnameWithSpecialPrefix));						
						dlg.show();
						break;}
					
					case R.id.btnRemove:{						
						TitledDialogBuilder builder = new TitledDialogBuilder(getContext());
						
						builder.setTitle(R.string.confirm).setMessage(R.string.remove_this);						
						builder.setPositiveButton(
								android.R.string.yes, 
								new RemoveConfirmListener(this, tagnameWithSpecialPrefix));
						builder.setNegativeButton(android.R.string.no, null);						
						builder.show();
						
						break;
					}
					case R.id.btnSelect: {
						// Selecting hidden items marks tip 3 as shown. With hiddenLock on, it
						// opens the items only after the password, via StringClickRunnable.
						final String hiddenTag = "#" + getContext().getString(R.string.hidden_items);						
						boolean isHiddenItems = TextUtils.equals(tagnameWithSpecialPrefix, hiddenTag);						
						if(isHiddenItems){
							TipLayout.setTipShown(getContext(), 3, true);
						}						
						if(isHiddenItems && AppSettings.getBooleanPref(
								getContext(), 
								"hiddenLock", 
								false)){
							
							((MainActivity)getContext()).requirePasswordThen(
									new StringClickRunnable(this, tagnameWithSpecialPrefix));								
						}else{
							openItems(tagnameWithSpecialPrefix);								
						}
						break;}
					}
				}

				// Entry points for the listener objects created above with this handler; each
				// forwards to the adapter's private helpers.
				public void onChoice(String tagnameWithSpecialPrefix){
					openItems(tagnameWithSpecialPrefix);
				}
				
				public void onChoice(String oldTagName, DialogInterface dialog, int which){
					renameTag(oldTagName, dialog, which);
				}
				
				public void onChoiceConfirmed(String tagnameWithSpecialPrefix, DialogInterface dialog, int which){
					deleteTag(tagnameWithSpecialPrefix, dialog, which);
				}
			};
						
			@SuppressLint("RtlHardcoded")
			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				
				// Builds a row and its holder only when no recycled view is given. The button
				// listeners are attached once, here.
				if(convertView == null){
					convertView = View.inflate(themedContext, R.layout.item_tag, null);
					TagItemHolder holder = new TagItemHolder();
					holder.text = (TextView)convertView.findViewById(R.id.text1);
					// Keeps the text clear of the two buttons on the right.
					holder.text.setPadding(0, 0, buttonsWidth, 0);					
					holder.removeButton = convertView.findViewById(R.id.btnRemove);
					holder.removeButton.setOnClickListener(onClickListener);
					holder.selectButton = convertView.findViewById(R.id.btnSelect);
					holder.selectButton.setOnClickListener(onClickListener);					
					holder.renameButton = convertView.findViewById(R.id.btnRename);
					holder.renameButton.setOnClickListener(onClickListener);
					
					convertView.setTag(holder);
				}
				
				// A recycled row may still be pressed from an earlier hover.
				convertView.setPressed(false);
			
				TagItemHolder holder = (TagItemHolder)convertView.getTag();
				
				holder.position = position;

				String val = getItem(position);				
				holder.text.setText(val);
				// Built-in rows, including the add row when present, have no remove or rename
				// button, and only hidden items keeps a select button. User rows always have
				// select, and they have remove and rename only when not locked.
				if(position >= addTagIndex){

					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.renameButton.setVisibility(View.INVISIBLE);
					
					if(!val.equals(getContext().getString(R.string.hidden_items))){
						holder.selectButton.setVisibility(View.INVISIBLE);
					}else{
						holder.selectButton.setVisibility(View.VISIBLE);
					}						
					
				}else{

					if(AppSettings.getBoolean(
						getContext(), 
						"locked", 
						false)){
						
						holder.removeButton.setVisibility(View.INVISIBLE);
						holder.renameButton.setVisibility(View.INVISIBLE);
						
					}else{
						holder.removeButton.setVisibility(View.VISIBLE);
						holder.renameButton.setVisibility(View.VISIBLE);
					}
					holder.selectButton.setVisibility(View.VISIBLE);
				}				

				// Dims the row whose text is the dragged string. == works because moves in
				// tagNames reinsert the same String instance that was passed as drag data.
				convertView.setAlpha(dragManager.isActive() && 
						dragManager.getDragSource().getData() == val ? 0.3f : 1);

				return convertView;
			}
		};
		
		
		grid.setAdapter(adapter);
	}

	/**
	 * Reorders live while dragging: the hovered row is clamped into the user-tag range, and the
	 * dragged tag is moved there.
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, boolean pushEvent) {
		if(!pushEvent)return;
		// Uses location as last filled by accepts or pressedPositionAt; it is not refreshed here.
		int posY = grid.pointToPosition(x - location[0], y - location[1]);
		if(posY != -1){
			// Example: with addTagIndex 3, hovering row 5 moves the tag to row 2; outside the grid
			// it goes to row 0.
			if(posY >= addTagIndex)posY = addTagIndex - 1;
		}else{
			posY = 0;
		}

		int srcIndex = tagNames.indexOf(source.getData());
		if(srcIndex != posY){
			grid.prepareAnimation();
			tagNames.remove(source.getData());
			tagNames.add(posY, (String) source.getData());
			adapter.notifyDataSetChanged();
		}
		
		// Feeds the pointer y to the grid's auto-scroll, which onExit, drops and animateIntoTarget
		// cancel.
		grid.updateAutoScroll(y);
	}

	@Override
	public void animateIntoTarget(DropTarget target, DragSource source) {		
		grid.cancelAutoScroll();
	}
	
	/**
	 * Runs the popup's own press, hover and release selection ahead of the children for gestures
	 * that start away from the side edges on a list that fits without scrolling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// touches near the side edges, or on a list that can scroll, get normal handling
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			int menuButtonWidth = getContext().getResources()
					.getDimensionPixelSize(R.dimen.menu_button_size);
			
			int rawX = (int) ev.getRawX();
			
			// Evaluated only on ACTION_DOWN and kept for the rest of the gesture. Example: a view
			// width of 1080 and a button size of 144 give normal handling for x below 144 or above
			// 792.
			touchConsumed = rawX < menuButtonWidth
					|| rawX > getWidth() - 2 * menuButtonWidth
					|| (grid != null && !(grid.isAtTop() && grid.isAtBottom()));
		}		

		if(touchConsumed){
			return super.dispatchTouchEvent(ev);
		}
		
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			longPressActive = false;
		}
		
		if(!longPressActive){
			switch(ev.getAction()){
	
				// Falls through, so the down position is hovered at once.
				case MotionEvent.ACTION_DOWN:					
					hoverPosition = -1;
				case MotionEvent.ACTION_MOVE:					
					pressedPositionAt(ev.getRawX(), ev.getRawY());
					break;			
					
				case MotionEvent.ACTION_UP:
					onTouchRelease(ev.getRawX(), ev.getRawY());
								
					// Children see the release as a cancel, so the grid does not also fire an item
					// click; the action is restored afterwards for the caller.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					boolean result = super.dispatchTouchEvent(ev);
					ev.setAction(MotionEvent.ACTION_UP);
					return result;
				
				case MotionEvent.ACTION_CANCEL:
					if(hoverPosition != -1){
						View hoverView = grid.getChildAt(hoverPosition - grid.getFirstVisiblePosition());
						hoverView.setPressed(false);
					}
					
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Used when the gesture takes normal dispatch. It filters immediately without saving history
	 * and closes the popup, or opens the new-tag dialog for the add row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {		

		String replacement = adapter.getItem(pos);
		
		if(replacement.equals(addNewTagLabel)){
			showNewTagDialog();
		}else{			
			final String tagnameWithSpecialPrefix;			
			if(pos >= addTagIndex){
				tagnameWithSpecialPrefix = "#" + replacement;
			}else{
				tagnameWithSpecialPrefix = replacement;
			}
			
			filterByTag(tagnameWithSpecialPrefix, true, false, false);

			gridHost.onFinished();			
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// Built-in rows and the add row cannot be dragged, and the long press stays unhandled.
		if(pos >= addTagIndex)return false;
		if(!AppSettings.getBoolean(
				getContext(), 
				"locked", 
				false))
			startDrag(pos);
		
		// A long press on a user tag counts as handled even when locked, where no drag starts.
		return true;
	}

	/**
	 * Public wrappers over private handlers, for use by separate listener objects.
	 */
	public void refreshSelectionInternal(View v, boolean hasFocus){
		refreshSelection(v, hasFocus);
	}

	public boolean onGridKey(View v, int keyCode, KeyEvent event) {
		return handleNavKey(v, keyCode, event);
	}

	public void onAddTagConfirmed(DialogInterface dialog, int which) {
		confirmAddTag(dialog, which);
	}
	
}
