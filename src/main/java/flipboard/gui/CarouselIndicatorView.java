/*
 * Draws a page indicator for a CarouselView, either as a horizontal bar split into one segment per
 * page or, when useBar is false, as a row of dots. The owner sets the page count through
 * setIndicatorCount, which forces a new measure. It sets the pager position and fractional offset
 * through setPosition, which forces a redraw. Colors depend on whether the carousel reports the
 * current and next pages as filled, so they shift as a swipe crosses between filled and unfilled
 * pages.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.res3.ColorRes2;
import app.res3.StringRes;

import app.android.util.BottomSheetUtil;

public class CarouselIndicatorView extends View {
  /**
   * Static, so the 0 set by one constructor call for the explore page stays in effect for every
   * instance built afterwards.
   */
  private static float textSize = 14;

  private int indicatorHeight;
  private int dotSpacing;
  private int lineHeight;
  private int radius;
  private Paint paint;
  private int count = 0;
  private int position = 0;
  private boolean useBar = false;
  private float offset = 0f;
  private CarouselView carousel;

  public CarouselIndicatorView(Context context, String discoverPage, CarouselView owningCarousel) {
    super(context);
    if (context.getString(StringRes.explore_title).equals(discoverPage)) {
      textSize = 0;
      useBar = true;
    }
    carousel = owningCarousel;
    init();
  }

  private void drawDots(Canvas canvas) {
    int left = radius;
    int top = indicatorHeight + radius;

    // Rounds position plus offset to the nearest page: position 2 with offset 0.6 gives (int) 3.1
    // = 3, so the next dot lights once a swipe passes halfway.
    int current = (int)(position + offset + 0.5f);

    for (int i = 0; i < count; i++) {
      paint.setColor(current == i ? getSelectedColor() : getUnselectedColor());
      canvas.drawCircle(left, top, radius, paint);
      left += radius + radius + dotSpacing;
    }
  }

  private void drawBar(Canvas canvas) {
    // Integer division splits the width left after both margins: a width of 360px, spacing of 48px
    // and 5 pages give (360 - 96) / 5 = 52px, and the 0.8px remainder is dropped.
    int markerWidth = Math.round((getWidth() - dotSpacing * 2) / count);
    int top = indicatorHeight;
    int bottom = indicatorHeight + lineHeight;
    // The selected segment slides with the offset: position 1 and offset 0.5 put its left edge at
    // 48 + 1.5 * 52 = 126px, so it spans 126 to 178px.
    float currentRight = dotSpacing + ((position + offset) * markerWidth);

    paint.setColor(getUnselectedColor());
    canvas.drawRect(dotSpacing, top, currentRight, bottom, paint);

    paint.setColor(getSelectedColor());
    canvas.drawRect(currentRight, top, currentRight + markerWidth, bottom, paint);

    paint.setColor(getUnselectedColor());
    canvas.drawRect(currentRight + markerWidth, top, getWidth() - dotSpacing, bottom, paint);
  }

  private void init() {
    indicatorHeight = BottomSheetUtil.dpToPx(textSize, getContext());
    dotSpacing = BottomSheetUtil.dpToPx(16, getContext());
    lineHeight = BottomSheetUtil.dpToPx(2, getContext());
    radius = BottomSheetUtil.dpToPx(3, getContext());
    useBar = true; // this overrides dot indicators
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(ContextCompat.getColor(getContext(), ColorRes2.indicator_unselected));
  }

  /**
   * Mid-swipe (offset above zero), the page being approached decides the fill state; at rest, the
   * current page does.
   */
  private boolean isCurrentFilled() {
    if (offset == 0) {
      return carousel.isFilled(position);
    }
    return carousel.isFilled(position + 1);
  }

  private boolean isTransitioning() {
    return offset > 0 && carousel.isFilled(position) != carousel.isFilled(position + 1);
  }

  private int getSelectedColor() {
    int selectedColorId = ContextCompat.getColor(getContext(), ColorRes2.indicator_selected);
    int unselectedColorId = ContextCompat.getColor(getContext(), ColorRes2.indicator_selected_unfilled);

    // In bar mode the color is blended by offset while transitioning, and otherwise falls back to
    // the unfilled variant on unfilled pages.
    if (useBar) {
      if (isTransitioning()) {
        if (isCurrentFilled()) {
          selectedColorId = BottomSheetUtil.blendColors(unselectedColorId, selectedColorId, offset);
        } else {
          selectedColorId = BottomSheetUtil.blendColors(selectedColorId, unselectedColorId, offset);
        }
      } else if (!isCurrentFilled()) {
        selectedColorId = unselectedColorId;
      }
    }
    return selectedColorId;
  }

  private int getUnselectedColor() {
    int filledColorId = ContextCompat.getColor(getContext(), ColorRes2.indicator_unselected);
    int unfilledColorId = ContextCompat.getColor(getContext(), ColorRes2.indicator_unselected_unfilled);

    if (useBar) {
      if (isTransitioning()) {
        if (isCurrentFilled()) {
          filledColorId = BottomSheetUtil.blendColors(unfilledColorId, filledColorId, offset);
        } else {
          filledColorId = BottomSheetUtil.blendColors(filledColorId, unfilledColorId, offset);
        }
      } else if (!isCurrentFilled()) {
        filledColorId = unfilledColorId;
      }
    }
    return filledColorId;
  }

  public void setPosition(int pos, float off) {
    position = pos;
    offset = off;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (useBar) {
      drawBar(canvas);
    } else {
      drawDots(canvas);
    }
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    if (count == 0) {
      setMeasuredDimension(0, 0);
      return;
    }

    if (useBar) {
      int totalHeight = indicatorHeight + lineHeight;
      setMeasuredDimension(MeasureSpec.getSize(widthSpec), totalHeight);
    } else {
      // Dots take exactly their own width: 5 dots of 9px radius with 48px gaps need 5 * 18 + 4 *
      // 48 = 282px.
      int intrinsicWidth = radius * 2 * count + dotSpacing * (count - 1);
      int intrinsicHeight = radius * 2 + indicatorHeight * 2;
      setMeasuredDimension(intrinsicWidth, intrinsicHeight);
    }
  }

  public void setIndicatorCount(int count) {
    // The measured size depends on count, so a changed count needs requestLayout as well as
    // invalidate; an unchanged count does nothing.
    if (this.count != count) {
      this.count = count;
      requestLayout();
      invalidate();
    }
  }
}
