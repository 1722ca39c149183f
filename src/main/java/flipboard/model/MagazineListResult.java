/*
 * Response holder that wraps a list of Magazine objects in its magazines field.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public class MagazineListResult extends BaseFavorites {
    public List<Magazine> magazines;
}
