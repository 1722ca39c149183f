/*
 * Compact preview card showing a feed item's title, source domain and image, falling back to the
 * default magazine image URL when no image URL is found.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.ServiceConfig;

import app.ads2.ImageManager;

import res.R;

public class SocialItemPreview extends FrameLayout {
	private FLTextView titleView;
	private FLTextView domainView;
	private FLMediaView imageView;

	public SocialItemPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the children into this frame; the fields are looked up in onFinishInflate.
		inflateLayout();
	}

	private void inflateLayout() {
		inflate(getContext(), R.layout.social_item_preview, this);
	}

	public void setFeedItem(FeedItem feedItem) {
		if (feedItem == null) {
			return;
		}

		titleView.setText(feedItem.getTitle());
		domainView.setText(feedItem.getSourceDomain());

		String imageUrl;
		if (feedItem.getAvailableImage() != null) {
			imageView.setVisibility(View.VISIBLE);
			// The best fit uses the current measured size, which is zero before the first measure
			// pass.
			imageUrl = feedItem.getAvailableImage().getBestFitUrl(getMeasuredWidth(), getMeasuredHeight());
			// An empty URL from the item's image also falls back to the default.
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = ServiceConfig.getInstance().getDefaultMagazineImageURLString();
			}
		} else {
			imageUrl = ServiceConfig.getInstance().getDefaultMagazineImageURLString();
		}
		ImageManager.with(getContext()).load(imageUrl).into(imageView);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = findViewById(R.id.social_item_preview_image);
		titleView = findViewById(R.id.social_item_preview_title);
		domainView = findViewById(R.id.social_item_preview_domain);
	}
}
