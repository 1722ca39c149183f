/*
 * Full-screen, zoomable image page for a gallery feed item or for a bare URL and caption.
 * setupViews, run by both constructors, inflates the layout, loads the image and fills the
 * collapsible title. When the item has render hints it also shows a gallery title and a click-out
 * button; otherwise it configures the DetailActivity toolbar. For ads it reports a display metric
 * at build time and on each activity start, and a viewed metric with the time since viewStartTime
 * on each activity stop and on detach.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.activities.BaseActivity;
import flipboard.activities.DetailActivity;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;

import app.ads2.ImageManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import flipboard.gui.ViewBindings;

import res.Ids;
import res.Layouts;

import io.reactivex.rxjava3.functions.Consumer;

import app.android.util.ForegroundTracker;

public class GalleryItemView extends FrameLayout {
	private final FeedItem item;
	private final Section section;
	String imageUrl;
	private String title;
	ImageViewTouch imageView;
	/**
	 * Collapsed title height in lines; the title tap listener compares against it to tell
	 * collapsed from expanded.
	 */
	private final int maxLines = 3;
	/**
	 * Stays -1 until setupViews stamps the clock, and is reset on each activity start, so each
	 * viewed duration covers one visible stretch.
	 */
	long viewStartTime = -1L;

	public GalleryItemView(Context context, Section section, FeedItem item) {
		super(context);
		this.item = item;
		this.section = section;

		this.imageUrl = item.getLargestUrl();
		this.title = item.getTitle();
		setupViews();
	}

	/**
	 * With no item or section, hints are null, so setup takes the toolbar branch and needs a
	 * DetailActivity context.
	 */
	public GalleryItemView(Context context, String url, String caption) {
		super(context, null);
		this.imageUrl = url;
		this.title = caption;
		this.item = null;
		this.section = null;
		setupViews();
	}

	private void setupViews() {
		setBackgroundColor(Color.BLACK);
		LayoutInflater.from(getContext()).inflate(Layouts.video_detail_header, this, true);
		imageView = (ImageViewTouch) findViewById(Ids.item_image);
		final TextView titleView = (TextView) findViewById(Ids.title);
		final TextView galleryTitleView = (TextView) findViewById(Ids.item_gallery_title);
		final Button clickOutButton = (Button) findViewById(Ids.item_clickout_button);
			
		titleView.setText(title);
		titleView.setMaxLines(maxLines);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// Posted to the view's queue, so the image load starts after setup returns rather than
		// inline.
		post(new Runnable(){ @Override public void run() {
			ImageManager.with(getContext()).loadUrl(imageUrl).dontTransform().into(imageView);
		}});

		CustomizationsRenderHints hints = item != null ? item.getItemRenderHints() : null;
		if (hints != null) {
			String galleryTitletext = hints.getGalleryTitle();
			if (!TextUtils.isEmpty(galleryTitletext)) {
				galleryTitleView.setText(galleryTitletext);
				galleryTitleView.setVisibility(View.VISIBLE);
			}

			final String clickOutText = hints.getClickOutButtonText();
			final String clickOutUrl = hints.getClickOutButtonURL();
			// The button shows only when both its label and its URL are non-empty.
			if (!TextUtils.isEmpty(clickOutText) && !TextUtils.isEmpty(clickOutUrl)) {
				clickOutButton.setText(clickOutText);
				clickOutButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// item is non-null here, because hints exist only for an item.
						final Ad flintAd = item.getFlintAd();
						// Ad items with a section go through AdManager for the click and its
						// tracking. Otherwise the app's URL handler gets the first try, with an
						// ACTION_VIEW intent as the fallback.
						if (flintAd != null && section != null) {
							AdManager.handleAdClick((BaseActivity) getContext(), section, flintAd, clickOutUrl);
							AdManager.logAdClick(flintAd.click_value, flintAd.click_tracking_urls, flintAd, false);
						} else {
							if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
                            }
						}
					}
				});
				clickOutButton.setVisibility(View.VISIBLE);
			}
		} else {
			DetailActivity.configureToolbar(this, item, (DetailActivity) getContext());
		}

		recordDisplayMetric();
		viewStartTime = SystemClock.elapsedRealtime();
		imageView.setOnGenericMotionListener(new OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_SCROLL) {
					// Scrolling the wheel up zooms in by 1.2x; scrolling down zooms out by 1.2x
					// but not below the minimum. At scale 2 this gives 2.4 or about 1.67; at 1.1
					// with minimum 1, zooming out gives 1.
					float newScale = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? imageView.getScale() * 1.2f : Math.max(imageView.getMinScale(), imageView.getScale() / 1.2f);
					imageView.zoomTo(newScale, 50);
					return true;
				}
				return false;
			}
		});
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between three ellipsized lines and unlimited lines.
				if (titleView.getMaxLines() == maxLines) {
					titleView.setEllipsize(null);
					titleView.setMaxLines(Integer.MAX_VALUE);
				} else {
					titleView.setEllipsize(TextUtils.TruncateAt.END);
					titleView.setMaxLines(maxLines);
				}
			}
		});
	}

	void recordDisplayMetric() {
		// Logs only when the item carries display metric values; the URL-only constructor never
		// logs.
		if (item != null && item.getMetricValues() != null && item.getMetricValues().getDisplay() != null) {
			AdManager.logBasicAdMetric(item.getMetricValues().getDisplay(), null, false, false);
		}
	}

	void recordViewedMetric() {
		if (item != null && item.getMetricValues() != null && item.getMetricValues().getViewed() != null) {
			// Elapsed-realtime milliseconds since the last start stamp.
			long duration = SystemClock.elapsedRealtime() - viewStartTime;
			AdManager.logAdMetricWithValues(item.getMetricValues().getViewed(), duration, null, null, false);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		ForegroundTracker.INSTANCE.getEvents()
				.compose(ViewBindings.bindTo(this))
				.subscribe(new Consumer<ForegroundTracker.ActivityEvent>() {
					@Override
					public void accept(ForegroundTracker.ActivityEvent activityEvent) {
						// A stop closes a viewing stretch; a start opens a new one with a fresh
						// display metric and timer.
						if (activityEvent instanceof ForegroundTracker.ActivityEvent.ActivityStopped) {
							recordViewedMetric();
						} else if (activityEvent instanceof ForegroundTracker.ActivityEvent.ActivityStarted) {
							recordDisplayMetric();
							viewStartTime = SystemClock.elapsedRealtime();
						}
					}
				});
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the window also ends the current viewing stretch.
		recordViewedMetric();
		super.onDetachedFromWindow();
	}

	public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener singleTapListener) {
		// imageView is set in setupViews, so this works on any constructed instance.
		imageView.setSingleTapListener(singleTapListener);
	}
}
