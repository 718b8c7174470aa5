/*
 * Lets the user drag a drawer horizontally by scrolling this layout's content, then settles it
 * with open(true) or close(true) from SlidingLayout. Every event passes through
 * dispatchTouchEvent, which feeds a GestureDetector: onDown records the start, onScroll follows
 * the finger once it passes the touch slop, and either onFling or the release branch of
 * onTouchEvent picks the final state. The dragging and flung flags are shared by these paths so
 * that a gesture is settled by the fling or by the release, not both. When status equals 1, a down
 * press counts only if it falls in the left-edge strip added in initState, and initState must run
 * before touches arrive because it creates the detector.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Container layout for left-side drawer contents. Handles slide-in transitions.
 */
public class DrawerOnLeftLayout extends SlidingLayout {

    /**
     * View-relative X of the press; the release X minus this decides the state when no fling
     * settled the gesture.
     */
    private int downX;

    private boolean flung;

    /**
     * True once horizontal movement reaches touchSlop; while set, children lose events to
     * onInterceptTouchEvent and a release settles the drawer.
     */
    private boolean dragging;

    /**
     * Copy of the last requestDisallowInterceptTouchEvent value; while true the gesture detector
     * is not fed.
     */
    private boolean disallowIntercept;

    private GestureDetector gestureDetector;

    /**
     * Scroll X at the press; drag offsets are applied relative to it, not to the current scroll.
     */
    private int startScrollX;

    private int touchSlop;

    /**
     * Constructor inflating a view from resources.
     * @param context The Activity context the view is hosted in.
     * @param attrs The XML attribute set for the view.
     */
    public DrawerOnLeftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens or closes drawer depending on drag offset.
     * @param offset Drag offset to evaluate drawer state.
     */
    private void settleDrawer(int offset) {
        dragging = false;

        // A zero or rightward offset opens and a leftward one closes; taps pass 0 and so open.
        if(offset >= 0) {
            open(true);
        } else {
            close(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With status 1, a down press that isIntercepted rejects returns false, so this view
        // receives none of the rest of that gesture.
        if(status == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
            if(!isIntercepted((int) event.getRawX(), (int) event.getRawY())) {
                return false;
            }
        }
        // The detector sees each event before the children unless a child disallowed interception,
        // and either it or normal dispatch can claim the event.
        boolean result = ! disallowIntercept && gestureDetector.onTouchEvent(event);

        return super.dispatchTouchEvent(event) || result;
    }

    @Override
    protected void initState() {
        super.initState();

        addInterceptor(new SlidingLayoutInterceptor() {
            private final int edgeWidth = getContext().getResources().getDimensionPixelSize(StyleRes.popupStyleAlt);
            private int location[] = new int[2];

            @Override
            public boolean intercept(int x, int y) {
                getLocationOnScreen(location);

                // Accepts screen points in a strip edgeWidth wide along this view's left edge,
                // over its full height; the left and top borders are exclusive.
                return x > location[0] && x <= location[0] + edgeWidth && y > location[1] && y <= location[1] + getHeight();
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragging = flung = false;

                downX = (int) e.getX();
                startScrollX = getScrollX();

                // Re-read on each press.
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                settleDrawer(0);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int dragOffset = (int) (e2.getRawX() - e1.getRawX());

                if (!dragging && Math.abs(dragOffset) >= touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int scrollXOnClosed = getScrollXOnClosed();
                    // Clamped to 0..getScrollXOnClosed(); e.g. child width 300 and closedOffset 20
                    // give 280, so starting at 280 a 100 px rightward drag scrolls to 180.
                    int scrollX = Math.max(0, Math.min(scrollXOnClosed, startScrollX - dragOffset));

                    scrollTo(scrollX, 0);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (dragging) {
                    flung = true;

                    // Velocity is added to the current raw X as a projected end point; e.g. a 40
                    // px rightward drag flung leftward at 500 gives offset -460, which closes.
                    float d = velocityX * 1;    //offset from current position to move hypothetically
                    float fx = e2.getRawX() + d;
                    int offset = (int) (fx - e1.getRawX());

                    settleDrawer(offset);
                }

                return true;
            }

        });
    }

    @Override
    protected int getScrollXOnClosed() {
        // Closed means scrolled right by the first child's width less closedOffset.
        return getChildAt(0).getWidth() - closedOffset;
    }

    @Override
    protected int getScrollYOnClosed() {
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cancel is treated like release, and drags already settled by onFling are skipped.
            if (!flung && dragging) {
                int xdiff = (int) event.getX() - downX;

                settleDrawer(xdiff);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Stored so dispatchTouchEvent stops feeding the detector while a child handles the
        // gesture.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
