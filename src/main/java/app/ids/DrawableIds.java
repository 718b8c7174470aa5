package app.ids;

/**
 * Resource id constants.
 */
public final class DrawableIds {
    /**
     * Kept as a literal, so it must match the id the resource table assigns.
     */
    public static final int resourceId = 0x7f07006d;
}
