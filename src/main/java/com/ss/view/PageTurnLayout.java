package com.ss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Six pages on the faces of a cube, one face in front. A swipe, or turn(), turns the cube so that
 * the left, right, top or bottom face comes to the front.
 * <p>
 * Pages are stored by slot (getPageRaw, setPage, removePage: 0 to 5) and seen by position
 * (getPageAt): 0 front, 1 right, 2 back, 3 left, 4 top, 5 bottom. Unturned, slot and position
 * agree. A face that isEmptyPage() reports empty is not turned to by a swipe.
 */
public class PageTurnLayout extends FrameLayout {
    private static final int FRONT = 0, RIGHT = 1, BACK = 2, LEFT = 3, TOP = 4, BOTTOM = 5;
    private static final long TURN_DURATION = 300;

    private final View[] pages = new View[6];
    /** The slot shown at each position. */
    private final int[] slots = {0, 1, 2, 3, 4, 5};

    private boolean topLocked;
    private Runnable onTurnedCallback;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    /** 0 while no swipe is turning the cube, 1 for a horizontal swipe, 2 for a vertical one. */
    private int dragAxis;
    /** Gravity of the face that is coming to the front, 0 when none. */
    private int turnGravity;
    private float turnFraction;
    private ValueAnimator animator;

    public PageTurnLayout(Context context) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public View getPageRaw(int slot) {
        return pages[slot];
    }

    public View getPageAt(int position) {
        return pages[slots[position]];
    }

    public int getFrontIndex() {
        return slots[FRONT];
    }

    public int indexOfPage(View page) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts page in the slot, in place of the page there. A page that stood in another slot leaves
     * it empty.
     */
    public void setPage(int slot, View page) {
        View old = pages[slot];
        if (old == page) {
            return;
        }
        if (old != null) {
            removeView(old);
        }
        pages[slot] = page;
        if (page != null) {
            for (int i = 0; i < pages.length; i++) {
                if (i != slot && pages[i] == page) {
                    pages[i] = null;
                }
            }
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        updateFaces();
    }

    public View removePage(int slot) {
        View page = pages[slot];
        pages[slot] = null;
        if (page != null) {
            removeView(page);
        }
        updateFaces();
        return page;
    }

    public View getLeftVisible() {
        return visibleAt(LEFT);
    }

    public View getRightVisible() {
        return visibleAt(RIGHT);
    }

    public View getTopVisible() {
        return visibleAt(TOP);
    }

    public View getBottomVisible() {
        return visibleAt(BOTTOM);
    }

    private View visibleAt(int position) {
        View page = getPageAt(position);
        return isEmptyPage(page) ? null : page;
    }

    /** Whether a horizontal swipe has a face to turn to. */
    public boolean canScrollLeft() {
        return getLeftVisible() != null || getRightVisible() != null;
    }

    /** Whether a vertical swipe has a face to turn to. Never while the top is locked. */
    public boolean canScrollUp() {
        return !topLocked && (getTopVisible() != null || getBottomVisible() != null);
    }

    protected boolean isEmptyPage(View view) {
        return view == null;
    }

    /**
     * While locked, vertical swipes go to the pages (for instance to a list scrolling inside one)
     * instead of turning the cube.
     */
    public void setTopLocked(boolean locked) {
        topLocked = locked;
    }

    /** Runs whenever another face has come to the front. */
    public void setOnTurnedCallback(Runnable callback) {
        onTurnedCallback = callback;
    }

    public boolean isTurning() {
        return dragAxis != 0 || (animator != null && animator.isRunning());
    }

    /**
     * Brings the face on the side given by gravity (Gravity.LEFT, RIGHT, TOP or BOTTOM) to the
     * front. A turn still running is finished first.
     */
    public void turn(int gravity, boolean animate) {
        if (positionOf(gravity) < 0) {
            return;
        }
        if (animator != null) {
            animator.end();
        }
        dragAxis = 0;
        if (!animate || getWidth() == 0 || getHeight() == 0) {
            finishTurn(gravity);
        } else {
            setTurn(gravity, 0);
            animateTurn(1);
        }
    }

    /** Stops any turn and shows slot 0 in front again, unturned. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        dragAxis = 0;
        turnGravity = 0;
        turnFraction = 0;
        boolean turned = false;
        for (int i = 0; i < slots.length; i++) {
            turned |= slots[i] != i;
            slots[i] = i;
        }
        updateFaces();
        if (turned && onTurnedCallback != null) {
            onTurnedCallback.run();
        }
    }

    private static int positionOf(int gravity) {
        switch (gravity) {
            case Gravity.LEFT:
                return LEFT;
            case Gravity.RIGHT:
                return RIGHT;
            case Gravity.TOP:
                return TOP;
            case Gravity.BOTTOM:
                return BOTTOM;
            default:
                return -1;
        }
    }

    /** The four positions that move when the face at the given side comes to the front. */
    private static int[] ringOf(int gravity) {
        switch (gravity) {
            case Gravity.LEFT:
                return new int[]{FRONT, LEFT, BACK, RIGHT};
            case Gravity.RIGHT:
                return new int[]{FRONT, RIGHT, BACK, LEFT};
            case Gravity.TOP:
                return new int[]{FRONT, TOP, BACK, BOTTOM};
            default:
                return new int[]{FRONT, BOTTOM, BACK, TOP};
        }
    }

    private void finishTurn(int gravity) {
        int[] ring = ringOf(gravity);
        int first = slots[ring[0]];
        for (int i = 0; i < 3; i++) {
            slots[ring[i]] = slots[ring[i + 1]];
        }
        slots[ring[3]] = first;
        turnGravity = 0;
        turnFraction = 0;
        updateFaces();
        if (onTurnedCallback != null) {
            onTurnedCallback.run();
        }
    }

    /** Shows the front page alone, untransformed. */
    private void updateFaces() {
        View front = getPageAt(FRONT);
        for (View page : pages) {
            if (page != null) {
                resetTransform(page);
                page.setVisibility(page == front ? VISIBLE : INVISIBLE);
            }
        }
    }

    private static void resetTransform(View page) {
        page.setRotationX(0);
        page.setRotationY(0);
        page.setTranslationX(0);
        page.setTranslationY(0);
    }

    /**
     * Places the front page and the incoming one as two faces of the cube, turned by fraction (0
     * unturned, 1 turned by a quarter).
     */
    private void setTurn(int gravity, float fraction) {
        if (gravity != turnGravity) {
            if (turnGravity != 0) {
                View previous = getPageAt(positionOf(turnGravity));
                if (previous != null && previous != getPageAt(FRONT)) {
                    resetTransform(previous);
                    previous.setVisibility(INVISIBLE);
                }
            }
            turnGravity = gravity;
        }
        turnFraction = fraction;
        boolean horizontal = gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
        // Right and bottom faces come in from the right or below, moving the front away the other
        // way.
        boolean fromEnd = gravity == Gravity.RIGHT || gravity == Gravity.BOTTOM;
        float front = fromEnd ? -fraction : fraction;
        float incoming = fromEnd ? 1 - fraction : fraction - 1;
        placeFace(getPageAt(FRONT), front, horizontal);
        placeFace(getPageAt(positionOf(gravity)), incoming, horizontal);
    }

    /**
     * offset is the face's distance from the front in page sizes, negative to the left or top.
     * The face turns around its edge that is shared with the neighbour nearer to the front.
     */
    private void placeFace(View page, float offset, boolean horizontal) {
        if (page == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        page.setCameraDistance(getResources().getDisplayMetrics().density * 8000);
        if (horizontal) {
            page.setPivotX(offset < 0 ? w : 0);
            page.setPivotY(h / 2f);
            page.setRotationY(90 * offset);
            page.setTranslationX(offset * w);
        } else {
            page.setPivotX(w / 2f);
            page.setPivotY(offset < 0 ? h : 0);
            page.setRotationX(-90 * offset);
            page.setTranslationY(offset * h);
        }
        page.setVisibility(VISIBLE);
    }

    /** Animates the current turn to target: 1 completes it, 0 turns back. */
    private void animateTurn(final float target) {
        final int gravity = turnGravity;
        animator = ValueAnimator.ofFloat(turnFraction, target);
        animator.setDuration(Math.max(100, (long) (TURN_DURATION * Math.abs(target - turnFraction))));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTurn(gravity, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (canceled) {
                    return;
                }
                if (target >= 1) {
                    finishTurn(gravity);
                } else {
                    turnGravity = 0;
                    turnFraction = 0;
                    updateFaces();
                }
            }
        });
        animator.start();
    }

    /**
     * Starts a swipe once the finger has moved past the touch slop along an axis the cube can
     * turn on.
     */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canScrollLeft()) {
            dragAxis = 1;
            downX = ev.getX();
        } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && canScrollUp()) {
            dragAxis = 2;
            downY = ev.getY();
        } else {
            return false;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.end();
                }
                downX = ev.getX();
                downY = ev.getY();
                dragAxis = 0;
                if (velocityTracker != null) {
                    velocityTracker.clear();
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (dragAxis == 0) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragAxis = 0;
                break;
        }
        return dragAxis != 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no page took the touch: it is kept only if a swipe can turn.
                downX = ev.getX();
                downY = ev.getY();
                dragAxis = 0;
                return canScrollLeft() || canScrollUp();
            case MotionEvent.ACTION_MOVE:
                if (dragAxis == 0 && !startDrag(ev)) {
                    return true;
                }
                if (dragAxis == 1) {
                    float dx = ev.getX() - downX;
                    int gravity = dx < 0 ? Gravity.RIGHT : Gravity.LEFT;
                    float fraction = visibleAt(positionOf(gravity)) == null ? 0 : Math.min(1, Math.abs(dx) / getWidth());
                    setTurn(gravity, fraction);
                } else {
                    float dy = ev.getY() - downY;
                    int gravity = dy < 0 ? Gravity.BOTTOM : Gravity.TOP;
                    float fraction = visibleAt(positionOf(gravity)) == null ? 0 : Math.min(1, Math.abs(dy) / getHeight());
                    setTurn(gravity, fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragAxis != 0 && turnGravity != 0) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = dragAxis == 1 ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    // A fling toward the incoming face completes the turn, as does a turn past
                    // half way that is not flung back.
                    boolean toEnd = turnGravity == Gravity.RIGHT || turnGravity == Gravity.BOTTOM;
                    float along = toEnd ? -velocity : velocity;
                    boolean complete = ev.getActionMasked() == MotionEvent.ACTION_UP && turnFraction > 0
                            && (along > minFlingVelocity || (turnFraction > 0.5f && along > -minFlingVelocity));
                    dragAxis = 0;
                    animateTurn(complete ? 1 : 0);
                } else {
                    dragAxis = 0;
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
        }
        return true;
    }
}
