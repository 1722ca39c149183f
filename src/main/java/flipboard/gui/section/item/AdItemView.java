/*
 * Shows one ad in a feed: it picks an asset sized to the view's current bounds, draws it through
 * the media view or an added ImageView, and turns taps on hot-spot rectangles into a video launch
 * or an ad click. bindAd has to run before layout, bind or startVerification, because loadContent
 * and startVerification read adInfo without a null check. Visibility goes to the MraidBridge, and
 * its callbacks drive measurement. onImpression starts the verification session and counts seen-ad
 * events for this ad. onViewed logs the viewed metric with that count, replaces the session and
 * drops the subscription.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.palette.graphics.Palette;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import listeners.ActiveStateListener;

import events.EditionChangedEvent;

import app.res3.ColorIds;
import app.res3.ColorRes2;
import app.res3.IdRes;

import tracking.ViewTracker;

import app.ads2.ImageManager;
import app.ads2.MraidBridge;
import app.ads2.VideoActivityLauncher;

import app.ads.NativeAdSession;

public class AdItemView extends FrameLayout implements ItemView, ActiveStateListener, MraidBridge.VisibilityListener {
    FLMediaView mediaView;

    private ImageView imageView;
    private AdButtonGroup buttonGroup;
    private List<String> clickTrackingUrls;
    private Section section;
    private FeedItem feedItem;
    /**
     * Set on ACTION_DOWN and cleared on CANCEL or UP, so only a gesture that began on this view
     * can fire a hot spot.
     */
    private boolean tapPending;
    /**
     * Maps each hot spot's on-screen rectangle, in view pixels, to its spot; it stays null while
     * the chosen asset has no hot spots.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;
    private Ad.Asset asset;
    private Ad.VideoInfo videoInfo;
    private Ad ad;
    /**
     * Counts how often this ad was reported as seen while tracking is active.
     */
    private AtomicInteger viewCount = new AtomicInteger(0);
    /**
     * Live only between onImpression and onViewed; while it exists, seen-ad events for this ad
     * raise viewCount.
     */
    private Disposable disposable;
    private AdManager.AdHolder adInfo;
    /**
     * Receives this view as its listener, so its impression and viewed events arrive in
     * onImpression and onViewed.
     */
    private final MraidBridge impressionTracker = new MraidBridge(this);
    private NativeAdSession omidSession = null;


    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Given a Motion Event, tries to find the hotspot associated with it if any, else returns null.
     *
     * @param evt Motion event
     * @return The hotspot if there is one associated with the motion event else return null.
     */
    private Ad.HotSpot findHotSpot(MotionEvent evt) {
        // The first rectangle that holds the touch point wins, so overlapping spots resolve by map
        // iteration order; a null map means a tap never hits a spot.
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> map : hotSpots.entrySet()) {
                if (map.getKey().contains(evt.getX(), evt.getY())) {
                    return map.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean setAdVisible(boolean adVisible) {
        impressionTracker.setVisible(adVisible);
        // Returns its argument unchanged after forwarding it to the bridge.
        return adVisible;
    }

    @Override
    public void onImpression() {
        startTracking();
    }

    @Override
    public void onViewed(long durationMillis) {
        // Integer division truncates, so 2500 ms is logged as 2 seconds.
        long durationSeconds = durationMillis / 1000;
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            int viewCountForThisAd = viewCount.get();
            // A count of zero is sent as null rather than 0; three matching seen events send 3.
            AdManager.logAdMetricWithValues(metricValues.getViewed(), durationSeconds, null, viewCountForThisAd == 0 ? null : Integer.valueOf(viewCountForThisAd), false);
        }

        if (omidSession != null) {
            // Finishing the session and creating a new one readies measurement for the next
            // viewing; the new session only starts on the next onImpression.
            omidSession.finish();
            startVerification();
        }

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    public boolean isExpandable() {
        return false;
    }

    @Override
    public void bind(Section mainUiSection, Section ownerSection, FeedItem feedItem) {
        // mainUiSection is ignored; the owner section is used for later clicks and video launches.
        this.feedItem = feedItem;
        this.section = ownerSection;
        startVerification();
        setTag(feedItem);
    }

    @Override
    public void setActionClickListener(int buttonId, OnClickListener listener) {
    }

    public boolean isButtonVisible(int buttonId) {
        return false;
    }

    void loadContent() {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the size is zero, so nothing loads; onLayout posts this again
        // once the bounds change.
        if (width <= 0 || height <= 0) {
            return;
        }
        // selectBestAsset stores its choice in adInfo.asset, which is compared by reference below.
        adInfo.selectBestAsset(width, height);

        Ad.Asset adAsset = asset;
        // Hot spots are rebuilt only when a different asset is chosen; the same asset keeps its
        // existing map and ad.
        if (adAsset != adInfo.asset) {
            asset = adInfo.asset;
            ad = adInfo.ad;

            // create hot spots
            if (asset.hot_spots != null) {
                // Scales hot-spot coordinates from asset space into this view's width and height.
                float scaleFactor = asset.getScaleFactor(width, height);

                hotSpots = new androidx.collection.ArrayMap<RectF, Ad.HotSpot>(asset.hot_spots.size());
                for (Ad.HotSpot spot : asset.hot_spots) {
                    hotSpots.put(asset.getHotspotScreenRectF(spot, scaleFactor, width, height), spot);
                }
            }
        }

        if (asset != null) {
            if (asset.url != null) {
                ImageManager.with(getContext()).load(asset.url).into(mediaView);
            } else if (asset.drawable != null) {
                // The ImageView is created once, so its scale type comes from the first drawable
                // asset's allowLetterbox flag.
                if (imageView == null) {
                    imageView = new ImageView(getContext());
                    if (asset.allowLetterbox) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    // Keeps the buttons above the image that was just added on top of them.
                    buttonGroup.bringToFront();
                }
                imageView.setImageDrawable(asset.drawable);
                if (asset.drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) asset.drawable).getBitmap();
                    int colorG8 = ContextCompat.getColor(getContext(), ColorRes2.ad_image_background);
                    // The dominant colour fills any letterbox bars; if the palette finds none, the
                    // ad_image_background colour is used.
                    int dominantColor = Palette.from(bitmap).generate().getDominantColor(colorG8);
                    imageView.setBackgroundColor(dominantColor);
                }
            }
        }
    }

    public void bindAd(Section section, AdManager.AdHolder adInfo) {
        this.adInfo = adInfo;
        // Kept so that hot spots without their own tracking URLs can fall back to these.
        clickTrackingUrls = adInfo.ad.click_tracking_urls;

        Ad.ButtonInfo buttonInfo = adInfo.ad.getButtonInfo();

        // Ads without button info hide the button group instead of leaving old bindings on show.
        if (buttonInfo != null) {
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adInfo.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void startVerification() {
        // With no verification scripts, omidSession is left as it was.
        if (adInfo.ad.vendor_verification_scripts != null) {
            omidSession = NativeAdSession.Factory.create(
                    this.getView(), getContext(), adInfo.ad.vendor_verification_scripts, false);
        }
    }

    public void startTracking() {
        if (omidSession != null) {
            // The session must be started before an impression can be recorded on it.
            omidSession.start();
            omidSession.recordImpression();
        }

        // The count is reset before subscribing, so it covers only the current viewing; the
        // listener compares by identity against whatever ad the field holds when each event
        // arrives.
        viewCount.set(0);
        disposable = AdManager.seenAds.events().subscribeWith(new EditionChangedEvent<Ad>() {
            @Override
            public void onEvent(Ad ad) {
                if (ad == AdItemView.this.ad) {
                    viewCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = findViewById(IdRes.ad_media);
        buttonGroup = findViewById(IdRes.ad_button_group);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), ColorIds.colorG1, null));
        // Registration with the view tracker is posted through the manager's main-thread runner
        // instead of being done inline.
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                ViewTracker.track(mediaView, true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Posting defers loading until the layout pass ends, so loadContent sees the final
            // width and height.
            post(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean didHandle = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapPending = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tapPending) {
                    tapPending = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPending) {
                    FlipboardManager flipboardManager = FlipboardManager.getInstance();
                    // only accept the tap when the screen is no longer being touched
                    if (!flipboardManager.isTouchingScreen()) {
                        Ad.HotSpot hotSpot = findHotSpot(event);
                        if (hotSpot != null) {
                            List<String> clickUrls = hotSpot.click_tracking_urls;
                            // A hot spot's own tracking URLs take precedence over the ad-wide
                            // list.
                            if (clickUrls == null) {
                                clickUrls = clickTrackingUrls;
                            }

                            // The video path needs videoInfo from setVideoInfo; the tap counts as
                            // handled even when the video has no URL to launch.
                            if (hotSpot.video_supported && videoInfo != null) {
                                AdMetricValues metricValues = ad.metric_values;
                                if (metricValues != null) {
                                    AdManager.logBasicAdMetric(metricValues.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoActivityLauncher.launch(getContext(), videoInfo, section);
                                }
                                didHandle = true;
                            } else if (hotSpot.click_url != null) {
                                AdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                AdManager.logAdClick(hotSpot.click_value, clickUrls, ad, false);
                                didHandle = true;
                            }
                        }
                    }
                    // Any UP ends the pending tap, whether or not a spot was hit.
                    tapPending = false;
                }
                break;
        }

        // Taps outside the hot spots fall through to the FrameLayout's default handling.
        return didHandle || super.onTouchEvent(event);
    }

    public void setVideoInfo(Ad ad2) {
        // Replaces the ad that is used for metrics and seen-event matching; loadContent overwrites
        // it again when it selects a different asset.
        ad = ad2;
        videoInfo = ad2.video_info;
    }
}
