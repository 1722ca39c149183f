package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * Bookend before the first page; flipping it open shows a label whose arrow turns once the flip would refresh.
 */
public class StartPage extends TextOverlayPage {
    private final String pullText;
    private final String releaseText;

    public StartPage(BaseFlipView controller, PageRenderer renderer, String pullText, String releaseText, int padding, Typeface typeface) {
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
    public void setAngle(float angle) {
        super.setAngle(angle);
        boolean pastHalf = this.angle > Math.PI / 2;
        float target = pastHalf ? 180f : 0f;
        if (targetAngle2 != target) {
            targetAngle2 = target;
            lastFrameTime = System.currentTimeMillis();
            setText(pastHalf ? releaseText : pullText);
        }
    }
}
