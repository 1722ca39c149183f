package app.share;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import sl.c_2;

import vk.m_2;

public abstract class ShareImageFrame extends FixedAspectRatioFrameLayout {
    protected c_2<ShareImageFrame> readyEvents = c_2.V0();

    public ShareImageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindItem(Section section, FeedItem item, boolean isFacebook) {
        Image image = item.getAvailableImage();
        setAspectRatio((item.isFlipmagItem() && image != null && !image.isLandscape()) ? 1f : 1.66f);
    }

    public m_2<ShareImageFrame> getReadyEvents() {
        return readyEvents.Y();
    }
}
