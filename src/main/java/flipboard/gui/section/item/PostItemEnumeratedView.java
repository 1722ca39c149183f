/*
 * Shows one numbered entry of a list: a number, a title and a subtitle. The number sits left of
 * the text on tablets and above it otherwise; onMeasure picks this placement and onLayout reads
 * it, so layout relies on a measure pass having run first. setNumber only stores the value, and
 * bind copies it into the number view, so the number has to be set before binding. The action
 * listener, page offset and expand hooks do nothing here.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

import res.R;

public class PostItemEnumeratedView extends ViewGroup implements ItemView {
  enum NumberPlacement {
    numberLeft,
    numberTop
  }

  private FLStaticTextView titleView;
  private FLStaticTextView subtitleView;
  private FLStaticTextView numberView;
  private int number;
  /**
   * One spacing value used as the gap after a left-placed number, as the gap between title and
   * subtitle, and as the padding on non-phone devices.
   */
  private final int itemSpacing;
  /**
   * Reassigned on every measure pass and null before the first one; onLayout treats any value
   * other than numberLeft as numberTop.
   */
  private NumberPlacement numberPlacement;
  private FeedItem item;

  public PostItemEnumeratedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
    if (FlipboardManager.getInstance().isNotPhone()) {
      setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
    }
  }

  @Override
  public FeedItem getItem() {
    return item;
  }

  @Override
  public void bind(Section section, Section referringSection, FeedItem item) {
    this.item = item;
    setTag(item);
    titleView.setText(SectionCoverUtil.getItemTitle(item));
    subtitleView.setText(SectionCoverUtil.getExcerptWithAuthor(item));
    // The number shown is the one set at bind time; a later setNumber call changes nothing on
    // screen until the next bind.
    numberView.setText(String.valueOf(number));
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ((Activity) getContext()).registerForContextMenu(this);
    titleView = findViewById(R.id.title);
    subtitleView = findViewById(R.id.subtitle);
    numberView = findViewById(R.id.numberview);
  }


  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    int left = getPaddingLeft();
    int top = getPaddingTop();
    // textLeft and textTop are the number view's right and bottom edges, and they place the text
    // for either placement.
    final int textLeft = left + numberView.getMeasuredWidth();
    final int textTop = top + numberView.getMeasuredHeight();

    numberView.layout(left, top, textLeft, textTop);

    // With the number on the left the text column begins one spacing past it at the same top; with
    // the number on top the text keeps the left edge and starts under it.
    if (numberPlacement == NumberPlacement.numberLeft) {
      left = textLeft + itemSpacing;
    } else {
      top = textTop;
    }

    int bottom = top + titleView.getMeasuredHeight();
    titleView.layout(left, top, left + titleView.getMeasuredWidth(), bottom);

    // The subtitle starts one spacing below the title's bottom edge.
    top = bottom + itemSpacing;
    subtitleView.layout(left, top, left + subtitleView.getMeasuredWidth(), top + subtitleView.getMeasuredHeight());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // The view always takes the full size it is offered, so the measured sizes of its children
    // never change its own size.
    setMeasuredDimension(width, height);
    // The number is measured without limits so that it keeps its natural size, which the tablet
    // branch below then subtracts.
    numberView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

    int w = width - getPaddingLeft() - getPaddingRight();
    int h = height - getPaddingTop() - getPaddingBottom();

    if (FlipboardManager.getInstance().isTabletDevice()) {
      numberPlacement = NumberPlacement.numberLeft;
      // On tablets the text loses width for the number and gap: a width of 500 with a 40 px number
      // and 16 px spacing leaves 444; on phones the number's height is taken from the height
      // instead.
      w -= (itemSpacing + numberView.getMeasuredWidth());
    } else {
      numberPlacement = NumberPlacement.numberTop;
      h -= numberView.getMeasuredHeight();
    }

    titleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

    // The subtitle only gets the height left after the title and the gap.
    h -= titleView.getMeasuredHeight() + itemSpacing;
    subtitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
  }

  public void setNumber(int number) {
    this.number = number;
  }

  @Override
  public void setActionClickListener(int actionViewId, View.OnClickListener listener) {

  }

  @Override
  public boolean onPageOffsetChange(int offset) {
    return false;
  }

  public boolean isExpandable() {
    return false;
  }

  @Override
  public View getView() {
    return this;
  }
}
