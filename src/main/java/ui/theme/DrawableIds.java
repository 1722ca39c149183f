/*
 * A compile-time int constant, so the value is inlined wherever it is used.
 */
package ui.theme;

public final class DrawableIds {
    public static final int iconPlaceholder = 2131231304;
}
