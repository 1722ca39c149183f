/*
 * Holds the share context given at construction. When the picker sheet reports a chosen target, it
 * passes all of that context, together with the picked ActivityInfo, to
 * SocialHelper.onShareActivitySelected. It keeps no other state, and each pick leads to exactly
 * one forwarded call.
 */
package app.ads2;

import android.content.Intent;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Passes the picked share target on to SocialHelper together with the context of the share.
 */
public final class ShareActionListener implements IntentPickerSheetView.OnIntentPickedListener {
    /**
     * Passed on to SocialHelper unchanged with each pick, never called here.
     */
    public final IntentPickerSheetView.OnIntentPickedListener delegate;
    public final FeedItem feedItem;
    public final Section section;
    public final Intent intent;
    public final FlipboardActivity activity;
    public final String source;
    /**
     * Forwarded as is; its effect is decided inside SocialHelper.
     */
    public final boolean enabled;
    public final UsageEvent.Filter usageFilter;

    public ShareActionListener(FeedItem feedItem, Section section, Intent intent, FlipboardActivity activity, String source, boolean enabled, UsageEvent.Filter usageFilter, IntentPickerSheetView.OnIntentPickedListener delegate) {
        this.feedItem = feedItem;
        this.section = section;
        this.intent = intent;
        this.activity = activity;
        this.source = source;
        this.enabled = enabled;
        this.usageFilter = usageFilter;
        this.delegate = delegate;
    }

    @Override
    public final void onIntentPicked(IntentPickerSheetView.ActivityInfo item) {
        SocialHelper.onShareActivitySelected(feedItem, section, intent, activity, source, enabled, usageFilter, delegate, item);
    }
}
