/*
 * Subclasses share fields holding the bound item, its section and the child views, plus helpers to
 * colour, count and lay out those children. padding and spacing are read once from dimension
 * resources in the constructor. measureView sizes children with no limit, and layoutRow places
 * them in a centred row using spacing as the gap. updateTextColors rebinds the author text and the
 * like, comment and share buttons for the inverted or normal theme, and bindCommentary writes
 * counts into whichever buttons exist.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.android.util.AndroidExtensionsKt;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import app.res3.AttrRes;
import app.res3.ColorRes2;
import app.res3.DimenRes;

import java.util.List;

/**
 * Base layout for the attribution of a feed item: author avatar and name, service icon and social buttons.
 */
public abstract class AttributionBaseView extends ViewGroup implements AttributionView {

    protected FlipboardActivity activity;
    protected FeedItem item;
    protected FeedItem primaryItem;
    protected Section section;
    protected boolean inverted;
    protected boolean dirty;

    protected ImageView avatarView;
    protected FLTextView authorTextView;
    protected FLMediaView serviceIconView;

    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected List<View> buttons;

    protected final int padding;
    protected final int spacing;

    public AttributionBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(DimenRes.item_space);
        spacing = getResources().getDimensionPixelSize(DimenRes.item_spacing);
    }

    /** Measures a view at its own wanted size. */
    protected static void measureView(View view) {
        // An UNSPECIFIED spec with size 0 places no bound, so the view reports its natural width
        // and height.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
    }

    protected void updateTextColors() {
        Context context = getContext();
        // Inverted views use a fixed inverted text colour; otherwise the colour comes from the
        // theme's primary text attribute.
        int textColor = inverted ? AndroidExtensionsKt.getColorCompat(context, ColorRes2.textInverted)
                : AndroidExtensionsKt.getThemeDataValue(context, AttrRes.textPrimary);
        if (authorTextView != null) {
            authorTextView.setTextColor(textColor);
        }
        // Without a primary item there is no social service to bind, so only the author text is
        // recoloured.
        if (primaryItem == null) {
            return;
        }
        ConfigService service = FlipboardManager.requireInstance().getConfigService(primaryItem.socialServiceName());
        if (likeButton != null) {
            // Only the like button shows a selected state, taken from whether the primary item is
            // liked; comment and share are always bound unselected.
            likeButton.bindAction(service, AttributionButtonWithText.ActionType.like, inverted, primaryItem.isLiked());
        }
        if (commentButton != null) {
            commentButton.bindAction(service, AttributionButtonWithText.ActionType.comment, inverted, false);
        }
        if (shareButton != null) {
            shareButton.bindAction(service, AttributionButtonWithText.ActionType.share, inverted, false);
        }
    }

    /**
     * Expects a non-null commentary; each button that is null is skipped, so subclasses may leave
     * any of them out.
     */
    protected void bindCommentary(CommentaryResult.Item commentary) {
        if (likeButton != null) {
            likeButton.setNumber(commentary.likeCount);
        }
        if (commentButton != null) {
            commentButton.setNumber(commentary.commentCount);
        }
        if (shareButton != null) {
            shareButton.setNumber(commentary.shareCount);
        }
    }

    /** Lays the visible views out left to right from x, centred in one row at y; returns the row's height. */
    protected int layoutRow(int x, int y, List<View> views) {
        if (views == null) {
            return 0;
        }
        // The first pass finds the tallest visible child, so the row is that tall; GONE views take
        // neither height nor width, and a null list or all-GONE list gives 0.
        int rowHeight = 0;
        for (View view : views) {
            if (view.getVisibility() != GONE) {
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
            }
        }
        for (View view : views) {
            if (view.getVisibility() == GONE) {
                continue;
            }
            // Centres each view vertically, rounding down: in a 30 px row a 25 px view gets top y
            // + 2.
            int top = y + (rowHeight - view.getMeasuredHeight()) / 2;
            view.layout(x, top, x + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            // spacing is added after every visible view, but since x is local the trailing gap
            // after the last one has no effect.
            x += view.getMeasuredWidth() + spacing;
        }
        return rowHeight;
    }
}
