package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * Bookend after the last page; flipping the last page over it shows a label whose arrow turns past half way.
 */
public class EndPage extends TextOverlayPage {
    private final String pullText;
    private final String releaseText;

    public EndPage(BaseFlipView controller, PageRenderer renderer, String pullText, String releaseText, int padding, Typeface typeface) {
        super(controller, renderer, padding, typeface);
        this.pullText = pullText;
        this.releaseText = releaseText;
        setText(pullText);
    }

    /** Shows or hides the label. */
    public void setFacing(boolean facing) {
        setVisible(facing);
    }

    @Override
    protected void onAngleChanged(float angle) {
        boolean pastHalf = angle < Math.PI / 2;
        float target = pastHalf ? 180f : 0f;
        if (targetAngle2 != target) {
            targetAngle2 = target;
            lastFrameTime = System.currentTimeMillis();
            setText(pastHalf ? releaseText : pullText);
        }
    }
}
