/*
 * Wraps a single pin string.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class PinWrapper extends BaseFavorites {
    public String pin;
}
