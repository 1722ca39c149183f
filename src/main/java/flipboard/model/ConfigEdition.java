/*
 * Holds one edition's display name, locale, language and whether it is the current edition.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class ConfigEdition extends BaseFavorites {
    public String displayName;

    public String locale;
    public String language;
    public boolean currentEdition;
}
