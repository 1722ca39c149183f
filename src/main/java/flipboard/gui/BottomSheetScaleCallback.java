package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.service.FlipboardManager;

import com.flipboard.bottomsheet.BaseViewTransformer;

import app.res3.ColorRes2;

import app.android.util.BottomSheetUtil;

public class BottomSheetScaleCallback extends BaseViewTransformer {
    @Override
    public void transformView(float translation, float bottomSheetMinimumTranslation, float bottomSheetMaximumTranslation, BottomSheetLayout layout, View content) {
        // Tablets skip the effect entirely, so content there is never scaled, dimmed or hidden
        // from accessibility.
        if (FlipboardManager.requireInstance().isTabletDevice()) {
            return;
        }
        // Scale the content as the bottom sheet is dragged up.
        float percent = Math.min(translation / bottomSheetMaximumTranslation, 1);
        // Linear from 1 down to 0.9: percent 0.5 gives 0.95. percent is capped at 1, so content
        // never shrinks below 90%.
        float scale = 1 - percent +  0.9f * percent;
        content.setScaleX(scale);
        content.setScaleY(scale);

        // Dim and hide from accessibility only while the sheet is between closed (0) and the
        // layout's full height.
        if (translation != 0 && translation != layout.getHeight()) {
            // Fade in a dim overlay over the content.
            layout.setBackgroundColor(ContextCompat.getColor(content.getContext(), ColorRes2.bottom_sheet_dim));

            BottomSheetUtil.setImportantForAccessibility(content, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            // Otherwise clear the dim overlay.
            layout.setBackgroundColor(Color.TRANSPARENT);

            BottomSheetUtil.setImportantForAccessibility(content, View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }

        // Keep the top edge of the scaled view in place and shift it down by up to 20dp.
        content.setTranslationY(-(content.getHeight() * (1 - scale)) / 2 + 20 * percent * content.getContext().getResources().getDisplayMetrics().density);
    }
}
