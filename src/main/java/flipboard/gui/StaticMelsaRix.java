/*
 * Grid of magazine tiles, three per row. setMagazines replaces all children with at most maxItems
 * tiles, each opening its magazine on click. onMeasure sizes every child to a third of the width
 * at a 4:5 aspect ratio and sets spacing. onLayout then places child i at column i % 3 and row i /
 * 3.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flipboard.model.Magazine;
import flipboard.service.ServiceConfig;
import flipboard.util.ActivityIntents;

import app.ads2.ImageManager;

import java.util.List;

import res.R;

import app.android.util.BottomSheetUtil;

/**
 * Layout for putting up to a configurable maximum number of static magazine items in a grid, inflating the correct
 * number of rows.
 */
public class StaticMelsaRix extends MarginLayout {
	private int spacing;
	/**
	 * Defaults to four rows of three; setMaxRows changes it only for the next setMagazines call.
	 */
	private int maxItems = 3 * 4;

	public StaticMelsaRix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void addMagazineView(final Magazine magazine, OnClickListener onClickListener) {
		View magazineView = new MelsaRixItemView(getContext());
		addView(magazineView);

		FLMediaView magazineImage = magazineView.findViewById(R.id.magazine_grid_item_view_image);
		String imagePath;
		if (magazine.image != null) {
			imagePath = magazine.image.getBestFitUrl(magazineImage.getMeasuredWidth(), magazineImage.getMeasuredHeight());
		} else {
			imagePath = ServiceConfig.getInstance().getDefaultMagazineImageURLString();
		}
		ImageManager.with(getContext()).load(imagePath).into(magazineImage);
		FLTextView title = magazineView.findViewById(R.id.magazine_grid_item_view_title);
		title.setText(magazine.title);

		magazineView.setTag(magazine);
		magazineView.setOnClickListener(onClickListener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Example with spacing 3 and 200x250 children: child 4 lands in column 1, row 1, at
			// 203 across and 253 down from the padding.
			int xpos = paddingLeft + ((i % 3) * (w + spacing));
			int ypos = paddingTop + ((i / 3) * (h + spacing));
			child.layout(xpos, ypos, xpos + w, ypos + h);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int usableWidth = MeasureSpec.getSize(widthMeasureSpec);

		int childCount = getChildCount();
		// spacing is set here, so onLayout relies on a measure pass having run first.
		spacing = BottomSheetUtil.dpToPx(getContext(), 2.0f);

		// Example: width 606 and spacing 3 give (606 - 6) / 3 = 200 wide and 200 / 0.8 = 250 tall.
		final int childWidth = (usableWidth - (spacing * 2)) / 3;
		final int childHeight = (int) (childWidth / 0.8f);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}
		// Ceiling division: 7 children give 3 rows, so the height is 3 * 250 + 2 * 3 = 756.
		final int rowCount = (childCount + 3 - 1) / 3;
		setMeasuredDimension(usableWidth, (childHeight * rowCount) + (spacing * (rowCount - 1)));
	}

	public void setMagazines(List<Magazine> magazines) {
		removeAllViews();
		int magazineCount = magazines.size();
		// Magazines past maxItems are dropped.
		int max = Math.min(maxItems, magazineCount);
		for (int i = 0; i < max; i++) {
			final Magazine magazine = magazines.get(i);
			addMagazineView(magazine, new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each listener captures its own magazine.
					ActivityIntents.openMagazine(getContext(), magazine, "social_card");
				}
			});
		}
	}

	public void setMaxRows(int rows) {
		maxItems = rows * 3;
	}
}
