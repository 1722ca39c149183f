/*
 * A horizontal row of equal-width ad buttons, rebuilt by bind from the ad's button info, with a
 * dark gradient behind them unless the info disables it. setVideoInfo stores the ad whose video,
 * metrics and click handling a tap uses. A tap on a video-capable button opens the ad's video, and
 * any other tap follows the button's click URL and logs the click.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.service.AdManager;
import flipboard.service.Section;
import app.ads2.VideoActivityLauncher;

import java.util.List;

/**
 * The row of call-to-action buttons shown over a full page ad.
 */
public class AdButtonGroup extends LinearLayout {

    /**
     * Black at about 60% opacity.
     */
    private static final int GRADIENT_COLOR = 0x99000000;

    private Ad ad;
    private Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void bind(final Section section, Ad.ButtonInfo buttonInfo, final List<String> clickTrackingUrls) {
        // Rebinding replaces the earlier buttons instead of adding to them.
        removeAllViews();
        if (buttonInfo.disable_gradient) {
            setBackground(null);
        } else {
            // Fades from translucent black at the bottom to transparent at the top, darkening the
            // area behind the buttons.
            setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{GRADIENT_COLOR, 0}));
        }
        // The background is set even when there are no buttons.
        if (buttonInfo.buttons == null) {
            return;
        }
        for (final Ad.Button button : buttonInfo.buttons) {
            TextView buttonView = new TextView(getContext());
            buttonView.setText(button.text);
            buttonView.setTextColor(button.getColor());
            buttonView.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 makes the buttons share the row equally, e.g. a third each for
            // three buttons.
            addView(buttonView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(section, button, clickTrackingUrls);
                }
            });
        }
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        videoInfo = ad.video_info;
    }

    private void onButtonClicked(Section section, Ad.Button button, List<String> clickTrackingUrls) {
        // The video path needs a video-capable button and video info. It logs the tap-to-expand
        // metric when the ad has metric values, and opens the video only when it has a URL; this
        // path never uses click_url.
        if (button.video_supported && videoInfo != null) {
            AdMetricValues metricValues = ad.metric_values;
            if (metricValues != null) {
                AdManager.logBasicAdMetric(metricValues.getTap_to_expand(), ad, true, false);
            }
            if (videoInfo.url != null) {
                VideoActivityLauncher.launch(getContext(), videoInfo, section);
            }
        } else if (button.click_url != null) {
            // The context is cast to FlipboardActivity, so the view must sit in one or the cast
            // throws ClassCastException.
            AdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, button.click_url);
            AdManager.logAdClick(button.click_value, clickTrackingUrls, ad, false);
        }
    }
}
