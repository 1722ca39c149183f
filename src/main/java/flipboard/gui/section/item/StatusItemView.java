/*
 * Shows a status post as linkified text, with an optional image above it and an action bar pinned
 * to the bottom. onMeasure picks one of three text sizes by comparing the available text area with
 * a rough area estimate for each size, caps the line count to fit, and drops the image and the
 * comment-box decoration when they no longer fit under the text. onPageOffsetChange stores an
 * offset that both measure and layout use to push the content down. bind must run before
 * measuring, because onMeasure reads the bound item's text.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.android.util.AndroidExtensionsKt;

import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.FLTextUtil;

import app.ads2.FlipLog;

import res.R;

public class StatusItemView extends MarginLayout implements ItemView {
  private FLTextView textView;
  private ItemActionBar actionBar;
  private ImageView imageView;
  /**
   * Extra space kept above the content, set by onPageOffsetChange and taken away from the height
   * in onMeasure.
   */
  private int topOffset = 0;

  public StatusItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClipToPadding(false);
  }

  private void setTextSizes(int size) {
    textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  @Override
  public void setActionClickListener(int actionViewId, OnClickListener listener) {
    View actionView = getActionView(actionViewId);
    if (actionView != null) {
      actionView.setOnClickListener(listener);
    }
  }

  @Override
  public boolean onPageOffsetChange(int offset) {
    // The offset is only stored; it takes effect on the next measure and layout, and returning
    // true reports that the view handles offsets.
    topOffset = offset;
    return true;
  }

  @Override
  public FeedItem getItem() {
    return item;
  }

  private FeedItem item;

  @Override
  public void bind(Section section, Section referringSection, FeedItem feedItem) {
    item = feedItem;
    // A non-status item is logged and skipped; the item is still stored, so getItem returns it,
    // while the text and action bar keep their earlier content.
    if (!item.isStatus()) {
      FlipLog.mainLogger.warn("StatusItemView got a FeedItem that is not a status: %s", item);
      return;
    }

    setTag(item);
    // The text comes from the original status returned by findOriginal rather than from the item
    // itself.
    FeedItem originalStatus = item.findOriginal();
    String plainText = originalStatus.getPlainText();
    // When the status has no plain text, its first URL is shown instead.
    if (TextUtils.isEmpty(plainText) && originalStatus.getUrls() != null && !originalStatus.getUrls().isEmpty()) {
      plainText = originalStatus.getUrls().get(0);
    }
    textView.setText(FLTextUtil.linkifyString(plainText, originalStatus.getSectionLinks(), referringSection, item.getFlintAd(), "layout",
        AndroidExtensionsKt.getThemeDataValue(getContext(), R.attr.linkTextColor),
        FlipboardManager.getInstance().getBoldSerifTypeface()));
    actionBar.bind(referringSection, item);
  }


  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    ((Activity) getContext()).registerForContextMenu(this);

    textView = findViewById(R.id.status_text);
    actionBar = findViewById(R.id.action_bar);
    imageView = findViewById(R.id.commentary_image);
  }


  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = getPaddingLeft();
    final int right = r - l - getPaddingRight();
    final int height = b - t;
    final int bottom = height - getPaddingBottom();

    int top = topOffset + getPaddingTop();

    // With an image, the image goes at the top and the text follows it. Without one, the text and
    // action bar block is centred in the full height, ignoring the offset and padding: height 800,
    // text 300 and bar 100 give a top of 200.
    if (imageView.getVisibility() != GONE) {
      layoutChild(imageView, top, left, right, Gravity.START);
      top += getMeasuredHeightWithMargins(imageView);
    } else {
      top = (height - (getMeasuredHeightWithMargins(textView) + getMeasuredHeightWithMargins(actionBar))) / 2;
    }

    layoutChild(textView, top, left, right, Gravity.START);
    // The action bar is pinned to the bottom edge and centred horizontally, whatever the text's
    // height is.
    layoutChildFromBottom(actionBar, bottom, left, right, Gravity.CENTER_HORIZONTAL);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int innerWidth = width - getPaddingLeft() - getPaddingRight();
    // The inner height also excludes topOffset, so an offset page leaves less room for the text.
    int innerHeight = height - topOffset - getPaddingTop() - getPaddingBottom();

    actionBar.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST));
    // The comment-box decoration is switched on at the start of each pass; the image check at the
    // end may switch it off again.
    actionBar.setShowCommentBoxDecoration(true);

    // The text gets whatever the action bar leaves, never less than 0.
    int scrollingTextHeight = Math.max(innerHeight - actionBar.getMeasuredHeight(), 0);

    float density = getResources().getDisplayMetrics().density;

    float widthDp = innerWidth / density;
    float heightDp = scrollingTextHeight / density;
    // available text area in dp²
    float areaDp = heightDp * widthDp;

    int largeTextLines = 0;
    int largeTextSize = 0;
    int mediumTextLines = 0;
    int mediumTextSize = 0;
    String plainText = item.findOriginal().getPlainText();
    if (plainText != null) {
      // The large and medium size dimensions are converted from pixels to dp so they can be
      // compared with the dp width.
      largeTextSize = (int) (FlipboardManager.getInstance().getResources2().getDimensionPixelSize(R.dimen.flip_quality_picker_large_number) / density);
      mediumTextSize = (int) (FlipboardManager.getInstance().getResources2().getDimensionPixelSize(R.dimen.flip_quality_picker_medium_number) / density);

      // About one character is assumed per 0.8 text size of width: 400 dp wide at size 40 gives 12
      // characters, so 100 characters need 9 lines; largeTextSize is then reused as the estimated
      // area, 400×9×40 = 144000 when scaledDensity equals density.
      int charCountPerLine = (int) (widthDp / largeTextSize / 0.8f);
      largeTextLines = (int) Math.ceil((float) plainText.length() / charCountPerLine);
      DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
      largeTextSize = (int) (widthDp * largeTextLines * largeTextSize * metrics.scaledDensity / density);

      charCountPerLine = (int) (widthDp / mediumTextSize / 0.8f);
      mediumTextLines = (int) Math.ceil((float) plainText.length() / charCountPerLine);
      mediumTextSize = (int) (widthDp * mediumTextLines * mediumTextSize * metrics.scaledDensity / density);
    }

    // Large text needs the area to cover its estimate and to exceed 400×400 = 160000 dp²; medium
    // needs only its own estimate; anything else gets small. With no plain text both estimates
    // stay 0, so only the 160000 limit decides between large and medium.
    if (areaDp >= largeTextSize && areaDp > 400 * 400) {
      setTextSizes(getResources().getDimensionPixelSize(R.dimen.flip_quality_picker_large_number));
    } else if (areaDp >= mediumTextSize) {
      setTextSizes(getResources().getDimensionPixelSize(R.dimen.flip_quality_picker_medium_number));
    } else {
      setTextSizes(getResources().getDimensionPixelSize(R.dimen.flip_quality_picker_small_number));
    }

    Paint.FontMetrics textMetrics = textView.getPaint().getFontMetrics();
    float textHeight = textMetrics.bottom - textMetrics.top;
    float lineHeight = textHeight * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra();
    // The line cap is the whole number of lines that fit: a 500 px budget with 60 px lines allows
    // 8.
    int maxLines = (int) Math.floor(scrollingTextHeight / lineHeight);
    textView.setMaxLines(maxLines);

    measureChildView(textView, widthMeasureSpec,
        MeasureSpec.makeMeasureSpec(scrollingTextHeight, MeasureSpec.AT_MOST));
    int remainingHeight = scrollingTextHeight - getMeasuredHeightWithMargins(textView);

    // The image is made visible again before each measurement, so hiding it in an earlier pass is
    // undone whenever space is available again. It is hidden when it and the decoration together
    // are taller than the space left under the text.
    imageView.setVisibility(VISIBLE);
    measureChildView(imageView, widthMeasureSpec, heightMeasureSpec);
    if (getMeasuredHeightWithMargins(imageView) + getMeasuredHeightWithMargins(actionBar.getCommentBoxDecorationView()) > remainingHeight) {
      imageView.setVisibility(GONE);
      actionBar.setShowCommentBoxDecoration(false);
    }
  }


  public boolean isExpandable() {
    return false;
  }

  /**
   * Only index 0 maps to a view, the action bar's visible flip button; any other index gives null,
   * which setActionClickListener ignores.
   */
  public View getActionView(int i) {
    switch (i) {
      case 0:
        return actionBar.getVisibleFlipButton(i);
      default:
        return null;
    }
  }

  @Override
  public View getView() {
    return this;
  }
}
