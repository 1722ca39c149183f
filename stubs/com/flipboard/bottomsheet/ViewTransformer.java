// Stand-in for Flipboard bottomsheet's ViewTransformer: told on every sheet movement, to move the content view and choose the dim.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /** translation: how much of the sheet shows; maxTranslation: fully expanded; peekedTranslation: peeked; view: the content view (the sheet itself when the layout has none). */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** Alpha (0..1) of the dim drawn over the content view. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
