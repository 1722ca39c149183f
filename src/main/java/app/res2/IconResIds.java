/*
 * Holds one integer resource id for an icon.
 */
package app.res2;

public final class IconResIds {
    public static final int iconId = 0x7f0d025b;
}
