/*
 * A small action button that pairs an icon with a count. After inflation it looks up its two child
 * views. bindAction picks the icon for the action kind and sets the count color from the visited
 * and selected state. setNumber shows the count or hides it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import app.ads2.ShareUtils;
import app.res3.ColorRes2;
import app.res3.IdRes;

public class AttributionButtonWithText extends LinearLayout {
    public enum ActionType {
        comment,
        like,
        share,
        flip
    }

    private FLChameleonImageView icon;
    private FLStaticTextView countText;

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The comment, like and share icons depend on the given service; flip uses a default icon. The
     * liked state is then applied to the icon. For the count color, visited takes priority over
     * selected, so a button that is both gets the inverted color rather than the accent. This must
     * run after onFinishInflate, because icon and countText are null until then.
     */
    public void bindAction(ConfigService configService, ActionType actionType, boolean isVisited, boolean isSelected) {
        switch (actionType) {
            case comment:
                icon.setImageResource(ShareUtils.getReplyIconRes(configService));
                break;
            case like:
                icon.setImageResource(ShareUtils.getLikeAltIconRes(configService));
                break;
            case share:
                icon.setImageResource(ShareUtils.getRepostIconRes(configService));
                break;
            case flip:
                icon.setImageResource(ShareUtils.getDefaultIconRes());
                break;
        }

        ShareUtils.setLikedState(icon, isSelected, isVisited);

        if (isVisited) {
            int textSecondaryInverted = ContextCompat.getColor(getContext(), ColorRes2.textInverted);
            countText.setTextColor(textSecondaryInverted);
        } else if (isSelected){
            int textAccent = ContextCompat.getColor(getContext(), ColorRes2.textAccent);
            countText.setTextColor(textAccent);
        } else {
            int textSecondary = ContextCompat.getColor(getContext(), ColorRes2.textSecondary);
            countText.setTextColor(textSecondary);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both lookups expect the inflated layout to hold these ids with these view types. A wrong
        // type throws ClassCastException here, and a missing id leaves the field null.
        icon = (FLChameleonImageView) findViewById(IdRes.attributionButtonIcon);
        countText = (FLStaticTextView) findViewById(IdRes.attributionButtonCount);
    }

    public void setNumber(int count) {
        // A zero or negative count hides the text with GONE, so it takes no space. For example, 3
        // shows "3" and 0 hides it.
        if (count > 0) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(count));
        } else {
            countText.setVisibility(View.GONE);
        }
    }
}
