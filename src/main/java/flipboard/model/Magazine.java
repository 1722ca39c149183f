/*
 * Data holder for a magazine. It can be filled from parsed fields, copied from a FeedSectionLink,
 * or built as a placeholder by the four-argument constructor, which sets isDummyMagazine.
 * isMagazineVisible is true only when the visibility is publicMagazine.
 */
package flipboard.model;

import flipboard.service.MagazineVisibility;

import java.util.Map;

import flipboard.model.BaseFavorites;

public class Magazine extends BaseFavorites {
    public static final int MAX_TITLE_CHARS = 140;

    public String feedType;
    public String remoteid;
    public Image image;
    public String imageURL;
    public String title;
    public String description;
    public String service;
    public Author author;
    public Map link;
    public String magazineTarget;
    public String magazineCategory;
    public MagazineVisibility magazineVisibility;

    public int defaultMagazineDrawableId;

    // True for magazines built by the placeholder constructor.
    public boolean isDummyMagazine;


    public boolean magazineIsDefault;

    public boolean magazineContributorsCanInviteOthers;

    public Magazine() {
    }

    public boolean isMagazineVisible() {
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    /**
     * Sets only title, visibility, drawable id and link; remoteid, feedType and the other fields
     * stay null.
     */
    public Magazine(String title, MagazineVisibility magazineVisibility, int defaultMagazineDrawableId, Map link) {
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }


    /**
     * Copies only title, description, remoteid and image; feedType, imageURL and service stay
     * null, and isDummyMagazine stays false.
     */
    public Magazine(FeedSectionLink sectionLink) {
        this.title = sectionLink.title;
        this.description = sectionLink.description;
        this.remoteid = sectionLink.remoteid;
        this.image = sectionLink.image;
    }

}
