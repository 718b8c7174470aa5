/*
 * Holds three consecutive integer resource id constants.
 */
package app.ids;

/**
 * Resource id constants.
 */
public final class LayoutIds {
    public static final int firstId = 0x7f0b005d;
    public static final int secondId = 0x7f0b005e;
    public static final int thirdId = 0x7f0b005f;
}
