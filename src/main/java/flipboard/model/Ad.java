/*
 * Holds one ad as read from JSON through Gson fields, plus transient client-side state such as
 * load time, page, position and mediation adapter. Type predicates compare ad_type and sub_type
 * against the string constants, and isValid combines them with checks on the wrapped FeedItem.
 * getBestAssetToDisplay picks an image Asset for a view size using a cover-scale rule and each
 * asset's safe zone. Asset.getScaleFactor applies the same rule, and getHotspotScreenRectF uses
 * that scale to map hotspot coordinates from asset pixels onto the view.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;

import com.google.android.gms.ads.AdSize;
import flipboard.service.AdManager;

import app.ads.ImageFitChecker;
import ads.AdVideoSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import flipboard.model.BaseFavorites;

/**
 * Response object for ad requests
 */
public class Ad extends BaseFavorites {
    public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";
    public static final String SUB_TYPE_MAGAZINE = "magazine";
    public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";
    public static final String SUB_TYPE_FACEBOOK = "facebook";
    public static final String SUB_TYPE_NATIVE_ADX = "native_adx";
    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";
    public static final String TYPE_FULL_PAGE = "full-page";
    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_VAST = "video";

    public static final String IMPRESSION_REASON_BRAND_SAFETY_FLINT_AD = "brand_safety_flint_ad";
    public static final String IMPRESSION_REASON_BRAND_SAFETY_DROPPED = "brand_safety_dropped";

    /**
     * Keys are mediation adapter class names and values are short network labels; isDfpMediationAd
     * only tests whether the current adapter name is a key, so adding a name here makes those ads
     * count as mediation.
     */
    public static final ArrayMap<String, String> MEDIATION_ADAPTER_CLASS_NAMES;

    static {
        MEDIATION_ADAPTER_CLASS_NAMES = new ArrayMap<>();
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookAdapter", "facebook");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.inmobi.InMobiAdapter", "inmobi");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.mopub.mobileads.dfp.adapters.MoPubAdapter", "mopub");
    }

    /**
     * Starts at -1 unless it is set, which keeps it distinct from an explicit 0.
     */
    public int min_pages_before_shown = -1;
    public int min_items_before_shown;
    public Boolean opensdk_preembedded = false;
    public FeedItem item;
    @SerializedName("order_id")
    public String orderId;

    public List<CompanionAds> companion_ads;
    public List<VendorVerification> vendor_verification_scripts = new ArrayList<>();

    /**
     * Transient fields are skipped by Gson and hold state set on the client after the ad is
     * loaded.
     */
    public transient AdManager.AdHolder dfp_companion_ad;
    /**
     * Set through setTime; isExpired treats a value of 0 or less as never expiring.
     */
    private transient long time;
    /**
     * The index of the page that contains this ad.
     */
    private transient int page;
    private transient int position;
    public transient String sectionId;
    private transient String mediationAdapterClassName;
    private transient long loadingTime = 0;
    public AdMetricValues metric_values;
    public ButtonInfo button_info;
    public int ad_id;

    public String ad_type;
    public String sub_type; // see SUB_TYPE_* above
    public String placement_id;
    public List<String> impression_tracking_urls;
    public List<Asset> assets;
    public String impression_value;
    public String no_ad_impression_value;
    public List<String> click_tracking_urls;
    public String click_value;
    public VideoInfo video_info;
    public String brandsafety;
    /**
     * A fresh random id for each instance; because it is transient, it is neither read from nor
     * written to JSON.
     */
    public transient UUID queryId = UUID.randomUUID();

    public transient Integer adDrift = null;
    public transient Integer placementIndex = null;
    public transient String franchiseType = null;
    public transient String lineItemId = null;
    public transient String franchiseId = null;
    public String flcpm;
    public String impressionReason;
    public String flint_bidder;
    public String flint_ad_id;
    public boolean deeplink_clicks = false;
    public boolean impressionLogged = false;
    public static class Button extends BaseFavorites {
        public String text;
        public String icon_url;
        public String click_url;
        public String color = "#000000";
        public String click_value;
        public boolean video_supported;

        public int getColor() {
            // Color.parseColor throws IllegalArgumentException for a malformed color string; the
            // default string parses to opaque black.
            return Color.parseColor(color);
        }
    }

    public static class ButtonInfo extends BaseFavorites {
        public boolean disable_gradient;
        public List<Button> buttons;
    }

    public static class VideoInfo extends BaseFavorites {
        public boolean vertical;
        public AdMetricValues metric_values;
        public String url;
    }

    public static class HotSpot extends BaseFavorites {
        public int x, y, width, height;
        public String id;
        public String click_url;
        public List<String> click_tracking_urls;
        public String click_value;
        public boolean video_supported;
    }

    public static class Asset extends BaseFavorites {
        public transient Drawable drawable;
        public String url, dfp_asset_id;
        public int width, height;
        public boolean allowLetterbox;
        public int safe_zone;
        public List<HotSpot> hot_spots;

        public boolean hasImage() {
            // True when the url is non-empty or a drawable is already set; assets with neither are
            // skipped by getBestAssetToDisplay.
            return ! TextUtils.isEmpty(url) || drawable != null;
        }

        /**
         * Returns the scale that makes the asset cover the box. Example: a 1000x500 asset in a
         * 500x500 view has aspect 2 > 1, so it fills the height at 500/500 = 1.0, and 250 px are
         * cropped from each side.
         */
        public float getScaleFactor(int width, int height) {
            float scaleFactor;
            if ((this.width * 1f / this.height) > (1f * width / height)) {
                // full height; crop sides
                scaleFactor = (1f * height) / this.height;
            } else {
                // full width; crop top and bottom
                scaleFactor = (1f * width) / this.width;
            }
            return scaleFactor;
        }

        public RectF getHotspotScreenRectF(HotSpot hotspot, float scaleFactor, int width, int height) {
            // hotspot position relative to the asset center, scaled and placed around the view center
            RectF result = new RectF();
            // Example: a 1000x500 asset at scale 1 in a 500x500 view, with a hotspot at x=600,
            // y=250, gives imageX=100 and imageY=0, so left=350 and top=250 in view pixels. Pass
            // the scale from getScaleFactor for the same view size.
            float imageX = (hotspot.x - this.width / 2f) * scaleFactor;
            float imageY = (hotspot.y - this.height / 2f) * scaleFactor;
            result.left = (width / 2f) + imageX;
            result.top = (height / 2f) + imageY;
            result.right = result.left + hotspot.width * scaleFactor;
            result.bottom = result.top + hotspot.height * scaleFactor;
            return result;
        }
    }

    /**
     * Among assets with an image, finds the one with the smallest cover scale, meaning the largest
     * relative to the view, and tracks separately the best one that passes the safe-zone test or
     * allows letterboxing. Returns the safe pick first, and the unsafe pick only when unsafe is
     * true; otherwise returns null. Missing assets or a non-positive size also give null.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean unsafe) {
        Asset bestSafe = null; // crop safe and matches size closest
        Asset bestUnsafe = null; // doesn't crop safe, but matches size closest
        float bestSafeRatio = Float.MAX_VALUE;
        float bestUnsafeRatio = Float.MAX_VALUE;
        if (assets != null && width > 0 && height > 0) {
            for (Asset candidate : assets) {
                if (candidate.hasImage()) {
                    int assetWidth = candidate.width;
                    int assetHeight = candidate.height;
                    float currentRatio;
                    // Same cover rule as Asset.getScaleFactor. Example: assets 800x600 and
                    // 1600x1200 in a 400x300 view give 0.5 and 0.25, so the larger asset wins if
                    // it passes the safe check.
                    if ((assetWidth * 1f / assetHeight) > (1f * width / height)) {
                        // full height; crop sides
                        currentRatio = (1f * height) / assetHeight;
                    } else {
                        // full width; crop top and bottom
                        currentRatio = (1f * width) / assetWidth;
                    }
                    // The strict comparison keeps the earlier asset on ties; assets that allow
                    // letterboxing skip the safe-zone test.
                    if (currentRatio < bestSafeRatio && (candidate.allowLetterbox ||
                            ImageFitChecker.isWithinSafeZone(assetWidth, assetHeight, width, height, currentRatio, candidate.safe_zone))) {
                        bestSafe = candidate;
                        bestSafeRatio = currentRatio;
                    }
                    if (currentRatio < bestUnsafeRatio) {
                        bestUnsafe = candidate;
                        bestUnsafeRatio = currentRatio;
                    }
                }
            }
        }
        if (bestSafe != null) {
            return bestSafe;
        } else if (bestUnsafe != null && unsafe) {
            AdManager.log.warn("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", width, height, this);
            return bestUnsafe;
        } else if (TYPE_FULL_PAGE.equals(ad_type)) {
            AdManager.log.warn("couldn't find asset to display: %s %s %s", width, height, this);
            return null;
        } else {
            return null;
        }
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    public String getImpressionValue() {
        // A no-ad response uses no_ad_impression_value when it is non-empty; otherwise
        // impression_value is returned, which may be null.
        if (isNoAd() && !TextUtils.isEmpty(no_ad_impression_value)) return no_ad_impression_value;
        return impression_value;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public AdMetricValues getMetricValues() {
        // Prefers the ad's own metric values, then the wrapped item's, and returns null when
        // neither exists.
        if (metric_values != null) {
            return metric_values;
        }
        if (item != null) {
            return item.getAdMetricValues();
        }
        return null;
    }

    /**
     * @return Returns the page this ad is on.
     */
    public int getPage() {
        return page;
    }

    public int getPosition() {
        return position;
    }

    public long getTime() {
        return time;
    }

    /**
     * When isMraidAd holds, the item's single AdSize is compared; when isMraidAdx holds, any
     * listed size of 300x250 matches. Every other case, including a missing item, gives false.
     */
    public boolean is300x250Mraid() {
        if (item == null) {
            return false;
        }
        if (item.isMraidAd()) {
            AdSize adSize = item.getSize();
            return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 250;
        } else if (item.isMraidAdx()) {
            List<DfpAdSize> dfpAdSizes = item.getDfp_ad_sizes();
            if (dfpAdSizes == null || dfpAdSizes.isEmpty()) {
                return false;
            }
            for (DfpAdSize dfpAdSize : dfpAdSizes) {
                if (dfpAdSize.getWidth() == 300 && dfpAdSize.getHeight() == 250) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same checks as is300x250Mraid, but for a 300x600 size.
     */
    public boolean is300x600Mraid() {
        if (item == null) {
            return false;
        }
        if (item.isMraidAd()) {
            AdSize adSize = item.getSize();
            return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 600;
        } else if (item.isMraidAdx()) {
            List<DfpAdSize> dfpAdSizes = item.getDfp_ad_sizes();
            if (dfpAdSizes == null || dfpAdSizes.isEmpty()) {
                return false;
            }
            for (DfpAdSize dfpAdSize : dfpAdSizes) {
                if (dfpAdSize.getWidth() == 300 && dfpAdSize.getHeight() == 600) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    public boolean isDfpMediationAd() {
        // A null or unknown adapter name misses the map lookup, which gives false.
        return MEDIATION_ADAPTER_CLASS_NAMES.get(getMediationAdapterClassName()) != null;
    }

    public boolean isDfpPersistentVideo() {
        if (item == null) {
            return false;
        }
        // Absent media content gives a ratio of 0, which counts as unknown. Example: a 16:9 video
        // gives about 1.78 and qualifies, while 9:16 gives about 0.56 and does not; native
        // mediation ads are excluded either way.
        float aspectRatio = (item.getDfpMediaContent() != null) ? item.getDfpMediaContent().getAspectRatio() : 0;
        // only videos with an unknown, square or landscape aspect ratio can be persistent
        return isDfpVideoAd() && !isDfpNativeMediationAd() && (aspectRatio == 0 || aspectRatio >= 1f);
    }

    public boolean isDfpVideoAd() {
        return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
    }

    public boolean isExpired(long now) {
        // Expires once at least ten minutes have passed since setTime. Example: time 1,000,000 and
        // now 1,600,000 differ by exactly 600,000 ms, so the ad is expired; a time of 0 never
        // expires.
        return time > 0 && (now - time) >= (DateUtils.MINUTE_IN_MILLIS * 10); // 10 minutes
    }

    public boolean isFacebookAd() {
        return ad_type != null && ad_type.equals(TYPE_FACEBOOK_NATIVE_AD);
    }

    public boolean isFullPage() {
        return ad_type != null && ad_type.equals(TYPE_FULL_PAGE);
    }

    public boolean isNative() {
        // Counts the plain native type, both network native types, video and standard as native;
        // full-page and no-ad do not qualify.
        return ad_type != null && (ad_type.equals(TYPE_NATIVE_AD) ||
                isFacebookAd() ||
                ad_type.equals(TYPE_GOOGLE_NATIVE_AD) ||
                isVast() ||
                ad_type.equals(AD_TYPE_INDUSTRY_STANDARD));
    }

    public boolean isNoAd() {
        // A missing ad_type counts as no ad.
        return ad_type == null || ad_type.equals(TYPE_NO_AD);
    }

    public boolean isThirdPartyNetworkAd() {
        // The redirect sub type counts only when ad_type is also non-null.
        return ad_type != null && (ad_type.equals(TYPE_GOOGLE_NATIVE_AD) ||
                isFacebookAd() ||
                SUB_TYPE_DFP_REDIRECT.equals(sub_type));
    }

    /**
     * Invalid when ad_type is missing, when a network native type has no placement_id, when a VAST
     * item arrives while VAST support is off, or when an isMraidAd item has no script. An ad with
     * no item passes once the first checks do.
     */
    public boolean isValid() {
        if (ad_type == null) {
            return false;
        } else if (requiresPlacementId() && placement_id == null) {
            return false;
        }

        if (item != null) {
            boolean isInvalidVast = item.isVast() && !AdVideoSupport.isVastEnabled();
            boolean isInvalidMraid = item.isMraidAd() && item.getScript() == null;
            return !isInvalidVast && !isInvalidMraid;
        } else {
            return true;
        }
    }

    public boolean isVast() {
        return ad_type != null && ad_type.equals(TYPE_VAST);
    }

    private boolean isDfpNativeMediationAd() {
        // Requires both a unified native ad object on the item and an adapter name found in
        // MEDIATION_ADAPTER_CLASS_NAMES.
        return item != null && item.getDfpUnifiedNativeAd() != null && isDfpMediationAd();
    }

    private boolean requiresPlacementId() {
        return isFacebookAd() || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public void setMediationAdapterClassName(String className) {
        mediationAdapterClassName = className;
    }

    /**
     * @param page The page this ad is on.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
