// Stand-in for Flipboard bottomsheet's BaseViewTransformer: a ViewTransformer whose dim grows with the sheet up to the peek height.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        float full = peekedTranslation > 0 ? peekedTranslation : maxTranslation;
        if (full <= 0) return 0f;
        return Math.max(0f, Math.min(1f, translation / full)) * MAX_DIM_ALPHA;
    }
}
