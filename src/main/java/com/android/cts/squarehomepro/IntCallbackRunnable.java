/*
 * Holds a CircleWidgetTile and a size fixed at construction, and applies that size through
 * setTileSize when run. The constructor takes the tile first.
 */
package com.android.cts.squarehomepro;

final public class IntCallbackRunnable implements Runnable {
    public final int size;
    public final CircleWidgetTile target;

    public IntCallbackRunnable(CircleWidgetTile circleWidgetTile, int size2) {
        this.target = circleWidgetTile;
        this.size = size2;
    }

    @Override
    public void run() {
        this.target.setTileSize(this.size);
    }
}
