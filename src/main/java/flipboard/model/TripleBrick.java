/*
 * A ConfigBrick that holds two more bricks for its second and third columns and reports itself as
 * a triple brick.
 */
package flipboard.model;

public class TripleBrick extends ConfigBrick {

    /**
     * Copies the display fields of the given brick into this one; secondColumn and thirdColumn
     * stay unchanged.
     */
    public void setBrick(ConfigBrick brick) {
        this.imageURL = brick.imageURL;
        this.largeURL = brick.largeURL;
        this.mediumURL = brick.mediumURL;
        this.smallURL = brick.smallURL;
        this.width = brick.width;
        this.height = brick.height;
        this.perRow = brick.perRow;
        this.section = brick.section;
        this.showAuthor = brick.showAuthor;
        this.showTitle = brick.showTitle;
        this.showAddButton = brick.showAddButton;
        this.videoIcon = brick.videoIcon;
    }

    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
