/*
 * Shows an in-feed prompt asking the user to rate the app, with yes, no and feedback controls.
 * onFinishInflate looks up the child views and wires their clicks to onRateAccepted, onRateDenied
 * and openFeedback, so those handlers rely on inflation having finished first. Both rating answers
 * store the choice under "rate_state" in prefs and on the current user, then submit a usage event
 * that carries the "rate_me_shown_count" pref. Accepting opens a rating URL and later shows a
 * thank-you message. Denying animates the buttons out and the feedback link in.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.usage.UsageEvent;

import flipboard.service.ActivityUtil;

import res.R;

public class RateMeItemView extends FrameLayout implements ItemView {

  /**
   * Assigned by bind and returned by getItem; it stays null until bind runs.
   */
  private FeedItem item;
  View yesButton;
  View noButton;
  View feedbackButton;
  TextView titleText;
  TextView thankYouText;
  private FLTextView feedbackLinkText;


  public RateMeItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void onRateDenied() {
    FlipboardManager.getInstance().getPrefs().edit().putString("rate_state", "no").apply();
    FlipboardManager.getInstance().getCurrentUser().setRateState("no");

    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
    event.set(UsageEvent.CommonEventData.type, "rate_app");
    event.set(UsageEvent.CommonEventData.target_id, "rate denied");
    // number_items reports how many times the prompt has been shown, and falls back to 0 when the
    // pref was never written.
    int shownCount = FlipboardManager.getInstance().getPrefs().getInt("rate_me_shown_count", 0);
    event.set(UsageEvent.CommonEventData.number_items, shownCount);
    event.submit();

    // animate swap to asking for feedback
    titleText.setText(getResources().getString(R.string.rate_me_disappoint_title));

    // Turning off child clipping lets children keep drawing when the animations move them past
    // this view's bounds.
    setClipChildren(false);

    // The yes and no buttons slide down by their own height and the feedback button slides up, all
    // fading to alpha 0 over 400 ms.
    yesButton.animate().translationY(yesButton.getHeight()).alpha(0)
            .setDuration(400).start();
    noButton.animate().translationY(noButton.getHeight()).alpha(0)
            .setDuration(400).start();
    feedbackButton.animate().translationY(-feedbackButton.getHeight()).alpha(0)
            .setDuration(400).start();

    titleText.setVisibility(VISIBLE);
    feedbackLinkText.setVisibility(VISIBLE);

    // The title and link start one own height away and fully transparent, then animate back to
    // rest. Heights come from the current layout, so before layout they are 0 and the views only
    // fade in.
    titleText.setTranslationY(titleText.getHeight());
    feedbackLinkText.setTranslationY(-feedbackLinkText.getHeight());
    titleText.setAlpha(0.f);
    feedbackLinkText.setAlpha(0.f);
    titleText.animate().alpha(1).translationY(0)
            .setDuration(400).start();
    feedbackLinkText.animate().alpha(1).translationY(0)
            .setDuration(400).start();

    // The 400 ms delay matches the animation duration, so this redraw happens once the swap has
    // finished.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        invalidate();
      }
    }, 400);
  }

  public void onRateAccepted() {
    FlipboardManager.getInstance().getPrefs().edit().putString("rate_state", "yes").apply();
    FlipboardManager.getInstance().getCurrentUser().setRateState("yes");
    ConfigSetting config = ServiceConfig.getConfigSetting();
    Uri uri;
    // isBoxer picks the briefing rating URL; every other case uses the general rating URL.
    if (FlipboardManager.getInstance().isBoxer()) {
      uri = Uri.parse(config.getAppRatingBriefingURL());
    } else {
      uri = Uri.parse(config.getAppRatingURL());
    }

    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    getContext().startActivity(intent);

    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
    event.set(UsageEvent.CommonEventData.type, "rate_app");
    event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
    int numberOfRateMeDialogsShown = FlipboardManager.getInstance().getPrefs().getInt("rate_me_shown_count", 0);
    event.set(UsageEvent.CommonEventData.number_items, numberOfRateMeDialogsShown);
    event.submit();

    // The same shown count goes to Firebase as "quantity" on the "willing_to_rate" event.
    Bundle params = new Bundle();
    params.putInt("quantity", numberOfRateMeDialogsShown);
    FlipboardManager.getInstance().getFirebaseAnalytics()
            .logEvent("willing_to_rate", params);

    // After one second the title and thank-you texts show. The buttons become INVISIBLE rather
    // than GONE, so they still hold their layout space.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        titleText.setText(getResources().getString(R.string.rate_me_title));
        thankYouText.setText(getResources().getString(R.string.rate_me_thank_you));

        titleText.setVisibility(VISIBLE);
        thankYouText.setVisibility(VISIBLE);
        yesButton.setVisibility(INVISIBLE);
        noButton.setVisibility(INVISIBLE);
        feedbackButton.setVisibility(INVISIBLE);
      }
    }, 1000);

  }

  /**
   * The view must sit in an Activity context, because any other context makes this cast throw
   * ClassCastException.
   */
  public void openFeedback() {
    ActivityUtil.showFeedback(
            (Activity) getContext(),
                    "layout");
  }

  @Override
  public FeedItem getItem() {
    return item;
  }

  @Override
  public void bind(Section section, Section referringSection, FeedItem item) {
    this.item = item;

    // The background colour is resolved on every bind through ContextCompat, which works across
    // API levels.
    this.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.rate_me_background));
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    yesButton = findViewById(R.id.add_button);
    yesButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onRateAccepted();
      }
    });
    noButton = findViewById(R.id.story_group_cover_menu_button);
    noButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onRateDenied();
      }
    });

    // This is the same view that is stored in feedbackLinkText below, so link clicks open
    // feedback.
    findViewById(R.id.feedback_link).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFeedback();
      }
    });

    feedbackButton = findViewById(R.id.feedback_link_button);
    titleText = findViewById(R.id.rate_me_title);
    thankYouText = findViewById(R.id.rate_me_thank_you);
    feedbackLinkText = findViewById(R.id.feedback_link);
    // OR-ing in UNDERLINE_TEXT_FLAG underlines the link and keeps the paint flags it already had.
    feedbackLinkText.setPaintFlags(feedbackLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
  }

  /**
   * Left empty, so callers cannot attach action listeners to this item.
   */
  @Override
  public void setActionClickListener(int actionViewId, OnClickListener listener) {
  }

  @Override
  public boolean onPageOffsetChange(int offset) {
    return false;
  }

  public boolean isExpandable() {
    return false;
  }

  @Override
  public View getView() {
    return this;
  }
}
