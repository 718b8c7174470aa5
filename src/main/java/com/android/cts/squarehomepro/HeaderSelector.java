/*
 * Shows a dimmed full-screen overlay that lists section headers, each as an icon or a text item,
 * so the user can pick a section by touching or sliding over them. The constructor sizes the items
 * from the top layer's screen height. When a column would make items too small in landscape, it
 * lays them out as a horizontal row instead, then builds them through populateItems.
 * dispatchTouchEvent takes every touch and turns it into pressAt, findItemAt and releaseAt calls.
 * These share pressedView, so onItemSelected fires each time the finger enters a different item
 * and onFinished fires on release.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class HeaderSelector extends RelativeLayout implements View.OnClickListener {

    private HeaderCallbacks callbacks;

    private LinearLayout container;
    private int itemSize;
    /**
     * Item currently drawn pressed, or null; findItemAt compares against it so onItemSelected
     * fires only when the finger reaches a different item.
     */
    private View pressedView;

    /**
     * Fetched once in the constructor and reused by populateItems.
     */
    private ArrayList<String> headers;
    /**
     * Scratch rectangle reused for every hit test in findItemAt, so finger moves allocate nothing.
     */
    private Rect hitRect = new Rect();

    /**
     * getScrollHeaders is called once at construction, iconFor once per header (null means a text
     * item), onItemSelected possibly several times in one gesture, and onFinished when the gesture
     * or click ends.
     */
    public interface HeaderCallbacks {
        ArrayList<String> getScrollHeaders();

        void onItemSelected(String header);

        void onFinished();

        Drawable iconFor(String text);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public HeaderSelector(Context context, HeaderCallbacks callbacks) {
        super(context);
        setBackgroundColor(0x80000000);
        this.callbacks = callbacks;
        Rect rect = CommonUtils.getViewScreenRect(((MainActivity) context).getTopLayer());
        Rect window = CommonUtils.getWindowRect((Activity) getContext());
        // Usable height is the top layer's screen height minus the window rect's top and bottom
        // values.
        int maxSize = rect.height() - window.top - window.bottom;
        int minItemSize = (int) CommonUtils.dpToPx(getContext(), 25);
        int maxItemSize = (int) CommonUtils.dpToPx(getContext(), 40);
        container = new LinearLayout(context);
        boolean horizontal = false;
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        headers = callbacks.getScrollHeaders();
        if (headers.size() > 0) {
            itemSize = Math.min(maxSize / headers.size(), maxItemSize);
        } else {
            // With no headers itemSize stays at the maximum, which is above the minimum, so the
            // landscape branch and its division by headers.size() are never reached.
            itemSize = maxItemSize;
        }
        // Too many headers for a vertical column: lay them out horizontally in landscape
        if (itemSize < minItemSize) {
            if (rect.width() > rect.height()) {
                maxSize = rect.width() - window.left - window.right;
                // Example at 2x density (min 50, max 80 px): 800 px tall with 25 headers gives 32
                // px, too small; 1600 px wide then gives 64 px per item in a row.
                itemSize = Math.min(maxSize / headers.size(), maxItemSize);
                container.setOrientation(LinearLayout.HORIZONTAL);
                horizontal = true;
            }
        }
        // Clamped in every case, so a crowded portrait column keeps 25 dp items even if they no
        // longer fit.
        itemSize = Math.max(itemSize, minItemSize);
        RelativeLayout.LayoutParams params;
        if (horizontal) {
            params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.addRule(CENTER_IN_PARENT);
        addView(container, params);
        // With touch exploration on, the overlay itself becomes a clickable close control; onClick
        // then sees a view that is not a child of container.
        if (CommonUtils.isTouchExplorationOn(context)) {
            setClickable(true);
            setContentDescription(context.getString(R.string.close));
            setOnClickListener(this);
        }
        setOnTouchListener(MotionTouchListener.INSTANCE);
        populateItems();
    }

    /**
     * The dimmed overlay takes every touch that reaches it, so nothing behind it is touched.
     */
    static boolean handleTouch(View view, MotionEvent event) {
        return true;
    }

    private void pressAt(float x, float y) {
        // Forgetting the previous item first makes a new press on that same item count as a fresh
        // selection.
        pressedView = null;
        findItemAt(x, y);
    }

    private void populateItems() {
        container.removeAllViews();
        for (String header : headers) {
            Drawable sectionDrawable = callbacks.iconFor(header);
            View view;
            if (sectionDrawable != null) {
                ImageView image = new ImageView(getContext());
                view = image;
                image.setBackgroundResource(R.drawable.bg_selector_rect);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Padding is 15% of the item on each side, e.g. itemSize 50 gives 50*3/10/2 = 7 px
                // after integer division.
                int padding = itemSize * 3 / 10 / 2;
                image.setPadding(padding, padding, padding, padding);
                image.setImageDrawable(sectionDrawable);
                image.setOnClickListener(this);
            } else {
                TextView text = new TextView(getContext());
                view = text;
                text.setBackgroundResource(R.drawable.bg_selector_rect);
                text.setTextColor(0xffffffff);
                text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                text.setGravity(Gravity.CENTER);
                // Text height is 70% of the item, e.g. 35 px for a 50 px item.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        itemSize * 7 / 10);
                text.setOnClickListener(this);
                text.setText(header);
            }
            // The tag carries the header string back to onItemSelected from findItemAt and
            // onClick.
            view.setTag(header);
            if (container.getOrientation() == LinearLayout.VERTICAL) {
                container.addView(view, LayoutParams.MATCH_PARENT, itemSize);
            } else {
                container.addView(view, itemSize, LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Hit-tests raw screen coordinates against each child's screen rectangle, first match in child
     * order wins; an item is pressed and reported only when it differs from pressedView.
     */
    public View findItemAt(float x, float y) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view != null) {
                CommonUtils.fillViewScreenRect(view, hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    if (pressedView != view) {
                        // Moving from one item to another unpresses the old one and calls
                        // focusPage on the object from getFirstVisiblePageIndex before the new
                        // selection is reported.
                        if (pressedView != null) {
                            pressedView.setPressed(false);
                            ((MainActivity) getContext()).getFirstVisiblePageIndex().focusPage();
                        }
                        view.setPressed(true);
                        callbacks.onItemSelected(view.getTag().toString());
                        pressedView = view;
                    }
                    return view;
                }
            }
        }
        // Outside every item nothing stays pressed and null is returned.
        if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView = null;
        }
        return null;
    }

    /**
     * A last hit test lets a release on a new item still select it; onFinished is called whether
     * or not an item was hit.
     */
    public void releaseAt(float x, float y) {
        View item = findItemAt(x, y);
        if (item != null) {
            item.setPressed(false);
            pressedView = null;
        }
        callbacks.onFinished();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Raw coordinates match the screen rectangles used by findItemAt; any action not listed is
        // ignored.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressAt(e.getRawX(), e.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                findItemAt(e.getRawX(), e.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                releaseAt(e.getRawX(), e.getRawY());
                break;
            // Cancel clears the press but, unlike ACTION_UP, does not call onFinished.
            case MotionEvent.ACTION_CANCEL:
                if (pressedView != null) {
                    pressedView.setPressed(false);
                    pressedView = null;
                }
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // A click on the overlay itself skips selection and only finishes.
        if (v.getParent() == container) {
            callbacks.onItemSelected(v.getTag().toString());
        }
        callbacks.onFinished();
    }
}
