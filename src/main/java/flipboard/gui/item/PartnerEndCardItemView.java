/*
 * Renders one row of a partner end card: a title, a kicker, an author or host name, a comment
 * count, an optional image and a menu button, all taken from a FeedItem. bind fills and colors
 * these views according to imageMode, which setImageMode can change later and then rebind. While
 * the row is attached to a window, it observes its item's primary post, so the comment count and
 * separator refresh when commentary changes. onMeasure sizes the children first, and onLayout then
 * stacks the kicker and title upward from a bottom line. A tap on the row opens the item, and the
 * menu button runs the card actions.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.android.util.ColorUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginLayout;
import flipboard.gui.section.SectionItemOpener;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Section;

import res.R;

import app.ads2.ImageManager;
import app.ads2.ShareUtils;
import app.ads2.SocialHelper;

public class PartnerEndCardItemView extends MarginLayout implements FeedItem.CommentaryChangedObserver {

    FLStaticTextView authorView;
    FLStaticTextView commentCountView;
    FLMediaView mediaView;
    View backgroundView;
    private FeedItem item;
    View kickerView;
    FLStaticTextView separatorView;
    private FLStaticTextView titleView;
    private FLChameleonImageView menuButton;
    private FLChameleonImageView commentIcon;
    // 1: image fills the whole row with light text over it; 0: list row with a side thumbnail
    private int imageMode;
    private Section section;
    private String navFrom;

    public PartnerEndCardItemView(Context context) {
        super(context);
        // Rows start as list rows; the parent card switches the top row to mode 1 through
        // setImageMode.
        imageMode = 0;
        initViews(context);
    }

    private void initViews(final Context context) {
        // Inflating into this layout attaches the children here, so every findViewById lookup
        // below depends on this call coming first.
        LayoutInflater.from(context).inflate(R.layout.partner_end_card_item_view, this);
        mediaView = findViewById(R.id.item_view_image);
        titleView = findViewById(R.id.item_view_title);
        authorView = findViewById(R.id.item_view_author);
        kickerView = findViewById(R.id.item_view_kicker);
        commentIcon = findViewById(R.id.item_view_comment_icon);
        commentCountView = findViewById(R.id.item_view_comment_count);
        separatorView = findViewById(R.id.item_view_separator);
        menuButton = findViewById(R.id.item_view_reseed_button);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the row to live in a FlipboardActivity; any other context
                // throws ClassCastException on click.
                FlipboardActivity activity = (FlipboardActivity) getContext();
                // The item is read when the click happens, so it is whatever bind stored last, and
                // bind must have run before the button is used.
                SocialHelper.handleCardAction(activity, PartnerEndCardItemView.this, null, item, "partner_end_card", item.getPublisher());
            }
        });
        backgroundView = findViewById(R.id.item_view_background);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the item cannot be converted, toValidItem returns null and the tap does
                // nothing.
                ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(item, false);
                if (validItem != null) {
                    FlipboardActivity activity = (FlipboardActivity)context;
                    SectionItemOpener.openItem(validItem, section, 0, null, activity, false, PartnerEndCardItemView.this, navFrom, false);
                }
            }
        });
    }

    /**
     * The count comes from the post's commentary; 0 or less hides both icon and number, while 3
     * shows the icon and "3".
     */
    private void updateCommentCount(FeedItem primaryPost) {
        int commentCount = primaryPost.getCommentary().commentCount;
        if (commentCount > 0) {
            commentIcon.setVisibility(VISIBLE);
            commentCountView.setVisibility(VISIBLE);
            commentCountView.setText(String.valueOf(commentCount));
        } else {
            commentIcon.setVisibility(GONE);
            commentCountView.setVisibility(GONE);
        }
    }

    /**
     * The separator sits between the comment count and the author, so it shows only when both are
     * visible; callers run this after both visibilities are final.
     */
    private void updateSeparator() {
        boolean showSeparator = commentIcon.getVisibility() != GONE && authorView.getVisibility() != GONE;
        separatorView.setVisibility(showSeparator ? VISIBLE : GONE);
    }

    public void bind(Section section, FeedItem item) {
        setTag(item);
        this.section = section;
        this.item = item;
        // The count is read from the primary item, the same object onAttachedToWindow registers as
        // observer on, so later updates match this first value.
        updateCommentCount(item.getPrimaryItem());

        // Mode 1 puts white text and a larger title size over the full-row image; mode 0 uses dark
        // and gray text on a plain row.
        if (imageMode == 1) {
            titleView.setTextColorResource(R.color.white);
            titleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.partner_end_card_overview_title_text_size));

            authorView.setTextColorResource(R.color.white);
            separatorView.setTextColorResource(R.color.white);
            commentIcon.setColorFilter(ColorUtils.colorFilterForResource(getContext(), R.color.white));
            commentCountView.setTextColorResource(R.color.white);
        } else {
            titleView.setTextColorResource(R.color.black_75);
            authorView.setTextColorResource(R.color.gray_medium);
            separatorView.setTextColorResource(R.color.gray_medium);
            commentIcon.setColorFilter(ColorUtils.colorFilterForResource(getContext(), R.color.gray_medium));
            commentCountView.setTextColorResource(R.color.gray_medium);
        }
        titleView.setText(item.getStrippedTitle());

        // A name is chosen in order: the author link's title unless it is null or contains a
        // certain host string, then the item's host name; if both are null or empty, the author
        // view is hidden, e.g. no link and no host leaves it GONE.
        String authorName = null;
        FeedSectionLink link = item.getAuthorSectionLink();
        if (link != null) {
            String title = link.title;
            if (title != null && !title.contains("cdn.flipboard.com")) {
                authorName = title;
            }
        }
        if (authorName == null || authorName.isEmpty()) {
            authorName = SectionCoverUtil.getHostName(item);
        }
        if (authorName != null && !authorName.isEmpty()) {
            authorView.setVisibility(VISIBLE);
            authorView.setText(authorName);
        } else {
            authorView.setVisibility(GONE);
        }

        updateSeparator();

        // Rows are rebound whenever items or modes change, so the old image is cleared before a
        // new one may load.
        mediaView.clearImage();
        Image image = item.getAvailableImage();
        // The button's state follows whether an image exists; the image branch below sets it to
        // true again.
        ShareUtils.setLikedState(menuButton, image != null, false);
        if (image != null) {
            mediaView.setVisibility(VISIBLE);
            // A "nocrop" hint switches to FIT_CENTER so the whole image shows; otherwise the scale
            // type is left as it was.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The original size is set before loading, so the view knows the image's proportions
            // ahead of the pixels.
            mediaView.setOriginalSize(image.getOriginal_width(), image.getOriginal_height());
            ImageManager.with(getContext()).placeholder(R.color.image_placeholder).load(image).into(mediaView);
            ShareUtils.setLikedState(menuButton, true, false);
        } else {
            mediaView.setVisibility(GONE);
            // In mode 1 the text is white, so a row without an image gets a dark gray background
            // behind that text.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_dark));
            }
        }
    }

    public int getImageMode() {
        return imageMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before bind the item is null and there is nothing to observe.
        if (item != null) {
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem primaryPost) {
        updateCommentCount(primaryPost);
        updateSeparator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This unregisters the observer added on attach, so a detached row stops receiving
        // commentary updates.
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These are the content bounds inside the padding; the children are placed within
        // start..end and y..maxY.
        int start = getPaddingLeft();
        int width = right - left;
        int end = width - getPaddingRight();
        int y = getPaddingTop();
        int h = bottom - top;
        int maxY = h - getPaddingBottom();

        int x = end;
        // The menu button is pinned to the bottom-end corner in both modes.
        MarginLayout.layoutBottom(menuButton, maxY, start, x, Gravity.END);
        if (imageMode == 1) {
            // In mode 1 the image was measured to the full row, so it is laid from 0,0 and ignores
            // the padding.
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
        } else {
            // The thumbnail goes top-end, and maxY rises by half the free height to center the
            // text; e.g. h=300 with a kicker and title of 100 and no bottom padding gives
            // maxY=300-100=200, so the text spans 100..200.
            MarginLayout.layoutTop(mediaView, y, start, x, Gravity.END);
            maxY -= (h - (getMeasuredHeightWithMargins(titleView) + getMeasuredHeightWithMargins(kickerView))) / 2;
        }
        // The kicker is laid at the bottom, and its returned height is subtracted so the title
        // sits directly above it.
        maxY -= MarginLayout.layoutBottom(kickerView, maxY, start, end, Gravity.START);
        MarginLayout.layoutBottom(titleView, maxY, start, end, Gravity.START);

        backgroundView.layout(0, 0, backgroundView.getMeasuredWidth(), backgroundView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row always takes the exact size it is offered, whatever its content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        backgroundView.measure(wSpec, hSpec);
        measureChildView(menuButton, widthMeasureSpec, heightMeasureSpec);
        int textOffset;
        if (imageMode == 1) {
            // The image fills the row, so the text reserves only the menu button's width;
            // textOffset is the width used by the text measurements below.
            mediaView.measure(wSpec, hSpec);
            textOffset = getMeasuredWidthWithMargins(menuButton);
        } else {
            // The thumbnail is a third of the row width, e.g. 900px gives 300px, and the text
            // loses that width plus the thumbnail's margins.
            measureChildView(mediaView, MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY), heightMeasureSpec);
            textOffset = getMeasuredWidthWithMargins(mediaView);
        }
        measureChildWithMargins(kickerView, widthMeasureSpec, textOffset, heightMeasureSpec, 0);
        int kickerHeight = getMeasuredHeightWithMargins(kickerView);
        // The title is measured with the kicker's height already used, so the two together fit the
        // row height.
        measureChildWithMargins(titleView, widthMeasureSpec, textOffset, heightMeasureSpec, kickerHeight);
        setMeasuredDimension(width, height);
    }

    public void setFrom(String navFrom) {
        this.navFrom = navFrom;
    }

    /**
     * A rebind only happens when the mode really changes and an item is bound, so the colors and
     * the image layout follow the new mode.
     */
    public void setImageMode(int mode) {
        if (imageMode != mode) {
            imageMode = mode;
            FeedItem item = this.item;
            if (item != null) {
                bind(section, item);
            }
        }
    }
}
