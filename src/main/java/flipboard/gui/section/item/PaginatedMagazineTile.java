/*
 * Lays out one page of a magazine carousel: a cover block sized to the carousel page, a title and
 * author line drawn over the cover's top, an optional sponsored label near the cover's bottom, and
 * a description and follow button stacked under the cover. setPageSize has to run before
 * measuring, because onMeasure sizes the cover exactly to the stored page size. onLayout centres
 * the whole stack vertically by splitting the spare height. applyScrollAlpha fades the description
 * and follow button as the page scrolls. setItem fills the texts and points the follow button at
 * the item's section.
 */
package flipboard.gui.section.item;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginLayout;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

import res.R;

public class PaginatedMagazineTile extends MarginLayout implements CarouselView.CarouselPageListener {

  private FLTextView titleView;
  private FLTextView authorView;
  private FLTextView sponsoredView;
  private View coverView;
  private FLTextView descriptionView;
  public FollowButton followButton;

  /**
   * Gap taken from the item_space dimension, read once in onFinishInflate; it insets the title and
   * author and offsets the sponsored label from the cover's bottom.
   */
  private int contentPadding;
  /**
   * Intrinsic height of the follow button's background drawable; onLayout reserves this value,
   * while onMeasure uses the button's measured height instead.
   */
  private int followButtonHeight;
  private int pageWidth;
  private int pageHeight;

  public PaginatedMagazineTile(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setPageSize(int width, int height) {
    // The size is only stored and is read on the next measure pass; until it is set both values
    // are 0, which measures the cover at zero size.
    pageWidth = width;
    pageHeight = height;
  }

  @Override
  public void applyScrollAlpha(float pagePositionOffset) {
    // Alpha falls off linearly with distance from the centred page: offset 0 gives 1 and offset
    // 0.5 gives 0.5; the description is kept 0.25 dimmer, giving 0.75 and 0.25.
    float alpha = 1 - Math.abs(pagePositionOffset);
    if (descriptionView != null) descriptionView.setAlpha(alpha - 0.25f);
    if (followButton != null && followButton.getVisibility() != GONE) {
      followButton.setAlpha(alpha);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    titleView = findViewById(R.id.title);
    authorView = findViewById(R.id.description);
    sponsoredView = findViewById(R.id.sponsored);
    coverView = findViewById(R.id.cover_image_block);
    descriptionView = findViewById(R.id.item_description);
    followButton = findViewById(R.id.follow_button);
    if (followButton != null) {
      // The follow button is GONE for local-only users, and every later use checks that
      // visibility, so a hidden button is neither measured, laid out, faded nor configured.
      boolean isVisible = !FlipboardManager.getInstance().getCurrentUser().isLocalOnly();
      followButton.setVisibility(isVisible ? VISIBLE: GONE);
    }
    this.contentPadding = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
    followButtonHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_button_background, null).getIntrinsicHeight();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = getPaddingLeft();
    int right = r - l - getPaddingRight();
    int top = getPaddingTop();
    // Despite its name, bottom is a height budget, not a coordinate: the inner height after both
    // paddings, reduced below by each stacked element so that what is left is the slack.
    int bottom = b - t - getPaddingBottom() - top;
    bottom -= getMeasuredHeightWithMargins(coverView);
    if (followButton != null && followButton.getVisibility() != GONE) {
      bottom -= followButtonHeight;
    }
    if (descriptionView != null) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
      // Space for three description lines plus their margins is reserved whatever the real text
      // length is, so the centring does not shift from item to item.
      bottom -= ((descriptionView.getLineHeight() * 3) + params.topMargin + params.bottomMargin);
    }

    // Half of the slack goes above the stack: with height 1000 and no padding, cover 600, follow
    // 80 and description 3×40+20=140, the slack is 180 and the cover starts at 90.
    top += bottom / 2;
    // The value returned by layoutChild is added to top, and the sum is used as the cover's bottom
    // edge, where the description starts.
    int coverImageBlockBottom = top + layoutChild(coverView, top, left, right, 1);

    // The title starts just inside the cover's top edge, so the title and the author line below it
    // are drawn over the cover.
    int title_top = top + contentPadding;
    int title_bottom = title_top + layoutChild(titleView, title_top, left, right, 1);
    layoutChild(authorView, title_bottom, left, right, 1);

    if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
      // The sponsored label's bottom edge sits contentPadding above the cover's bottom edge.
      top += coverView.getMeasuredHeight() - contentPadding;
      layoutChildFromBottom(sponsoredView, top, left, right, 1);
    }

    int descriptionBottom = coverImageBlockBottom + layoutChild(descriptionView, coverImageBlockBottom, left, right, 1);
    layoutChild(followButton, descriptionBottom, left, right, 1);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The cover is measured exactly to the carousel page, and the text widths are derived from
    // that page size rather than from the measure spec.
    int imageWidth = pageWidth;
    int imageHeight = pageHeight;
    int descriptionPadding = contentPadding;
    coverView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
    // Text is inset by the padding on both sides: a 600 px page with 16 px padding leaves 568 px.
    int childWidth = imageWidth - descriptionPadding * 2;
    titleView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
      sponsoredView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    }
    authorView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // The description may only use the height left after padding, the cover and the visible follow
    // button.
    int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    availableHeight -= imageHeight;
    if (followButton != null && followButton.getVisibility() != GONE) {
      followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      int followButtonHeight = followButton.getMeasuredHeight();
      availableHeight -= followButtonHeight;
    }

    if (descriptionView != null) {
      final int topAndBottomPadding = descriptionPadding * 2;
      // The description's width limit is the page width plus twice the padding (600 + 32 = 632),
      // wider than the limit given to the title.
      descriptionView.measure(MeasureSpec.makeMeasureSpec(imageWidth + topAndBottomPadding, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
    }

    // The tile always takes the full size it is offered, whatever its children measured.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  public void setItem(FeedItem item) {
    titleView.setText(item.getTitle());
    // The author line shows the formatted by-line only for a non-empty name; otherwise it is
    // cleared so text from an earlier item does not linger.
    authorView.setText((item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) ?
        String.format(getResources().getString(R.string.carousel_authored_by), item.getAuthorDisplayName()) : "");
    if (descriptionView != null) {
      descriptionView.setText(item.getDescription());
    }
    // Only a visible follow button is bound to a new Section built from the item.
    if (followButton != null && followButton.getVisibility() != GONE) {
      followButton.setSection(new Section(item));
      followButton.setInverted(true);
      followButton.setButtonCentered(true);
      followButton.setFrom("pagebox");
    }

    if (sponsoredView != null) {
      if (item.getSponsored()) {
        // A sponsored item with no reason, or with an empty reason text, falls back to the default
        // sponsored string.
        if (item.getReason() == null || TextUtils.isEmpty(item.getReason().getText())) {
          sponsoredView.setText(getResources().getString(R.string.sponsored_true_text));
        } else {
          sponsoredView.setText(item.getReason().getText());
        }
        sponsoredView.setVisibility(View.VISIBLE);
      } else {
        sponsoredView.setVisibility(View.GONE);
      }
    }
  }
}
