/*
 * Four compile-time int constants, inlined into callers, so changing one requires recompiling
 * every user.
 */
package ui.theme;

public final class ResourceIds {
    public static final int dimenSmall = 2131165302;
    public static final int dimenMedium = 2131165305;
    public static final int dimenLarge = 2131165501;
    public static final int dimenXLarge = 2131165576;
}
