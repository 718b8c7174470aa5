/*
 * Extends AnimateGridView so that, once scrolling stops, the grid settles on a whole row. When the
 * scroll state goes idle, the listener records the first visible position and sets snapPending.
 * computeScroll then posts snapRunnable, which scrolls to that row or the next one. A touch down
 * or a new drag cancels a snap that is pending. The draw code can fade the top edge, fade in the
 * last row while scrolling, and shrink a row that crosses the bottom edge. This class keeps its
 * own scroll listener; other listeners are registered with setOnScrollListenerEx and receive every
 * call passed on.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;

public class SnapGridView extends AnimateGridView {
  private Paint fadePaint;
  private PorterDuffXfermode clearXfermode;
  private boolean fadingTopEdgeEnabled;
  private boolean customAnimationDisabled;
  private boolean useLayer;
  private AbsListView.OnScrollListener externalScrollListener;
  private boolean snapScrollDisabled;
  /**
   * Holds the last state reported to the internal scroll listener. Touch handling and drawing read
   * it to tell idle from scrolling.
   */
  private int scrollState2 = OnScrollListener.SCROLL_STATE_IDLE;
  private int snapPosition;
  private boolean snapPending;
  private boolean scrollListenerLocked;

  public SnapGridView(Context context) {
    super(context);

    // DST_OUT erases the destination wherever the gradient is opaque, which is how draw fades the
    // top edge.
    clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    useLayer = false;

    // Runs before scrollListenerLocked is set, so this first registration reaches the superclass.
    setupScrollListener();
  }

  /**
   * Creates the paint on first use. Its shader runs from opaque black at y 0 to transparent at 5
   * dp, and CLAMP keeps everything below that transparent.
   */
  private Paint getPaint() {
    if (fadePaint == null) {
      fadePaint = new Paint();
      fadePaint.setAntiAlias(true);

      LinearGradient shader = new LinearGradient(0, 0, 0, toPixels(getContext(), 5), 0xff000000,
          0x00000000, Shader.TileMode.CLAMP);
      fadePaint.setShader(shader);
    }

    return fadePaint;
  }

  private static int toPixels(Context cxt, int dp) {
    // 160 is the baseline density, so 5 dp is 15 px at densityDpi 480.
    return dp * cxt.getResources().getDisplayMetrics().densityDpi / 160;
  }

  public void setUseLayer(boolean useLayer) {
    this.useLayer = useLayer;
  }

  private int touchSlop2;
  private float touchDownX2;

  @Override
  public void computeScroll() {
    // After the superclass advances any scroll, a pending snap is posted rather than run here, so
    // it runs after the current frame and is posted only once.
    super.computeScroll();

    if (snapPending) {
      // snap to the nearest row later, from the message queue
      post(snapRunnable);
      snapPending = false;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    switch (action) {
      case MotionEvent.ACTION_MOVE:
        // Fires once per gesture, while the grid is idle, when the finger has moved sideways more
        // than five times the touch slop from the down point. With a slop of 24 px that is 120 px.
        if (!touchCancelled && scrollState2 == OnScrollListener.SCROLL_STATE_IDLE &&
            Math.abs(ev.getRawX() - touchDownX2) > touchSlop2 * 5) {
          // cancel the grid's own touch handling once a horizontal drag is detected
          ev.setAction(MotionEvent.ACTION_CANCEL);
          // The grid's own onTouchEvent sees a CANCEL and stops handling the gesture. The action
          // is then set back to MOVE, so super.dispatchTouchEvent still passes the real MOVE on.
          onTouchEvent(ev);
          ev.setAction(MotionEvent.ACTION_MOVE);
          touchCancelled = true;
        }
        break;

      case MotionEvent.ACTION_DOWN:
        // A new touch drops any snap that is already posted, so the snap never fights the finger.
        removeCallbacks(snapRunnable);
        touchCancelled = false;
        touchDownX2 = ev.getRawX();
        break;
    }

    return super.dispatchTouchEvent(ev);
  }

  private boolean touchCancelled;
  private boolean overScrolled;

  @Override
  public void draw(Canvas canvas) {
    if (customAnimationDisabled) {
      int layer = 0;
      // With custom animation off, only the optional offscreen layer is kept.
      if (useLayer) {
        layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
      }
      super.draw(canvas);
      if (useLayer) {
        canvas.restoreToCount(layer);
      }
    } else {
      int layer = 0;
      // The layer is needed so the DST_OUT rectangle erases only the grid's own pixels, not what
      // lies behind it.
      if (fadingTopEdgeEnabled) {
        layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
      }

      super.draw(canvas);

      View lastView = getChildAt(getChildCount() - 1);
      float edgeLength = toPixels(getContext(), 5);
      int cleanHeight = getHeight() - getPaddingTop() - getPaddingBottom();
      Paint paint = getPaint();
      // The top fade is skipped when isAtTop() returns true.
      if (fadingTopEdgeEnabled && !isAtTop()) {
        // draw top edge fade out effect
        paint.setAlpha(0xff);
        paint.setXfermode(clearXfermode);
        canvas.drawRect(0, 0, getWidth(), edgeLength, paint);
      }

      if (fadingTopEdgeEnabled) {
        canvas.restoreToCount(layer);
      }

      if (scrollState2 != OnScrollListener.SCROLL_STATE_IDLE && lastView != null &&
          lastView.getBottom() > cleanHeight) {
        // draw fade in effect during scrolling
        canvas.save();
        canvas.translate(0, lastView.getTop());
        paint.setXfermode(null);
        // Alpha grows with how far the last child reaches past the content height, reaching full
        // at one twentieth of its height, and is then scaled down to at most 0xa0. Example: height
        // 200 and overflow 4 give 4 * 255 / 10 = 102, then 102 * 160 / 255 = 64.
        int alpha = Math.min(0xff, Math.max(0, lastView.getBottom() - cleanHeight) * 0xff /
            (lastView.getHeight() / 20));
        alpha = alpha * 0xa0 / 0xff;
        paint.setAlpha(alpha);
        canvas.drawRect(0, 0, getWidth(), edgeLength, paint);
        canvas.restore();
      }
    }
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    int layer = 0;

    // Only a child that crosses the bottom padding line gets the shrink treatment.
    if (child.getBottom() > getHeight() - getPaddingBottom() &&
        child.getTop() < getHeight() - getPaddingBottom()) {
      // Despite its name this value comes from the width, and half of it is the horizontal pivot
      // for the scale.
      int clientHeight = getWidth() - getPaddingLeft() - getPaddingRight();
      int cleanHeight = getHeight() - getPaddingTop() - getPaddingBottom();

      canvas.save();
      // A layer is used when useLayer is set or on API 18; otherwise a clip to the content height
      // hides the part of the child beyond it.
      if (useLayer || Build.VERSION.SDK_INT == 18) {
        // draw into a separate layer when enabled or on API 18
        layer = canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), cleanHeight,
            null, Canvas.ALL_SAVE_FLAG);
      } else {
        canvas.clipRect(getPaddingLeft(), child.getTop(), getWidth() - getPaddingRight(),
            cleanHeight);
      }

      if (!customAnimationDisabled) {
        // Moves the child up so its bottom meets the content height, then shrinks it by its
        // visible share, but never below 0.95. Example: top 900, height 200 and content height
        // 1000 give a shift of -100 and a share of 0.5, so the scale becomes 0.95.
        canvas.translate(0, cleanHeight - child.getBottom());
        float scale = (float) (cleanHeight - child.getTop()) / child.getHeight();
        scale = Math.max(0.95f, scale);
        canvas.scale(scale, scale, clientHeight / 2, (child.getTop() + cleanHeight) / 2);
      }

      boolean result = super.drawChild(canvas, child, drawingTime);

      if (useLayer || Build.VERSION.SDK_INT == 18) {
        canvas.restoreToCount(layer);
      }

      canvas.restore();
      return result;
    } else if ((useLayer || Build.VERSION.SDK_INT == 18) && child.getTop() < 0) {
      layer = canvas.saveLayer(child.getLeft(), 0, child.getRight(), child.getBottom(), null,
          Canvas.ALL_SAVE_FLAG);
      boolean result = super.drawChild(canvas, child, drawingTime);
      canvas.restoreToCount(layer);
      return result;
    }

    return super.drawChild(canvas, child, drawingTime);
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    // overScrolled is cleared again by onScroll; while it is set, snapRunnable does nothing.
    if (scrollY >= 0 || clampedY) {
      overScrolled = true;
    }
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
  }

  private Runnable snapRunnable = new Runnable() {
    private int clampPosition(int pos) {
      // Limits the position to the first index of the last row. Example: 11 items in 3 columns
      // give 10 - 10 % 3 = 9. With 0 items, Java's -1 % n is -1, so the limit is 0.
      return Math.max(0, Math.min(pos, (getCount() - 1) - (getCount() - 1) % getNumColumns()));
    }

    @Override
    public void run() {
      View v = getChildAt(0);

      // Snaps only when the first row is partly scrolled off the top. If more than half of that
      // row is still showing it goes back to that row; otherwise it moves on to the next row. The
      // scroll takes 100 ms.
      if (!overScrolled && v != null && v.getTop() < 0) {
        int top = (v.getTop() + v.getBottom()) / 2;
        int targetPos;
        if (top >= 0) {
          targetPos = clampPosition(snapPosition);
        } else {
          targetPos = clampPosition(snapPosition + getNumColumns());
        }

        smoothScrollToPositionFromTop(targetPos, 0, 100);
      }
    }
  };

  public void setupScrollListener() {
    fadingTopEdgeEnabled = false;

    touchSlop2 = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case SCROLL_STATE_IDLE:
            // The redraw happens after scrollState2 is updated below, so the fade-in drawn during
            // scrolling goes away.
            invalidate();
            if ((getLastVisiblePosition() < getAdapter().getCount() ||
                getChildAt(getChildCount() - 1).getBottom() > getHeight() - getPaddingTop() -
                    getPaddingBottom()) && !snapScrollDisabled) {
              // A snap is armed only while snapScrollDisabled is false and the last child or
              // position check passes. It takes effect through the next computeScroll call.
              snapPosition = view.getFirstVisiblePosition();
              snapPending = true;
            }
            break;

          case SCROLL_STATE_TOUCH_SCROLL:
            // A new drag discards a snap that is armed but not yet posted.
            snapPending = false;
            break;

          case SCROLL_STATE_FLING:
            break;
        }

        scrollState2 = scrollState;

        if (externalScrollListener != null) {
          externalScrollListener.onScrollStateChanged(view, scrollState);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        overScrolled = false;

        if (externalScrollListener != null) {
          externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
      }
    });

    // From here on, setOnScrollListener refuses new listeners, so this internal listener cannot be
    // replaced.
    scrollListenerLocked = true;
  }


  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (Build.VERSION.SDK_INT >= 23 && !snapScrollDisabled) {
      if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId()) {
        int targetRow = arguments.getInt(
            AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT,
            -1);
        if (targetRow >= 0) {
          // Rows are turned into item positions: row 4 in 3 columns selects item 12. The action is
          // reported as handled even when no row argument is given.
          setSelection(targetRow * getNumColumns());
        }
        return true;
      }
    }

    return super.performAccessibilityAction(action, arguments);
  }

  public void setCustomAnimationDisabled(boolean customAnimationDisabled) {
    this.customAnimationDisabled = customAnimationDisabled;
  }

  public void setFadingTopEdgeEnabled(boolean fadingTopEdgeEnabled) {
    this.fadingTopEdgeEnabled = fadingTopEdgeEnabled;
  }

  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    // Once locked, the listener is logged and ignored. Callers should use setOnScrollListenerEx,
    // whose listener receives every call passed on from the internal listener.
    if (scrollListenerLocked) {
      Log.e("SnapGridView", "setOnScrollListener() is disabled! Use setOnScrollListenerEx() instead.");
      return;
    }
    super.setOnScrollListener(l);
  }

  public void setOnScrollListenerEx(AbsListView.OnScrollListener l) {
    externalScrollListener = l;
  }

  public void setSnapScrollDisabled(boolean snapScrollDisabled) {
    this.snapScrollDisabled = snapScrollDisabled;
  }
}
