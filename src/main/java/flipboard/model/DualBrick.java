/*
 * Represents a brick that carries a second ConfigBrick in childBrick and always reports itself as
 * a dual brick.
 */
package flipboard.model;

public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;

    /**
     * Copies twelve display fields from brick into this object. childBrick is left unchanged, and
     * a null brick throws NullPointerException on the first field read.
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
        this.showAddButton = brick.showAddButton;
        this.showTitle = brick.showTitle;
        this.showAuthor = brick.showAuthor;
        this.videoIcon = brick.videoIcon;
    }

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
