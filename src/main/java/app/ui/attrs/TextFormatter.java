/*
 * Converts an Item into a String through one format method.
 */
package app.ui.attrs;

import model.Item;

public interface TextFormatter {

    String format(Item object);
}
