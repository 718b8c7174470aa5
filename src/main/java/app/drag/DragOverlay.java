/*
 * Runs a touch-driven drag. startDrag shows the source's shadow drawable in a full-screen overlay
 * window that ignores touches, so the host must forward its own events to onTouchEvent. A down
 * event has to arrive before startDrag, because the shadow is placed from the recorded down point.
 * After the finger passes the slop, the origin target gets onDragStart, and each move asks the
 * TargetFinder for the target underneath, sending enter, exit and drag-over calls and swapping
 * shadows. On release the item is animated into an accepting target or sent back through endDrag,
 * and reset removes the window.
 */
package app.drag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

/**
 * A class that manages the drag overlay.
 */
public class DragOverlay {

    /**
     * A helper interface to find drop targets.
     */
    public interface TargetFinder {
        /**
         * Finds a drop target from a raw point.
         *
         * @param x the raw x coordinate.
         * @param y the raw y coordinate.
         *
         * @return the target.
         */
        DropTarget findTarget(int x, int y);
    }

    /**
     * Static and shared by every overlay; it gives the 200 ms zoom-in in startDrag and showShadow
     * its pop past the final size before settling.
     */
    private static final Interpolator overshootInterpolator = new OvershootInterpolator();

    /**
     * Used only for the zoom-out in animateDropToTarget.
     */
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Set once by init together with context and touchSlop; init must run before startDrag or any
     * touch event, since the context supplies the views and the window manager.
     */
    private TargetFinder targetFinder = null;
    private Context context = null;
    /**
     * dragSource, hoveredTarget and originTarget are set by startDrag and cleared by reset;
     * hoveredTarget starts equal to originTarget, so a release without any move is tested against
     * the origin.
     */
    private DragSource dragSource = null;
    private DropTarget hoveredTarget = null;
    private DropTarget originTarget = null;
    /**
     * The image and its container exist only while a drag runs; reset nulls both after removing
     * the window.
     */
    private ImageView imageView = null;
    private RelativeLayout container = null;
    /**
     * The overlay image's rect before the finger's travel is added; layout margins are always this
     * rect plus the distance moved since the down event.
     */
    private Rect dragBounds = null;

    /**
     * True whenever no drag runs; init and endDrag set it, startDrag clears it, and isActive is
     * its negation.
     */
    private boolean idle = false;
    /**
     * Latches true once the finger has travelled touchSlop from the down point; until then moves
     * do not reposition the image, and animateDropToTarget passes its negation as the click flag.
     */
    private boolean moved = false;

    private float touchSlop = 0;
    /**
     * Raw screen coordinates of the last down event, recorded for every down even when no drag
     * runs; rawX and rawY hold the latest move or up position.
     */
    private float downX = 0;
    private float downY = 0;
    private float rawX = 0;
    private float rawY = 0;

    /**
     * Removes the overlay window, drops the image's drawable and lets the source release its
     * shadow, then forgets all per-drag references. It leaves idle and moved to the callers.
     * Because container is nulled, a second call skips the window manager entirely.
     */
    private void reset() {
        if (container != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(container);
            container.removeAllViews();
        }

        if (imageView != null) imageView.setImageDrawable(null);
        if (dragSource != null) dragSource.reset();

        hoveredTarget = null;
        container = null;
        imageView = null;
        dragSource = null;
        originTarget = null;
    }

    /**
     * Creates a zoom-in animation from the given bounds to the target bounds.
     *
     * @param bounds the start bounds.
     * @param target the final bounds.
     *
     * @return the animation.
     */
    public static AnimationSet createZoomInAnimation(Rect bounds, Rect target) {
        // The true argument makes both children share the set's interpolator. Example: with bounds
        // 50 wide at left 10 and a target 100 wide at left 40, the set starts at scale 0.5 shifted
        // by -30 and ends at scale 1 with no shift. A view laid out at target therefore first
        // appears over bounds. Scaling pivots at the view's top-left corner.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(
                (float) bounds.width() / target.width(), 1,
                (float) bounds.height() / target.height(), 1));
        set.addAnimation(new TranslateAnimation(bounds.left - target.left, 0,
                bounds.top - target.top, 0));
        return set;
    }

    /**
     * Creates a zoom-out animation from the given bounds to the target bounds.
     *
     * @param bounds the start bounds.
     * @param target the final bounds.
     *
     * @return the animation.
     */
    public static AnimationSet createZoomOutAnimation(Rect bounds, Rect target) {
        // This is the inverse mapping of createZoomInAnimation: the view stays laid out at bounds
        // and ends drawn over target. With bounds 100 wide at left 40 and a target 50 wide at left
        // 10, it scales to 0.5 and moves by -30.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1, (float) target.width() / bounds.width(),
                1, (float) target.height() / bounds.height()));
        set.addAnimation(new TranslateAnimation(0, target.left - bounds.left, 0,
                target.top - bounds.top));
        return set;
    }

    /**
     * Reached only from onUpEvent after hoveredTarget accepted, so hoveredTarget, originTarget,
     * dragSource and imageView are all set.
     */
    private void animateDropToTarget() {
        // A one-element array lets getDropRect hand back a rect besides its boolean; rect[0] stays
        // null when the target gives none.
        final Rect[] rect = new Rect[1];
        // The boolean picks whether the origin animates the item into the hovered target or puts
        // it back, and !moved tells the target the gesture was a tap.
        if (hoveredTarget.getDropRect(dragSource, originTarget, (int) rawX, (int) rawY, !moved,
                rect)) {
            originTarget.animateIntoTarget(hoveredTarget, dragSource);
        } else {
            originTarget.resetPosition(dragSource);
        }

        // With a rect, the image zooms from its current screen position into it over 200 ms before
        // the window goes away; without one, the window is removed at once.
        if (rect[0] != null) {
            int[] loc = new int[2];
            imageView.getLocationOnScreen(loc);

            Animation anim = createZoomOutAnimation(new Rect(loc[0], loc[1],
                    loc[0] + imageView.getWidth(), loc[1] + imageView.getHeight()), rect[0]);
            anim.setDuration(200);
            anim.setInterpolator(decelerateInterpolator);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // reset is queued on the container's handler instead of running inside the
                    // animation callback itself.
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            imageView.startAnimation(anim);
        } else {
            reset();
        }

        // The overlay counts as idle as soon as the drop begins, before the zoom-out ends; moved
        // keeps its value until the next startDrag or endDrag clears it.
        idle = true;
        onStateChanged();
    }

    /**
     * A cancelled gesture ends the drag the same way as a release over no accepting target.
     */
    private void cancelIfActive() {
        if (isActive()) {
            endDrag();
        }
    }

    /**
     * startDrag later reads this point to place and center the shadow, which is why a down event
     * must come first.
     */
    private void onDownEvent(MotionEvent event) {
        downX = event.getRawX();
        downY = event.getRawY();
    }

    private void onMoveEvent(MotionEvent event) {
        if (isActive()) {
            rawX = event.getRawX();
            rawY = event.getRawY();
            // Example with touchSlop 8: a down at (300, 500) and a move to (305, 509) passes on y,
            // since 9 >= 8. The origin then gets onDragStart exactly once.
            if (!moved && (Math.abs(rawX - downX) >= touchSlop ||
                    Math.abs(rawY - downY) >= touchSlop)) {
                originTarget.onDragStart(dragSource);
                moved = true;
                onStateChanged();
            }
            if (moved) {
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // Example: dragBounds.left 100, downX 300 and rawX 340 give leftMargin 140, so the
                // image keeps its offset from the finger.
                lp.leftMargin = dragBounds.left + (int) (rawX - downX);
                lp.topMargin = dragBounds.top + (int) (rawY - downY);
                container.updateViewLayout(imageView, lp);
                updateHover((int) rawX, (int) rawY);
            }
        }
    }

    private void onUpEvent(MotionEvent event) {
        if (isActive()) {
            rawX = event.getRawX();
            rawY = event.getRawY();
            // A null or refusing target falls to endDrag, which exits the hovered target and
            // returns the item to its origin.
            if (hoveredTarget != null && hoveredTarget.accepts(dragSource,
                    (int) rawX, (int) rawY)) {
                animateDropToTarget();
            } else {
                endDrag();
            }
        }
    }

    /**
     * Expands the given rect.
     *
     * @param rect the rect.
     */
    private static void expandRect(Rect rect) {
        // Each side grows by the truncated product of the factor and the size, so the center stays
        // put. Example: width 100 gives w = (int) 4.9999952 = 4, and the rect becomes 108 wide.
        int w = (int) (0.049999952f * rect.width());
        int h = (int) (0.049999952f * rect.height());
        rect.left -= w;
        rect.top -= h;
        rect.right += w;
        rect.bottom += h;
    }

    /**
     * Reads a public static int field of View by name through reflection, so this compiles and
     * runs whether or not the platform defines it. Any lookup failure, or a field that is not an
     * int, yields 0, which startDrag treats as no flag.
     */
    private static int getTransparentFlag() {
        try {
            Field field = View.class.getField("SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND");
            if (field.getType() == int.class) {
                return field.getInt(null);
            }
        } catch (Exception e) {
            // Flag not available on this platform
        }
        return 0;
    }

    /**
     * Swaps in a new shadow during a drag. The old on-screen rect is captured before the drawable
     * changes, then the new drawable's measured size and the source's offsets rebuild dragBounds.
     * Finally the image zooms and fades in from the old rect to the new one.
     */
    private void showShadow(Drawable shadow, int offX, int offY) {
        int[] loc = new int[2];
        imageView.getLocationOnScreen(loc);
        final Rect rect = new Rect(loc[0], loc[1], loc[0] + imageView.getWidth(),
                loc[1] + imageView.getHeight());

        imageView.setImageDrawable(shadow);
        imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Anchored at the down point rather than the current finger; the finger's travel is added
        // back in the margins below.
        dragBounds.left = (int) downX + offX;
        dragBounds.top = (int) downY + offY;
        dragBounds.right = dragBounds.left + imageView.getMeasuredWidth();
        dragBounds.bottom = dragBounds.top + imageView.getMeasuredHeight();

        DragOverlay.expandRect(dragBounds);

        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.width = dragBounds.width();
        lp.height = dragBounds.height();
        // This is the same placement rule as onMoveEvent, so the new shadow appears where the
        // finger is now.
        lp.leftMargin = dragBounds.left + (int) (rawX - downX);
        lp.topMargin = dragBounds.top + (int) (rawY - downY);
        lp.rightMargin = -dragBounds.width();
        lp.bottomMargin = -(dragBounds.height());

        container.updateViewLayout(imageView, lp);

        AnimationSet set = createZoomInAnimation(rect, dragBounds);
        set.addAnimation(new AlphaAnimation(0, 1));

        set.setDuration(200);
        set.setInterpolator(overshootInterpolator);

        imageView.startAnimation(set);
    }

    /**
     * Called on each move once the slop is passed; rawX and rawY here are the integer screen
     * point.
     */
    private void updateHover(int rawX, int rawY) {
        if (isActive()) {
            DropTarget aTarget = targetFinder.findTarget(rawX, rawY);
            boolean accepts = false;
            // accepts is assigned only when a target was found, so having no target and having a
            // refusing target both leave it false and apply the color filter.
            if (aTarget != null && (accepts = aTarget.accepts(dragSource, rawX, rawY))) {
                imageView.clearColorFilter();
            } else {
                imageView.setColorFilter(0x7aff0000);
            }

            // Targets are compared by identity. The old target gets onExit before the new one gets
            // onEnter, and staying over the same target sends neither.
            if (aTarget != hoveredTarget) {
                if (hoveredTarget != null) {
                    hoveredTarget.onExit(dragSource);
                }
                hoveredTarget = aTarget;
                if (hoveredTarget != null) {
                    hoveredTarget.onEnter(dragSource, accepts);
                }
            }

            if (hoveredTarget != null) {
                Drawable shadow = dragSource.getShadow(hoveredTarget, rawX, rawY);

                // This is an identity comparison: showShadow and its animation run only when the
                // source returns a different drawable object for this target and point.
                if (imageView.getDrawable() != shadow) {
                    showShadow(shadow, dragSource.getOffsetX(hoveredTarget, rawX, rawY),
                            dragSource.getOffsetY(hoveredTarget, rawX, rawY));
                }

                // Sent on every move while any target is hovered, whether it accepts or not.
                hoveredTarget.onDragOver(dragSource, rawX, rawY, accepts);
            }
        }
    }

    /**
     * Ends the drag and snaps back.
     */
    public void endDrag() {
        // Captured before idle is forced true, so onStateChanged fires only when a drag was
        // actually running; the call at the start of startDrag on an idle overlay adds no
        // notification.
        boolean wasActive = !idle;

        // The exit and the origin's resetPosition must run before reset clears the references they
        // use.
        if (hoveredTarget != null) {
            hoveredTarget.onExit(dragSource);
            hoveredTarget = null;
        }

        if (originTarget != null) {
            originTarget.resetPosition(dragSource);
        }

        reset();

        idle = true;
        moved = false;

        if (wasActive) {
            onStateChanged();
        }
    }

    /**
     * Gets the target where the drag was started from.
     *
     * @return the target.
     */
    public DropTarget getOriginTarget() {
        return originTarget;
    }

    /**
     * Returns the drag source.
     *
     * @return the item.
     */
    public DragSource getDragSource() {
        return dragSource;
    }

    /**
     * Checks if the overlay is active (in drag).
     *
     * @return {@code true} if it is active.
     */
    public boolean isActive() {
        return !idle;
    }

    /**
     * Called when the drag state changes.
     */
    protected void onStateChanged() {
    }

    // Event callbacks

    public void onTouchEvent(MotionEvent event) {
        // getAction keeps the pointer-index bits of multi-touch actions, so secondary-pointer
        // events match no case and are ignored.
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onDownEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            onMoveEvent(event);
            break;
        case MotionEvent.ACTION_UP:
            onUpEvent(event);
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelIfActive();
            break;
        default:
            break;
        }
    }

    /**
     * Initializes the drag overlay.
     *
     * @param ctx the context.
     * @param finder the target finder.
     * @param slop the distance the touch must move before the drag starts.
     */
    public void init(Context ctx, TargetFinder finder, float slop) {
        // Marks the overlay idle; before this call idle is false, and isActive would report a
        // drag.
        context = ctx;
        targetFinder = finder;
        touchSlop = slop;
        idle = true;
    }

    /**
     * Begins a drag from originTarget, using sourceBounds as the start rect of the zoom-in.
     * xCentered and yCentered replace that axis of the bounds with the shadow's measured size,
     * centered on the down point.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"InlinedApi", "NewApi", "RtlHardcoded", "ClickableViewAccessibility"})
    public void startDrag(DropTarget originTarget, DragSource dragSource,
            Rect sourceBounds, boolean xCentered, boolean yCentered) {
        // Finishes any drag still running, so its window is removed and its targets are notified
        // before the fields are reused.
        endDrag();
        idle = false;

        container = new RelativeLayout(context.getApplicationContext());

        // A touch down anywhere on the overlay resets it.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    reset();
                }
                return false;
            }
        });

        this.originTarget = originTarget;
        // The origin counts as hovered from the start, so a release before any move is checked
        // against it.
        hoveredTarget = originTarget;

        imageView = new ImageView(context.getApplicationContext());
        this.dragSource = dragSource;
        dragBounds = new Rect();

        imageView.setImageDrawable(dragSource.getShadow(originTarget, (int) downX, (int) downY));
        // Measuring with UNSPECIFIED gives the drawable's own size, which the centering below
        // uses.
        imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        dragBounds.set(sourceBounds);
        if (xCentered) {
            // Example: downX 300 and measured width 81 give left 260 and right 340, because the
            // shift halves 81 down to 40.
            dragBounds.left = (int) downX - (imageView.getMeasuredWidth() >> 1);
            dragBounds.right = (int) downX + (imageView.getMeasuredWidth() >> 1);
        }
        if (yCentered) {
            dragBounds.top = (int) downY - (imageView.getMeasuredHeight() >> 1);
            dragBounds.bottom = (int) downY + (imageView.getMeasuredHeight() >> 1);
        }

        // Find the top level window offset and subtract the offset of the drag bounds, to
        // account for the fact that these views will be positioned in the top-level window.
        if (context instanceof Activity) {
            try {
                Activity a = (Activity) context;
                View rootView = a.getWindow().getDecorView().getRootView();
                int[] position = new int[2];
                rootView.getLocationOnScreen(position);
                dragBounds.offset(-position[0], -position[1]);
            } catch (Exception e) {
                // Keep the bounds unadjusted
            }
        }

        // The image is laid out slightly larger than the drag bounds, and the zoom-in maps
        // sourceBounds onto this expanded rect.
        expandRect(dragBounds);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dragBounds.width(), dragBounds.height());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = dragBounds.left;
        lp.topMargin = dragBounds.top;
        lp.rightMargin = -dragBounds.width();
        lp.bottomMargin = -dragBounds.height();
        container.addView(imageView, lp);

        Animation anim = createZoomInAnimation(sourceBounds, dragBounds);
        anim.setDuration(200);
        anim.setInterpolator(overshootInterpolator);
        imageView.startAnimation(anim);

        WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();

        lp2.x = 0;
        lp2.y = 0;
        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp2.gravity = Gravity.TOP | Gravity.LEFT;

        // FLAG_NOT_TOUCHABLE lets touches reach the windows below, so the overlay relies on the
        // host forwarding events to onTouchEvent.
        lp2.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp3 = window.getAttributes();

            // Each masked OR copies a flag only when the activity's own window already has it, so
            // the overlay follows the activity's fullscreen and system-bar layout.
            lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    lp2.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                lp2.flags |= lp3.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lp2.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On these releases, the flag is copied from the activity's systemUiVisibility
                // only when reflection found it.
                int flag = getTransparentFlag();
                if (flag != 0) lp2.systemUiVisibility |= flag & lp3.systemUiVisibility;
            }
        } else {
            // With no activity, the overlay is added as a system window whose type is chosen by
            // API level.
            lp2.type = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ?
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                    ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        }

        lp2.format = PixelFormat.TRANSLUCENT;

        WindowManager wm;

        if (context instanceof Activity) {
            // An activity's own window manager is used when there is one; other contexts fall back
            // to the system service.
            wm = ((Activity) context).getWindowManager();
        } else {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        wm.addView(container, lp2);

        // Cleared here so the slop check in onMoveEvent starts fresh for this drag.
        moved = false;
        onStateChanged();
    }
}
