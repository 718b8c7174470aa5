/*
 * Hit-tests weakly held drop targets against a screen point, newest first. Entries whose target
 * was collected are skipped during search and purged on the next add or remove.
 */
package app.drag;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A simple class to find targets top-down.
 */
public class DropTargetTracker implements DragOverlay.TargetFinder {

    private LinkedList<WeakReference<DropTarget>> targets = new LinkedList<>();

    /**
     * One buffer is reused by every findTarget call for getLocationOnScreen.
     */
    private int[] location = new int[2];

    @Override
    public DropTarget findTarget(int x, int y) {
        for (WeakReference<DropTarget> weak : targets) {
            DropTarget target = weak.get();
            if (target == null) continue;
            if (target instanceof View) {
                View view = (View) target;
                // Hidden views are skipped without consulting stopsSearch.
                if (!view.isShown()) continue;
                view.getLocationOnScreen(location);
                // Edges are inclusive, so a view 100 wide at x 0 matches every x from 0 through
                // 100.
                if (x >= location[0] && y >= location[1] &&
                        x <= location[0] + view.getWidth() && y <= location[1] + view.getHeight()) {
                    return target;
                }
                // A visible view that misses but stops the search hides every older target.
                if (target.stopsSearch()) {
                    return null;
                }
            } else {
                // A target that is not a View matches any point.
                return target;
            }
        }
        return null;
    }

    /**
     * Adds a target.
     *
     * @param target the drop target.
     */
    public void addTarget(DropTarget target) {
        // Clean up null targets
        removeTarget(null);

        if (target != null) {
            // Inserted at the front, so the latest target is tested first; adding one twice gives
            // two entries.
            targets.add(0, new WeakReference<>(target));
        }
    }

    /**
     * Removes a target.
     *
     * @param target the drop target.
     */
    public void removeTarget(DropTarget target) {
        for (Iterator<WeakReference<DropTarget>> it = targets.iterator(); it.hasNext();) {
            WeakReference<DropTarget> weak = it.next();
            DropTarget t = weak.get();
            // Removes every entry for target plus any collected ones; passing null removes only
            // collected entries.
            if (t == null || t == target)
                it.remove();
        }
    }
}
