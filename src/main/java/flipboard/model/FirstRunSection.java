/*
 * Plain data holder for a section's id, title, feed type, image references and a preselected flag.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class FirstRunSection extends BaseFavorites {

    public String remoteid;

    public String title;

    public String feedType;

    public String imageURL;

    public String selectedImageName;

    public String maskImageName;

    public boolean preselected;
}
