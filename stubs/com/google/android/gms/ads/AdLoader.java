// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public final class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    /** Never loads: reports no fill to the ad listener on the main thread. */
    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public static final class Builder {
        private AdListener listener;

        public Builder(Context context, String adUnitId) {}

        /**
         * This and the builder's other for and with methods drop their arguments here, so no
         * loaded-ad listener is ever called; the Mobile Ads SDK calls the matching one when an ad
         * loads.
         */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { return this; }

        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) { return this; }

        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) { return this; }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() { return new AdLoader(listener); }
    }
}
