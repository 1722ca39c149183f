/*
 * Base for an off-screen share image layout whose aspect ratio follows the item's image; it
 * reports readiness through a replaying event stream that this class never emits into itself.
 */
package app.share;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import io.reactivex.rxjava3.core.Observable;

public abstract class ShareImageFrame extends FixedAspectRatioFrameLayout {
    protected ReplaySubject<ShareImageFrame> readyEvents = ReplaySubject.create();

    public ShareImageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindItem(Section section, FeedItem item, boolean isFacebook) {
        Image image = item.getAvailableImage();
        // Ratio 1 for portrait images of flipmag items; every other case uses 1.66.
        setAspectRatio((item.isFlipmagItem() && image != null && !image.isLandscape()) ? 1f : 1.66f);
    }

    public Observable<ShareImageFrame> getReadyEvents() {
        // hide stops callers from casting back to the subject and emitting into it.
        return readyEvents.hide();
    }
}
