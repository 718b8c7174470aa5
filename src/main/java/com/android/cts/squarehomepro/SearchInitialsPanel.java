/*
 * Overlay that shows search initials from SearchPanelCallback in up to three grids above an anchor
 * view and lets the user pick one by sliding a finger, tapping or, with touch exploration,
 * clicking. A locale Collator splits initials into those before "A", from "A" to "Z" and after
 * "Z", unless vertical mode fits all in one column; one ellipsis item, which asks for more, ends
 * the last non-empty bucket. dispatchTouchEvent drives drag selection through updateHighlight and
 * release, which press the cell under the finger, show it in large preview text and report it with
 * onQueryChanged before onSearchFinished.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.view.SnapGridView;

import java.text.Collator;
import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class SearchInitialsPanel extends RelativeLayout implements View.OnClickListener {
	public interface SearchPanelCallback {
		ArrayList<String> getSearchInitials();
		void onMoreRequested();
		void onQueryChanged(String query);
		void onSearchFinished();
	}
	
	/**
	 * Index 0 holds initials before "A", 1 those from "A" to "Z", 2 those after "Z"; in
	 * single-column mode everything goes into index 0.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String>[] letterBuckets = new ArrayList[3];
	private SearchPanelCallback callback;
	/**
	 * Set once a letter is highlighted or the finger moves sideways by the slop; a downward swipe
	 * asks for more only while it is still false.
	 */
	private boolean moved;
	/**
	 * Cell under the finger; it may be the ellipsis, which is tracked but never drawn pressed.
	 */
	private View pressedView;
	/**
	 * Scratch rect and location array reused by gridAt and updateHighlight on every touch event.
	 */
	private Rect gridBounds = new Rect();
	private int[] gridLocation = new int[2];
	private TextView previewText;
	
	private LinearLayout container;
	private int itemSize;
	private int columnCount;
	private com.ss.view.SnapGridView[] grids;
	private int downX, downY, touchSlop;
	/**
	 * Decided on each ACTION_DOWN: true when the grid under the finger has more items than child
	 * views, so that whole gesture goes to normal dispatch for scrolling and item clicks.
	 */
	private boolean scrollable;
	
	@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
	public SearchInitialsPanel(Context context, SearchPanelCallback callback, View anchor,
			boolean vertical, int gravity)
	{
		super(context);
		setBackgroundColor(0x80000000);
		
		this.callback = callback;
		letterBuckets[0] = new ArrayList<String>();
		letterBuckets[1] = new ArrayList<String>();
		letterBuckets[2] = new ArrayList<String>();

		Rect anchorRect = CommonUtils.getViewScreenRect(anchor);
		Rect screenRect = CommonUtils.getViewScreenRect(((MainActivity) context).getTopLayer());
		// Space above the anchor below the status bar. Example: screen top 0 and bottom 2000,
		// anchor top 1800, status bar 60 gives 2000 - 200 - 60 = 1740.
		int verticalSpace = screenRect.height() - (screenRect.bottom - anchorRect.top)
				- CommonUtils.getStatusBarHeight((Activity) getContext());
		this.itemSize = getResources().getDimensionPixelSize(R.dimen.search_panel_item_size);
		
		ArrayList<String> allLetters = callback.getSearchInitials();
		
		// Check if a single bucket is enough to show all content
		if (vertical && itemSize * (allLetters.size() + 1) <= verticalSpace) {
			letterBuckets[0].addAll(allLetters);
			letterBuckets[0].add("\u2026");
		} else {
			Collator col = Collator.getInstance(AppSettings2.getInstance(getContext()).getLocale());
			for (int i = 0; i < allLetters.size(); i++) {
				String letters = allLetters.get(i);
				if (col.compare(letters, "A") < 0) {
					letterBuckets[0].add(letters);
				} else if (col.compare(letters, "Z") > 0) {
					letterBuckets[2].add(letters);
				} else {
					letterBuckets[1].add(letters);
				}
			}
			// Walks from bucket 2 down and appends the ellipsis to the first non-empty one; if all
			// are empty it goes into bucket 0, so exactly one ellipsis is always present.
			for (int i = 2; i >= 0; i--) {
				if (letterBuckets[i].size() > 0) {
					letterBuckets[i].add("\u2026");
					break;
				} else if (i==0) {
					letterBuckets[i].add("\u2026");
				}
			}
		}
		
		container = new LinearLayout(context);
		if (!vertical) {
			container.setOrientation(LinearLayout.VERTICAL);
			container.setGravity(gravity);
			// Horizontal layout stacks the grids vertically, each as wide as the screen allows;
			// for example, 1080 px width and itemSize 60 give 18 columns.
			columnCount = screenRect.width() / itemSize;
		} else {
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.BOTTOM | gravity);
			// Cells shrink so the tallest bucket fits the vertical space, but never below the text
			// size: space 1740 and 30 items give min(60, 58) = 58.
			int maxBucketSize = Math.max(letterBuckets[0].size(),
					Math.max(letterBuckets[1].size(), letterBuckets[2].size()));
			itemSize = Math.max(getResources().getDimensionPixelSize(R.dimen.search_panel_text_size),
					maxBucketSize <= 0 ? itemSize : Math.min(itemSize, verticalSpace / maxBucketSize));
			columnCount = 1;
		}
		
		container.setPadding(0, 0, CommonUtils.getNavigationBarRightSize((Activity) context), 0);

		// All three grids always exist so their indexes match the buckets; buildGrids hides those
		// with empty buckets.
		grids = new SnapGridView[] {
				new SnapGridView(context), new SnapGridView(context), new SnapGridView(context)
				};
				
		for (int i = 0; i < 3; i++) {
			grids[i].setSelector(R.drawable.bg_selector_white_box);
			grids[i].setNumColumns(columnCount);
			if (!vertical) {
				container.addView(grids[i], ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				grids[i].setStackFromBottom(true);
				container.addView(grids[i], itemSize, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}

		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bottom margin lifts the container so its bottom edge sits at the anchor's top.
		lp.bottomMargin = screenRect.bottom - anchorRect.top;
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(gravity == Gravity.LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
		addView(container, lp);
		
		if (CommonUtils.isTouchExplorationOn(context)) {
			setClickable(true);
			setContentDescription(context.getString(R.string.close));
			setOnClickListener(this);
		}
		// Consume every touch that reaches the panel itself
		setOnTouchListener((v, event) -> true);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		previewText = new TextView(context);
		previewText.setTextColor(context.getResources().getColor(R.color.primary_translucent));
		previewText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		// Preview text is half the smaller screen dimension, e.g. 540 px on a 1080 x 2000 display.
		previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2);
		previewText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		previewText.setPadding(0, (int) CommonUtils.dpToPx(context, 30), 0, 0);
		addView(previewText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		buildGrids();
	}

	/**
	 * Returns the first visible grid whose screen rect contains the raw point, or null; hidden
	 * grids are skipped.
	 */
	private GridView gridAt(int x, int y) {
		for (int i = 0; i < 3; i++) {
			if (grids[i].getVisibility() == View.VISIBLE) {
				CommonUtils.fillViewScreenRect(grids[i], gridBounds);
				if (gridBounds.contains(x, y)) {
					return grids[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Item click path used when the gesture went to normal dispatch; it reports the query and
	 * finishes at once.
	 */
	private void onGridItemPicked(AdapterView<?> parent, View view, int position, long id) {
		String query = ((TextView) view).getText().toString();
		previewText.setText(query);
		callback.onQueryChanged(query);
		moved = true;
		callback.onSearchFinished();
	}

	private void pressDown(float rawX, float rawY) {
		pressedView = null;
		updateHighlight(rawX, rawY);
	}

	/**
	 * Must run after the grids are added to container, because it changes their layout params
	 * through container.updateViewLayout.
	 */
	private void buildGrids() {
		for (int i = 0; i < 3; i++) {
			if (letterBuckets[i].size() > 0) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 0, letterBuckets[i]) {
					@SuppressLint("RtlHardcoded")
					@Override
					public View getView(int position, View view, ViewGroup parent) {
						// Recycled views keep their setup and only get new text.
						if (view == null) {
							TextView text = new TextView(getContext());
							view = text;
							text.setBackgroundResource(R.drawable.bg_selector_white_box);
							text.setTextColor(Color.WHITE);
							text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
							text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
							text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimensionPixelSize(R.dimen.search_panel_text_size));
							// With text size 30 px the right padding is 10 and the bottom padding
							// 3.
							text.setPadding(0, 0, (int) text.getTextSize() / 3, (int) text.getTextSize() / 10);
							text.setOnClickListener(SearchInitialsPanel.this);
							view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
						}
						((TextView) view).setText(getItem(position));
						return view;
					}
				};
				// Too few items for a full row: the grid narrows to exactly that many columns,
				// e.g. 4 items and 18 columns give a 4-wide grid.
				if (letterBuckets[i].size() < columnCount) {
					grids[i].setNumColumns(letterBuckets[i].size());
					ViewGroup.LayoutParams lp = grids[i].getLayoutParams();
					lp.width = letterBuckets[i].size() * itemSize;
					container.updateViewLayout(grids[i], lp);
				} else if (letterBuckets[i].size() > columnCount) {
					// More items than columns: 27 items and 10 columns give 3 rows and 9 columns.
					// In vertical mode columnCount is 1, so n items give n + 1 rows and ceil(n /
					// (n + 1)) = 1 column.
					int numRows = letterBuckets[i].size() / columnCount + 1;
					int numColumns = (int) Math.ceil((double) letterBuckets[i].size() / numRows);
					ViewGroup.LayoutParams lp = grids[i].getLayoutParams();
					lp.width = numColumns * itemSize;
					container.updateViewLayout(grids[i], lp);
					grids[i].setNumColumns(numColumns);
				}
				grids[i].setAdapter(adapter);
				grids[i].setOnItemClickListener(new ItemClickForwarder(SearchInitialsPanel.this));
			} else {
				grids[i].setVisibility(GONE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			GridView grid = gridAt((int) event.getRawX(), (int) event.getRawY());
			// Only the down event decides the mode, so a gesture never switches between custom and
			// normal handling midway.
			scrollable = grid != null && grid.getChildCount() < grid.getCount();
		}
		
		if (scrollable) {
			return super.dispatchTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				// The slop is 50 dp and applies to both the sideways move test and the downward
				// swipe.
				touchSlop = (int) CommonUtils.dpToPx(getContext(), 50);
				moved = false;
				pressDown(event.getRawX(), event.getRawY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs((int) event.getRawX() - downX) >= touchSlop) {
					moved = true;
				}
				updateHighlight(event.getRawX(), event.getRawY());
				break;
			case MotionEvent.ACTION_CANCEL:
				if (pressedView != null) {
					pressedView.setPressed(false);
					pressedView = null;
					previewText.setText(null);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting at least the slop below the starting point, without having highlighted a
				// letter, asks for more; any other lift ends in release.
				if (!moved && (int) event.getRawY() - downY >= touchSlop) {
					callback.onMoreRequested();
				} else {
					release(event.getRawX(), event.getRawY());
				}
				break;
		}
		return true;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onGridItemPicked(parent, view, position, id);
	}

	/**
	 * Presses the cell under the raw point and reports it. Screen coordinates become grid-local by
	 * subtracting the grid's screen location, and the adapter position becomes a child index by
	 * subtracting the first visible position.
	 */
	public TextView updateHighlight(float rawX, float rawY) {
		TextView selectedView = null;
		int x = (int) rawX;
		int y = (int) rawY;
		GridView grid = gridAt(x, y);
		if (grid != null) {
			grid.getLocationOnScreen(gridLocation);
			int selectedPosition = grid.pointToPosition(x - gridLocation[0], y - gridLocation[1]);
			if (selectedPosition != GridView.INVALID_POSITION) {
				selectedView =
						(TextView) grid.getChildAt(selectedPosition - grid.getFirstVisiblePosition());
			}
		}
		if (pressedView != selectedView) {
			if (pressedView != null) {
				pressedView.setPressed(false);
			}
			// Empty space and the ellipsis clear the preview and send a null query.
			if (selectedView == null || TextUtils.equals("\u2026", selectedView.getText())) {
				previewText.setText(null);
				callback.onQueryChanged(null);
			} else {
				selectedView.setPressed(true);
				previewText.setText(selectedView.getText());
				callback.onQueryChanged(selectedView.getText().toString());
				moved = true;
			}
			pressedView = selectedView;
		}
		return selectedView;
	}

	/**
	 * Final highlight at the lift point: the ellipsis asks for more and skips onSearchFinished,
	 * while any other cell, or no cell, ends the search.
	 */
	public void release(float x, float y) {
		TextView selectedView = updateHighlight(x, y);
		if (selectedView != null) {
			selectedView.setPressed(false);
			if (TextUtils.equals("\u2026", selectedView.getText())) {
				callback.onMoreRequested();
				return;
			} else {
				pressedView = null;
				previewText.setText(null);
			}
		}
		callback.onSearchFinished();
	}

	/**
	 * Letter cells report their text and finish; the ellipsis asks for more. A click on the panel
	 * itself, only possible with touch exploration, sends a null query and finishes.
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof TextView) {
			String query = ((TextView) view).getText().toString();
			if (TextUtils.equals("\u2026", query)) {
				callback.onMoreRequested();
				return;
			} else {
				callback.onQueryChanged(query);
				moved = true;
			}
		} else {
			callback.onQueryChanged(null);
		}
		callback.onSearchFinished();
	}
}
