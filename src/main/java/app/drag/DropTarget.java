package app.drag;

import android.graphics.Rect;

/**
 * Implemented by an object that wants to accept the drag.
 */
public interface DropTarget {
    /**
     * Called when the item starts being dragged.
     *
     * @param source the source.
     */
    void onDragStart(DragSource source);

    /**
     * Called when the drag event enters this view. The icon may not actually be hovering over the
     * view yet.
     *
     * @param source the source
     */
    void onEnter(DragSource source, boolean accepts);

    /**
     * Called when the item is inside of this view.
     *
     * @param source the source.
     */
    void onDragOver(DragSource source, int rawX, int rawY, boolean accepts);

    /**
     * Called when the item exits the view.
     *
     * @param source the source.
     */
    void onExit(DragSource source);

    /**
     * Called to check if the drop target can accept the item.
     *
     * @param source the source.
     */
    boolean accepts(DragSource source, int rawX, int rawY);

    /**
     * Animates the source into this drop target.
     *
     * @param target the target.
     * @param source the source.
     */
    void animateIntoTarget(DropTarget target, DragSource source);

    /**
     * Returns the drop rect.
     *
     * @param source the source.
     * @param originTarget the origin target where the source is last positioned.
     * @param rawX the raw x coordinate.
     * @param rawY the raw y coordinate.
     * @param isClick is this a click rather than a drag?
     * @param drop the drop rect.
     */
    boolean getDropRect(DragSource source, DropTarget originTarget,
            int rawX, int rawY, boolean isClick, Rect[] drop);

    /**
     * Returns {@code true} if this target stops the view search.
     */
    boolean stopsSearch();

    /**
     * Resets the position of the view. This is called when the drag is ended but it is not dropped
     * here.
     *
     * @param source the source.
     */
    void resetPosition(DragSource source);
}
