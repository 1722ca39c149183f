package flipboard.app.flipping;

/**
 * A page the renderer animates as half of a flip pair, open over its partner until released.
 */
public class DisplayItem extends Page {
    /** Whether the page stays open after its animation until it is released. */
    Boolean holdOpen = Boolean.FALSE;
    boolean released;
    final BaseFlipView flipHost;

    public DisplayItem(BaseFlipView flipHost, PageRenderer renderer) {
        super(flipHost, renderer);
        this.flipHost = flipHost;
    }
}
