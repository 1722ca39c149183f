/*
 * Shows a username with a verified badge drawn after the text whenever a verified type is set.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import res.DimenRes;
import app.res3.DrawableIds;

import app.android.util.BottomSheetUtil;

public class UsernameTextView extends FLTextView {
    public UsernameTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setVerifiedType(String verifiedType) {
        int drawableId = verifiedType != null ? DrawableIds.verified_badge : 0;
        // Uses the right-hand drawable slot; an id of 0 clears it, so a null verifiedType removes
        // a badge left from earlier use.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        // The padding drops to 0 when there is no badge.
        int drawablePadding = drawableId != 0 ? BottomSheetUtil.dpToPx(getResources().getDimension(DimenRes.verified_badge_padding), getContext()) : drawableId;
        setCompoundDrawablePadding(drawablePadding);
    }
}
