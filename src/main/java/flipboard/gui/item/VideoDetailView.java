/*
 * Header for a video item. It finds its image, title and subtitle children after inflation, and
 * setItem then fills them from a feed item and configures the DetailActivity toolbar.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.TextIntf;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;

import app.ads2.ImageManager;

import res.Ids;

public class VideoDetailView extends RelativeLayout {
    private FLMediaView mediaView;
    private TextIntf titleView;
    private TextIntf subtitleView;

    private String title;

	public VideoDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mediaView = (FLMediaView)findViewById(Ids.item_image);
		// FIT_CENTER shows the whole image without cropping.
		mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		titleView = (TextIntf)findViewById(Ids.title);
		subtitleView = (TextIntf)findViewById(Ids.sub_header);
	}

	public void setItem(FeedItem item) {
		title = (item != null && item.getTitle() != null) ? item.getTitle() : null;
		if (item != null) {
			// With a null item no image load is requested, and the title and subtitle are cleared.
			ImageManager.with(getContext()).loadImage(item.getAvailableImage()).intoMediaView(mediaView);
		}
		titleView.setText(title);
		subtitleView.setText(item != null ? SectionCoverUtil.getHostName(item) : null);
		// The cast requires this view to live inside a DetailActivity.
		DetailActivity.configureToolbar(this, item, (DetailActivity) getContext());
	}
}
