/*
 * Integer resource ids for the primary and secondary text.
 */
package app.res2;

public final class TextResIds {
    public static final int primaryTextId = 0x7f0a0855;

    public static final int secondaryTextId = 0x7f0a0856;
}
