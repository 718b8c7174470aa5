/*
 * Holds four consecutive integer resource id constants, each one greater than the last.
 */
package app.ids;

/**
 * Resource id constants.
 */
public final class StringIds {
    public static final int firstId = 0x7f0e015d;
    public static final int secondId = 0x7f0e015e;
    public static final int thirdId = 0x7f0e015f;
    public static final int fourthId = 0x7f0e0160;
}
