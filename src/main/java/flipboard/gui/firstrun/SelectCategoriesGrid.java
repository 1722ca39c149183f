/*
 * Lays out first-run category tiles in a fixed grid whose shape is picked from the screen at
 * construction: 6 rows by 3 columns below 600dp smallest width, 3 by 6 in landscape otherwise, and
 * 5 by 4 in all other cases. addSection inflates and binds one tile per section. onMeasure gives
 * every child the same exact cell size, and onLayout centres the grid using the first child's
 * size. bindCategoryView can also be called on its own; it switches a tile between a selected
 * style and a greyed unselected style and loads the tile's image.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

import app.ads2.ImageManager;

import res.Attrs;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;

import app.android.util.AndroidExtensionsKt;

public class SelectCategoriesGrid extends ViewGroup {

	/**
	 * Shared by every instance and rebuilt by each constructor; applied to the images of
	 * unselected tiles.
	 */
	private static ColorMatrixColorFilter grayFilter;
	
	private int rowCount = 5;
    private int columnCount = 4;
    /**
     * Set in onMeasure and reused by onLayout, so layout depends on an earlier measure pass.
     */
    private int spacing;
	/**
	 * Set on small screens; addSection then hides each tile's checkbox.
	 */
	private boolean compact;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
		ColorMatrix mat = new ColorMatrix();
		// Saturation 0 turns the image grey. postConcat then applies the second matrix, which
		// keeps the colour channels and scales alpha to 40%.
		mat.setSaturation(0);
		
		ColorMatrix mat2 = new ColorMatrix();
		mat2.setScale(1f, 1f, 1f, .4f);
		
		mat.postConcat(mat2);
		grayFilter = new ColorMatrixColorFilter(mat);
		compact = false;
		if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
			compact = true;
			rowCount = 6;
			columnCount = 3;
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rowCount = 3;
			columnCount = 6;
		}
    }

	public static void bindCategoryView(Context context, View selectCategoryView, FLStaticTextView title, FirstRunSection section, boolean isSelected) {
		ImageView checkbox = (ImageView) selectCategoryView.findViewById(Ids.checkbox);
		if (isSelected) {
            checkbox.setImageResource(Drawables.checkmark);
            title.setTextColor(ContextCompat.getColor(context, Colors.category_title_selected));
		} else {
			checkbox.setImageDrawable(null);
			title.setTextColor(AndroidExtensionsKt.getThemeDataValue(context, Attrs.textPrimary));
		}

		ImageView imageView = (ImageView) selectCategoryView.findViewById(Ids.imageview);
		// replace '-' with '_' and drop the four-character file extension
		String imageName = null;
		if (section.selectedImageName != null) {
			// Replacing '-' keeps the length unchanged, so the cut based on the original length
			// still drops exactly four characters: a-b.png becomes a_b. The name must have at
			// least four characters.
			imageName = section.selectedImageName.replaceAll("-", "_").substring(0, section.selectedImageName.length() - 4);
		}
		if (imageName != null) {
			View background = selectCategoryView.findViewById(Ids.background);
			if (isSelected) {
				imageView.setColorFilter(null);
				background.setBackgroundResource(Drawables.category_background_selected);
			} else {
				imageView.setColorFilter(grayFilter);
				background.setBackgroundResource(Drawables.category_background);
			}
            // Selected and unselected tiles load the same webp asset from the CDN; only the colour
            // filter and the background differ.
            ImageManager.with(context).placeholder(Colors.image_placeholder).loadUrl("https://cdn.app-domain.example/android_assets/" + imageName + ".webp").into(imageView);
		}
	}

	public void addSection(FirstRunSection section, boolean isSelected, View.OnClickListener clickListener) {

		View selectCategoryView = inflate(getContext(), Layouts.select_category_item, null);
		selectCategoryView.setTag(section);
		selectCategoryView.setOnClickListener(clickListener);

		if (section.selectedImageName == null && section.maskImageName != null) {
			// Derives the selected image name from the mask name by replacing every "mask" with
			// "active". The result is stored on the section, so later binds reuse it.
			section.selectedImageName = section.maskImageName.replace("mask", "active");
		}

		FLStaticTextView title = (FLStaticTextView)selectCategoryView.findViewById(Ids.category_title);
		title.setText(section.title);
		addView(selectCategoryView);

		if (compact) {
			ImageView checkbox = (ImageView) selectCategoryView.findViewById(Ids.checkbox);
			checkbox.setVisibility(View.GONE);
		}

		bindCategoryView(getContext(), selectCategoryView, title, section, isSelected);
	}

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Splits the leftover width evenly on both sides. For example, width 1000, child 230, 4
        // columns and spacing 20 give (1000 - 920 - 60) / 2 = 10. At least one child must exist.
        int excessSpace = (r - l - getChildAt(0).getMeasuredWidth() * columnCount - (columnCount - 1) * spacing) / 2;
        int excessSpaceVertical = (b - t - getChildAt(0).getMeasuredHeight() * rowCount - (rowCount - 1) * spacing) / 2;
        for (int i = 0; i < count; i++) {
            // Row-major placement: with 4 columns, child 5 lands in column 1, row 1. Children
            // beyond rows times columns are placed below the centred area.
            int column   = i % columnCount;
            int row      = i / columnCount;
            int xpos     = excessSpace + column * (getChildAt(i).getMeasuredWidth() + spacing);
            int ypos     = excessSpaceVertical + row * (getChildAt(i).getMeasuredHeight() + spacing);

            getChildAt(i).layout(xpos, ypos, xpos + getChildAt(i).getMeasuredWidth(), ypos + getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        spacing = getResources().getDimensionPixelSize(Dimens.category_grid_spacing);
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        int count = getChildCount();
        // Each cell gets an equal share of the space left after the gaps. For example, width 1000,
        // 4 columns and spacing 20 give (1000 - 60) / 4 = 235; any remainder stays unused.
        int itemWidth = (width - (columnCount - 1) * spacing) / columnCount;
        int itemHeight = (height - (rowCount - 1) * spacing) / rowCount;
        // EXACTLY forces every child to the same size, which onLayout relies on when it centres
        // the grid using child 0.
        int itemWidthSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
        int itemHeightSpec = View.MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(itemWidthSpec, itemHeightSpec);
        }
    }
}
