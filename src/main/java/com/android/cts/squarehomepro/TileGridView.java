/*
 * Shows the items of a TileDataSource as a grid of TileThumbnail views inside one tile, with an
 * optional one-line label panel along the bottom. relayout makes the child count match the grid
 * size and layoutGrid places the children. refreshTiles binds items to thumbnails in data order,
 * then layoutTiles repositions them: when the span is 3, a badged thumbnail can grow into a 2x2
 * block, and covered or empty cells are hidden. While isLoaded() is false and items are pending,
 * refreshTask repeatedly swaps a random thumbnail's content on the shared handler. Attachment,
 * visibility and activity lifecycle callbacks start and stop that task.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Child order is thumbnails in row-major order, followed by the label panel when there is one; the
 * index arithmetic in getThumbnailAt, getThumbnailCount and relayout depends on that order.
 */
@SuppressLint("ViewConstructor")
public class TileGridView extends RelativeLayout implements PageViewNode {
  /**
   * Supplies the slot width and height for the grid, plus the style and effect flag used to tint
   * thumbnails and the label.
   */
  private final BaseTile grid;
  private final TileDataSource dataSource;
  /**
   * Null whenever the grid has no label; relayout creates it or removes it to match hasLabel().
   */
  private AlertBackgroundLayout labelPanel;
  /**
   * Set by refreshTiles when items remain beyond what was bound; scheduleRefresh posts refreshTask
   * only while this is true.
   */
  private boolean hasPending;
  /**
   * Tracked by the window attach and detach callbacks below, so that no refresh is posted for a
   * view that is off the window.
   */
  private boolean attached = false;
  /**
   * Registered with the activity in onAttachedToWindow and removed in onDetachedFromWindow, so
   * these callbacks follow the page being hidden or shown.
   */
  private MainActivity.PageLifecycle windowListener = new MainActivity.PageLifecycle() {

    @Override
    public void onHidden() {
      cancelRefresh();
      for (int i = 0, m = getThumbnailCount(); i < m; ++i) {
        TileThumbnail view = (TileThumbnail) getChildAt(i);
        view.pauseNotiAlert();
      }
    }

    @Override
    public void onShown() {
      // Uses 100 ms when any item carries a badge (isAnimating), otherwise a random 2 to 6 second
      // delay.
      scheduleRefresh(isAnimating() ? 100 : randomDelay());
      for (int i = 0, m = getThumbnailCount(); i < m; ++i) {
        TileThumbnail view = (TileThumbnail) getChildAt(i);
        // Only visible thumbnails resume their alert; covered and empty cells stay paused.
        if (view.getVisibility() == View.VISIBLE) view.resumeNotiAlert();
      }
    }
  };

  public TileGridView(Context context, BaseTile grid, TileDataSource dataSource) {
    super(context);
    this.grid = grid;
    this.dataSource = dataSource;
    // onHide runs onAttach, which runs update(true), so the children are built and bound before
    // the constructor returns.
    onHide();
  }

  /**
   * Builds the single-line, end-ellipsized label and wraps it in an AlertBackgroundLayout; the
   * TextView is read back later through getContentView.
   */
  private AlertBackgroundLayout createLabel() {
    Context context = getContext();
    TextView textView = new TextView(context);
    textView.setEllipsize(TextUtils.TruncateAt.END);
    int padding = context.getResources().getDimensionPixelSize(R.dimen.tile_padding);
    textView.setPadding(padding, 0, padding, 0);
    BaseTile.setTextGravity(textView, Gravity.CENTER_VERTICAL);
    BaseTile.setTextTypeface(textView);
    // Text size is a percentage setting applied with integer math, e.g. a 30 px base at 115 gives
    // 3450 / 100 = 34 px; at the default of 100 the TextView keeps its own size.
    int scale = AppSettings.getInt(context, "textSize", 100);
    if (scale != 100) {
      int baseSize = context.getResources().getDimensionPixelSize(R.dimen.text_normal);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * scale / 100);
    }
    textView.setLines(1);
    return new AlertBackgroundLayout(context, textView);
  }

  /**
   * Maps a grid cell to a child index, e.g. x 2, y 1 with 6 columns gives 8; an index past the
   * last child yields null, and one that lands on the label panel fails the cast and also yields
   * null.
   */
  private TileThumbnail getThumbnailAt(int x, int y, int columns) {
    int index = y * columns + x;
    try {
      return (TileThumbnail) getChildAt(index);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns cells per slot side: 3 when not dense and either a label is shown or there are more
   * than 4 items per slot (e.g. a 2x2-slot tile with 17 items), otherwise 2.
   */
  private int getSpan(int slotSize, int columnCount) {
    if (!dataSource.isDense()
        && (hasLabel()
            || (grid.getSlotWidth(slotSize, columnCount)
                    * grid.getSlotHeight(slotSize, columnCount)
                    * 4
                < dataSource.size()))) {
      return 3;
    }
    return 2;
  }

  /**
   * One cell is the tile size divided by the span, e.g. 300 / 3 = 100; it is kept as a float so
   * that later rounding spreads any remainder across cells.
   */
  private float getCellSize(int slotSize, int columnCount) {
    float span = getSpan(slotSize, columnCount);
    return BaseTile.getTileSize(getContext()) / span;
  }

  /**
   * A label is shown only when the source is not dense, the labelVisibility setting is not 2, and
   * the source has a label.
   */
  private boolean hasLabel() {
    return !dataSource.isDense()
        && AppSettings.getInt(getContext(), "labelVisibility", 0) != 2
        && dataSource.getLabel() != null;
  }

  /**
   * With a label, one full row of cells gives way to the label panel, which is itself one extra
   * child: a 2x1-slot tile at span 3 has 2*1*3*3 = 18 cells, minus 6 for the row, plus 1 for the
   * panel, for 13 children.
   */
  private void relayout(int slotSize, int columnCount) {
    int span = getSpan(slotSize, columnCount);
    int total;
    if (hasLabel()) {
      total =
          grid.getSlotWidth(slotSize, columnCount)
                  * grid.getSlotHeight(slotSize, columnCount)
                  * span
                  * span
              - grid.getSlotWidth(slotSize, columnCount) * span
              + 1;
      if (labelPanel == null) {
        labelPanel = createLabel();
        addView(labelPanel);
      }
    } else {
      total =
          grid.getSlotWidth(slotSize, columnCount)
              * grid.getSlotHeight(slotSize, columnCount)
              * span
              * span;
      if (labelPanel != null) {
        removeView(labelPanel);
        labelPanel = null;
      }
    }
    // New thumbnails go in at the label panel's index, so the panel stays the last child.
    while (getChildCount() < total) {
      TileThumbnail thumbnail =
          TileThumbnail.createThumbnail(getContext(), dataSource.getThumbnailLayout());
      if (hasLabel()) {
        addView(thumbnail, indexOfChild(labelPanel));
      } else {
        addView(thumbnail);
      }
    }
    while (getChildCount() > total) {
      // Removes the last thumbnail, stepping over the label panel when it is present.
      removeViewAt(getChildCount() - 1 - (hasLabel() ? 1 : 0));
    }
    layoutGrid(slotSize, columnCount);
    // onResume re-applies tint and label styling, which covers children created just above.
    onResume();
  }

  /**
   * Linear scan comparing each thumbnail's key to the item with equals, used to avoid showing the
   * same item twice.
   */
  private boolean hasKey(Object key) {
    for (int i = 0, m = getThumbnailCount(); i < m; ++i) {
      TileThumbnail view = (TileThumbnail) getChildAt(i);
      if (view != null && view.getKey().equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A cell counts as occupied when it lies outside the children (null), when it holds a key and is
   * already tagged as covered, or when its key has a badge; badged cells are never swallowed by a
   * neighbour's 2x2 block.
   */
  private boolean isOccupied(int x, int y, int columns) {
    TileThumbnail view = getThumbnailAt(x, y, columns);
    return view == null
        || ((view.getTag() != null && view.getKey() != null)
            || dataSource.getBadgeCount(view.getKey()) > 0);
  }

  /**
   * Candidates are visible thumbnails without a badge, so badged and hidden cells are never
   * replaced; every thumbnail's animation is cleared as a side effect.
   */
  private TileThumbnail pickRandomThumbnail() {
    List<TileThumbnail> list = new ArrayList<>();
    for (int i = 0, m = getThumbnailCount(); i < m; ++i) {
      TileThumbnail view = (TileThumbnail) getChildAt(i);
      if (view.getVisibility() == View.VISIBLE && dataSource.getBadgeCount(view.getKey()) == 0) {
        list.add(view);
      }
      view.clearAnimation();
    }
    if (list.size() == 0) {
      return null;
    }
    // A random index in 0..99998 reduced modulo the list size picks one entry.
    return list.get((int) (Math.random() * 99999) % list.size());
  }

  /**
   * The first badged item that is eligible, non-null and not already shown is returned at once,
   * ahead of any random choice.
   */
  private Object pickRandomItem() {
    List<Object> list = new ArrayList<>();
    for (int i = 0, m = dataSource.size(); i < m; ++i) {
      Object item = dataSource.getItem2(i);
      if (item == null) continue;
      if (!dataSource.isEligible(item)) continue;
      if (hasKey(item)) continue;
      if (dataSource.getBadgeCount(item) > 0) {
        return item;
      }
      list.add(item);
    }
    if (list.size() == 0) {
      return null;
    }
    return list.get((int) (Math.random() * 99999) % list.size());
  }

  /**
   * Returns a delay from 2000 ms up to, but not including, 6000 ms.
   */
  private long randomDelay() {
    return 2000 + (long) (Math.random() * 4000);
  }

  /**
   * Existing callbacks are always removed first, so at most one refreshTask is queued, and a
   * failed condition check leaves none queued.
   */
  private void scheduleRefresh(long delay) {
    AppSettings2 app = AppSettings2.getInstance(getContext());
    app.getHandler().removeCallbacks(refreshTask);
    if (!dataSource.isLoaded() && hasPending && attached) {
      app.getHandler().postDelayed(refreshTask, delay);
    }
  }

  /**
   * Each run swaps one item into one thumbnail and reposts itself. It stops when the activity is
   * not started or no candidate item exists, and waits without swapping while the grid is off
   * screen.
   */
  private Runnable refreshTask =
      new Runnable() {

        public void run() {
          Handler h = AppSettings2.getInstance(getContext()).getHandler();
          h.removeCallbacks(this);
          if (!((MainActivity) getContext()).isStarted()) {
            return;
          }
          if (!CommonUtils.isViewVisibleOnScreen(TileGridView.this)) {
            h.postDelayed(refreshTask, randomDelay());
            return;
          }
          final Object item = pickRandomItem();
          // With no candidate item nothing is reposted; the cycle restarts only through a later
          // scheduleRefresh.
          if (item == null) {
            return;
          }
          final TileThumbnail thumb = pickRandomThumbnail();
          if (thumb != null) {
            if (CommonUtils.isViewVisibleOnScreen(thumb)) {
              // Shrink the thumbnail, swap its content at the repeat, then grow it back
              Animation anim =
                  new ScaleAnimation(
                      1, 0, 1, 0, thumb.getWidth() / 2, thumb.getHeight() / 2);
              // The scale runs 150 ms toward zero and then, through one reverse repeat, back to
              // full size; the content swap at the repeat happens while the thumbnail is
              // collapsed.
              anim.setDuration(150);
              anim.setInterpolator(
                  AnimationUtils.loadInterpolator(
                      getContext(), android.R.anim.accelerate_interpolator));
              anim.setRepeatMode(Animation.REVERSE);
              anim.setRepeatCount(1);
              anim.setAnimationListener(
                  new Animation.AnimationListener() {

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                      thumb.setTint(grid.isEffectOnly(), grid.getStyle());
                      bindThumbnail(thumb, item);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                      // After the swap the tiles are laid out again, so badge spans and visibility
                      // match the new content.
                      layoutTiles(
                          BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {}
                  });
              thumb.startAnimation(anim);
            } else {
              // Off-screen thumbnails are swapped at once, since the animation could not be seen.
              thumb.setTint(grid.isEffectOnly(), grid.getStyle());
              bindThumbnail(thumb, item);
              TileGridView.this.layoutTiles(
                  BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));
            }
          }
          // Reposted even when no thumbnail qualified, so the rotation keeps trying.
          h.postDelayed(refreshTask, randomDelay());
        }
      };

  /**
   * Places children in row-major order at cumulative rounded edges so that widths add up exactly:
   * with cell 33.3, column 1 sits at 33 and is round(66.6) - 33 = 34 wide. The last column is
   * MATCH_PARENT, and so is the last row when there is no label.
   */
  private void layoutGrid(int slotSize, int columnCount) {
    float cellSize = getCellSize(slotSize, columnCount);
    int columns = grid.getSlotWidth(slotSize, columnCount) * getSpan(slotSize, columnCount);
    int rows =
        grid.getSlotHeight(slotSize, columnCount) * getSpan(slotSize, columnCount)
            - (hasLabel() ? 1 : 0);
    for (int i = 0, n = 0, m = getChildCount(); i < rows; ++i) {
      for (int j = 0; j < columns; ++j, ++n) {
        // n can run past the children when there are fewer than rows times columns; those cells
        // are skipped.
        View view = (n < m ? getChildAt(n) : null);
        if (view != null) {
          RelativeLayout.LayoutParams layoutParams =
              (RelativeLayout.LayoutParams) view.getLayoutParams();
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          layoutParams.leftMargin = Math.round(j * cellSize);
          layoutParams.topMargin = Math.round(i * cellSize);
          layoutParams.width =
              (j == columns - 1
                  ? ViewGroup.LayoutParams.MATCH_PARENT
                  : Math.round((j + 1) * cellSize) - layoutParams.leftMargin);
          layoutParams.height =
              (hasLabel() || i != rows - 1
                  ? Math.round((i + 1) * cellSize) - layoutParams.topMargin
                  : ViewGroup.LayoutParams.MATCH_PARENT);
          updateViewLayout(view, layoutParams);
        }
      }
    }
    // The label fills everything below the thumbnail rows, e.g. 5 rows of 100 px put its top at
    // 500.
    if (hasLabel()) {
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) labelPanel.getLayoutParams();
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.leftMargin = 0;
      layoutParams.topMargin = Math.round(rows * cellSize);
      updateViewLayout(labelPanel, layoutParams);
    }
  }

  /**
   * Works in three passes over the grid: first it clears the covered tags on keyed thumbnails,
   * then it positions each cell and grows badged ones, and finally it sets visibility from key and
   * tag.
   */
  private void layoutTiles(int slotSize, int columnCount) {
    float cellSize = getCellSize(slotSize, columnCount);
    int columns = grid.getSlotWidth(slotSize, columnCount) * getSpan(slotSize, columnCount);
    int rows =
        grid.getSlotHeight(slotSize, columnCount) * getSpan(slotSize, columnCount)
            - (hasLabel() ? 1 : 0);
    for (int i = 0; i < rows; ++i) {
      for (int j = 0; j < columns; ++j) {
        TileThumbnail v = getThumbnailAt(j, i, columns);
        // Resetting tags first lets isOccupied in the next pass see only what this layout tags.
        if (v != null && v.getKey() != null) {
          v.setTag(null);
        }
      }
    }
    for (int i = 0; i < rows; ++i) {
      for (int j = 0; j < columns; ++j) {
        TileThumbnail view = getThumbnailAt(j, i, columns);
        if (view != null) {
          RelativeLayout.LayoutParams layoutParams =
              (RelativeLayout.LayoutParams) view.getLayoutParams();
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          layoutParams.leftMargin = Math.round(j * cellSize);
          layoutParams.topMargin = Math.round(i * cellSize);
          layoutParams.width =
              (j == columns - 1
                  ? ViewGroup.LayoutParams.MATCH_PARENT
                  : Math.round((j + 1) * cellSize) - layoutParams.leftMargin);
          layoutParams.height =
              (hasLabel() || i != rows - 1
                  ? Math.round((i + 1) * cellSize) - layoutParams.topMargin
                  : ViewGroup.LayoutParams.MATCH_PARENT);
          // A badged thumbnail grows into a 2x2 block over free neighbours; covered cells get tagged
          if (getSpan(slotSize, columnCount) == 3) {
            if (view != null
                && view.getKey() != null
                && dataSource.getBadgeCount(view.getKey()) > 0) {
              // Directions are tried in a fixed order: down-right, down-left, up-right, up-left.
              // Because the scan is row-major, cells tagged for an earlier badged thumbnail count
              // as occupied for later ones.
              if (canSpanBottomRight(j, i, columns, rows)) {
                layoutParams.width = Math.round((j + 2) * cellSize) - layoutParams.leftMargin;
                layoutParams.height = Math.round((i + 2) * cellSize) - layoutParams.topMargin;
                getThumbnailAt(j + 1, i, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j, i + 1, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j + 1, i + 1, columns).setTag(Boolean.TRUE);
              } else if (canSpanBottomLeft(j, i, columns, rows)) {
                // Growing left moves the left edge back one cell, so the width becomes
                // round((j+1)c) - round((j-1)c), which is two cells.
                layoutParams.leftMargin = Math.round((j - 1) * cellSize);
                layoutParams.width = Math.round((j + 1) * cellSize) - layoutParams.leftMargin;
                layoutParams.height = Math.round((i + 2) * cellSize) - layoutParams.topMargin;
                getThumbnailAt(j - 1, i, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j, i + 1, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j - 1, i + 1, columns).setTag(Boolean.TRUE);
              } else if (canSpanUpRight(j, i, columns)) {
                // Growing upward moves the top edge up one cell and keeps the bottom edge at the
                // cell's own row.
                layoutParams.topMargin = Math.round((i - 1) * cellSize);
                layoutParams.width = Math.round((j + 2) * cellSize) - layoutParams.leftMargin;
                layoutParams.height = Math.round((i + 1) * cellSize) - layoutParams.topMargin;
                getThumbnailAt(j + 1, i, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j, i - 1, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j + 1, i - 1, columns).setTag(Boolean.TRUE);
              } else if (canSpanUpLeft(j, i, columns)) {
                layoutParams.topMargin = Math.round((i - 1) * cellSize);
                layoutParams.leftMargin = Math.round((j - 1) * cellSize);
                layoutParams.width = Math.round((j + 1) * cellSize) - layoutParams.leftMargin;
                layoutParams.height = Math.round((i + 1) * cellSize) - layoutParams.topMargin;
                getThumbnailAt(j - 1, i, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j, i - 1, columns).setTag(Boolean.TRUE);
                getThumbnailAt(j - 1, i - 1, columns).setTag(Boolean.TRUE);
              }
            }
          }
          updateViewLayout(view, layoutParams);
        }
      }
    }

    // A thumbnail is shown only if it holds a key and is not covered by a badged neighbour; empty
    // and covered cells become INVISIBLE, which keeps their layout slots.
    for (int i = 0; i < rows; ++i) {
      for (int j = 0; j < columns; ++j) {
        TileThumbnail v = getThumbnailAt(j, i, columns);
        if (v == null) {
          continue;
        }
        if (v.getKey() != null && v.getTag() == null) {
          v.setVisibility(VISIBLE);
        } else {
          v.setVisibility(INVISIBLE);
        }
      }
    }
  }

  /**
   * Every field is taken from the data source for the same item, so passing null binds a thumbnail
   * with whatever the source returns for null.
   */
  private void bindThumbnail(TileThumbnail thumbnail, Object item) {
    thumbnail.bindNotification(
        item,
        dataSource.getIcon(item),
        dataSource.getBadgeCount(item),
        dataSource.isSelected(item),
        dataSource.getPrimaryIcon(item),
        dataSource.getSecondaryIcon(item));
    thumbnail.setFullImage(dataSource.getFullImage(item));
    thumbnail.setItem(dataSource.getItemInfo(item));
  }

  /**
   * Binds non-null items in data order to thumbnails 0, 1, 2 and so on, and stops once every
   * thumbnail has one. Then it lays out the tiles and, while isLoaded() is false, decides whether
   * rotation continues.
   */
  private void refreshTiles(int slotSize, int columnCount) {
    int count = 0;
    int index = 0;
    for (int n = getThumbnailCount(), m = dataSource.size(); index < m; ++index) {
      Object item = dataSource.getItem2(index);
      if (item == null) {
        continue;
      }
      TileThumbnail view = (TileThumbnail) getChildAt(count++);
      view.setTint(grid.isEffectOnly(), grid.getStyle());
      bindThumbnail(view, item);
      view.clearAnimation();
      if (count >= n) {
        break;
      }
    }
    layoutTiles(slotSize, columnCount);
    // Reset before the check, so a loaded source never leaves a refresh pending.
    hasPending = false;
    if (!dataSource.isLoaded()) {
      // Items left over from where all thumbnails were filled are rotated in later
      for (int m = dataSource.size(); index < m; ++index) {
        if (dataSource.getItem2(index) != null) {
          hasPending = true;
        }
      }
      if (hasPending) {
        scheduleRefresh(isAnimating() ? 100 : randomDelay());
      } else {
        // With nothing pending, the thumbnails after the last bound one are bound to null and
        // rotation stops.
        for (int i = count, n = getThumbnailCount(); i < n; i++) {
          TileThumbnail view = (TileThumbnail) getChildAt(i);
          view.setTint(grid.isEffectOnly(), grid.getStyle());
          bindThumbnail(view, null);
          view.clearAnimation();
        }
        cancelRefresh();
      }
    }
  }

  /**
   * Assumes the label panel, when shown, is the last child.
   */
  private int getThumbnailCount() {
    return getChildCount() - (hasLabel() ? 1 : 0);
  }

  /**
   * x 0 has no column to the left and the last row has none below; otherwise all three cells of
   * the block must be free.
   */
  private boolean canSpanBottomLeft(int x, int y, int columns, int rows) {
    if (x == 0 || y >= rows - 1) {
      return false;
    }
    if (isOccupied(x - 1, y, columns)) {
      return false;
    }
    if (isOccupied(x, y + 1, columns)) {
      return false;
    }
    if (isOccupied(x - 1, y + 1, columns)) {
      return false;
    }
    return true;
  }

  /**
   * The first row and first column have no cells above or to the left.
   */
  private boolean canSpanUpLeft(int x, int y, int columns) {
    if (x == 0 || y == 0) {
      return false;
    }
    if (isOccupied(x - 1, y, columns)) {
      return false;
    }
    if (isOccupied(x, y - 1, columns)) {
      return false;
    }
    if (isOccupied(x - 1, y - 1, columns)) {
      return false;
    }
    return true;
  }

  /**
   * The last column and last row have no cells to the right or below.
   */
  private boolean canSpanBottomRight(int x, int y, int columns, int rows) {
    if (x >= columns - 1 || y >= rows - 1) {
      return false;
    }
    if (isOccupied(x + 1, y, columns)) {
      return false;
    }
    if (isOccupied(x, y + 1, columns)) {
      return false;
    }
    if (isOccupied(x + 1, y + 1, columns)) {
      return false;
    }
    return true;
  }

  /**
   * The last column has no cell to the right and the first row has none above.
   */
  private boolean canSpanUpRight(int x, int y, int columns) {
    if (x >= columns - 1 || y == 0) {
      return false;
    }
    if (isOccupied(x + 1, y, columns)) {
      return false;
    }
    if (isOccupied(x, y - 1, columns)) {
      return false;
    }
    if (isOccupied(x + 1, y - 1, columns)) {
      return false;
    }
    return true;
  }

  public void cancelRefresh() {
    AppSettings2.getInstance(getContext()).getHandler().removeCallbacks(refreshTask);
  }

  /**
   * Reads orientation and column count each time. An optional full relayout runs before binding,
   * and the label text is refreshed last.
   */
  public void update(boolean refreshLayout) {
    int slotSize = BaseTile.getOrientation(getContext());
    int columnCount = BaseTile.getColumnCount(getContext());
    if (refreshLayout) {
      relayout(slotSize, columnCount);
    }
    refreshTiles(slotSize, columnCount);
    if (labelPanel != null) {
      ((TextView) labelPanel.getContentView()).setText(dataSource.getLabel());
    }
  }

  @Override
  public void onAttach() {
    update(true);
  }

  @Override
  public View getChildView(int index) {
    return getChildAt(index);
  }

  /**
   * Rebinds each keyed thumbnail to its own key so it picks up current source data, then lays the
   * tiles out again.
   */
  @Override
  public void onDetach() {
    for (int i = 0, m = getThumbnailCount(); i < m; ++i) {
      TileThumbnail view = (TileThumbnail) getChildAt(i);
      if (view != null && view.getKey() != null) {
        bindThumbnail(view, view.getKey());
      }
    }
    layoutTiles(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));
  }

  @Override
  public void onShow() {
    cancelRefresh();
  }

  /**
   * Performs a full rebuild through onAttach, the same path the constructor relies on.
   */
  @Override
  public void onHide() {
    onAttach();
  }

  @Override
  public void onDestroy() {
    // Posts a refresh only if scheduleRefresh's loaded, pending and attached checks pass.
    scheduleRefresh(randomDelay());
  }

  @Override
  public void onResume() {
    // Clears the background of child 0 before the tint is re-applied to every thumbnail.
    CommonUtils.setViewBackground(getChildAt(0), null);
    for (int i = 0, m = getThumbnailCount(); i < m; i++) {
      TileThumbnail view = (TileThumbnail) getChildAt(i);
      view.setTint(grid.isEffectOnly(), grid.getStyle());
    }
    if (hasLabel()) {
      int style = grid.getStyle();
      // The label panel gets the grid style with a third argument of 0, and its text color and
      // shadow come from the same style.
      labelPanel.applyStyle(grid.isEffectOnly(), style, 0);
      int color = BaseTile.getTextColor(getContext(), style);
      TextView textView = (TextView) labelPanel.getContentView();
      textView.setTextColor(color);
      BaseTile.setTextShadow(textView);
    }
  }

  @Override
  public int getLeafViewCount() {
    return getChildCount();
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean hasFocusableContent() {
    return true;
  }

  @Override
  public boolean drawFrame(Canvas canvas, long time) {
    // Results are OR-ed, so a single visible child whose highlight is still fading keeps the
    // return value true; the label panel is included when visible.
    boolean pending = false;
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == VISIBLE) {
        pending |=
            ViewEffects.drawFadingHighlight(
                canvas,
                v.getLeft() + v.getPaddingLeft(),
                v.getTop() + v.getPaddingTop(),
                v.getRight() - v.getPaddingRight(),
                v.getBottom() - v.getPaddingBottom(),
                time);
      }
    }
    return pending;
  }

  @Override
  public void invalidate() {
    // Passes the invalidation on to every child, including the label panel.
    super.invalidate();
    for (int i = 0, n = getChildCount(); i < n; ++i) {
      View v = getChildAt(i);
      v.invalidate();
    }
  }

  @Override
  public void setEnabledState(boolean enabled) {
    for (int i = 0, m = getThumbnailCount(); i < m; i++) {
      TileThumbnail view = (TileThumbnail) getChildAt(i);
      view.setPressedScale(enabled);
    }
  }

  @Override
  public boolean isVisibleNode() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public boolean isAnimating() {
    // True when any non-null item has a badge; refresh scheduling then uses the 100 ms delay.
    for (int i = 0, m = dataSource.size(); i < m; i++) {
      Object item = dataSource.getItem2(i);
      if (item != null && dataSource.getBadgeCount(item) > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onAttachedToWindow() {
    // The flag is set before registering, because onShown below calls scheduleRefresh, which
    // checks it.
    attached = true;
    super.onAttachedToWindow();
    // The listener is added only when no ancestor is invisible; if the activity has already
    // started, onShown runs at once because no lifecycle event would trigger it.
    if (!CommonUtils.hasInvisibleAncestor(this)) {
      MainActivity context = (MainActivity) getContext();
      context.addLifecycle(windowListener);
      if (context.isStarted()) windowListener.onShown();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    attached = false;
    super.onDetachedFromWindow();
    ((MainActivity) getContext()).removeLifecycle(windowListener);
    // onHidden runs explicitly so the queued refresh is removed and alerts pause even without a
    // lifecycle event.
    windowListener.onHidden();
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == VISIBLE) {
      // Becoming visible restarts rotation with the same delay rule as onShown; any other
      // visibility cancels it.
      scheduleRefresh(isAnimating() ? 100 : randomDelay());
    } else {
      cancelRefresh();
    }
  }

  /**
   * Items returned by getItem2 are themselves passed as the key to every other getter; null
   * entries are skipped everywhere. isDense forces span 2 and no label, and isLoaded returning
   * true disables rotation.
   */
  interface TileDataSource {
    int size();

    Object getItem2(int index);

    boolean isEligible(Object key);

    boolean isSelected(Object key);

    int getBadgeCount(Object key);

    int getThumbnailLayout();

    Drawable getIcon(Object key);

    Icon getPrimaryIcon(Object key);

    Icon getSecondaryIcon(Object key);

    Drawable getFullImage(Object key);

    AppInfo getItemInfo(Object key);

    CharSequence getLabel();

    boolean isDense();

    boolean isLoaded();
  }
}
