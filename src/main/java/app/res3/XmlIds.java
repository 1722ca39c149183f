/*
 * Two XML resource ids, one literal and one copied from R.xml.
 */
package app.res3;

public final class XmlIds {

    public static final int xml = 2131689472;

    public static final int shortcut_icon = R.xml.shortcut_icon;
}
