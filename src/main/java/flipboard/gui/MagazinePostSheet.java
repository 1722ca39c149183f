/*
 * Shows a bottom sheet for flipping a feed item into one of the user's magazines, with an optional
 * caption that can contain mentions. Picking a magazine in the embedded FlipMagazineSectionView,
 * or a MagazineTask arriving on the user event bus, calls submit. For an image with a non-network
 * source, submit first gets storage permission and uploads the local file. It then swaps sourceUrl
 * for the uploaded URL and runs again. A magazine flagged isDummyMagazine is created on the server
 * first. flipToMagazine then fills a usage event and submitFlap posts the item in the background,
 * and the sheet is dismissed on the main thread.
 */
package flipboard.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineTask;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.service.SectionRepositoryListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.JsonUtil;

import app.res3.IdRes;
import res.LayoutRes;
import app.res3.StringRes;

import events.EditionChangedEvent;
import flipboard.gui.ViewBindings;

import tools.ImageUpload;
import app.ads2.ShareUtils;

import app.usage.UsageEvents;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;

import kotlin.Unit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MagazinePostSheet {
  final FlipboardActivity activity;
  private final View rootView;
  private final UsageEvent.Filter filter;
  private OnDismissListener dismissListener;
  /**
   * Stays null until setListener is called, so both caption listeners check for null before
   * reporting an edit.
   */
  private OnEditListener listener;
  private FeedItem item;

  /**
   * Starts as the item's source URL and is replaced by the uploaded image URL once an upload
   * succeeds.
   */
  private String sourceUrl;
  /**
   * True while the image still has to be uploaded before flipping; it is cleared after a
   * successful upload so the next submit flips directly.
   */
  private boolean imageFeed;
  private String navFrom;
  private FLMentionEditText mentionEditText;
  private boolean promoted;

  private final Section section;

  public MagazinePostSheet(FlipboardActivity activity, Section section, FeedItem item, String caption, String navFrom,
      OnDismissListener listener, boolean promoted) {
    this(activity, section, item, caption, navFrom, listener, promoted, null);
  }

  public MagazinePostSheet(FlipboardActivity activity, Section section, final FeedItem item, String caption, String navFrom,
      OnDismissListener listener, boolean promoted, UsageEvent.Filter filter) {
    rootView = LayoutInflater.from(activity).inflate(LayoutRes.detail_social_fragment, activity.bottomSheet, false);
    LinearLayout magazineHolder = (LinearLayout) rootView.findViewById(IdRes.magazine_holder);
    mentionEditText = (FLMentionEditText) rootView.findViewById(IdRes.detail_social_fragment_caption);
    this.activity = activity;
    this.section = section;
    this.item = item;
    this.navFrom = navFrom;
    this.promoted = promoted;
    this.filter = filter;
    mentionEditText.addMentionWatcher(activity, "flipboard", null);
    mentionEditText.setText(caption);

    this.dismissListener = listener;
    this.sourceUrl = item.getSourceURL();
    imageFeed = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

    FlipMagazineSectionView magazineSectionView = new FlipMagazineSectionView(activity, section != null ? section.getRemoteId() : null,
        new kotlin.jvm.functions.Function1<Magazine, Unit>() {
          @Override
          public Unit invoke(Magazine magazine) {
            submit(magazine);
            return null;
          }
        });
    magazineHolder.addView(magazineSectionView.getContentView());
    mentionEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (MagazinePostSheet.this.listener != null) {
          MagazinePostSheet.this.listener.onEdit();
        }
      }
    });
    mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (MagazinePostSheet.this.listener != null && hasFocus) {
          MagazinePostSheet.this.listener.onEdit();
        }
      }
    });

    // Bound to rootView through ViewBindings.bindTo and observed on the main thread, so the submit
    // it triggers runs on the UI thread.
    User2.eventBus.events().compose(ViewBindings.bindTo(rootView)).observeOn(AndroidSchedulers.mainThread()).subscribe(new EditionChangedEvent<SectionRepositoryListener>() {
      @Override
      public void onNext(SectionRepositoryListener update) {
        super.onNext(update);
        if (update instanceof MagazineTask) {
          MagazineTask task = (MagazineTask) update;
          String remoteId = task.getMagazineRemoteId();
          Magazine magazine = null;
          // Matches the task's remote id against the user's magazines. The first match is
          // submitted, and an id with no local match is ignored.
          for (Magazine mag : FlipboardManager.requireInstance().getCurrentUser().getAllMagazines()) {
            if (mag.remoteid.equals(remoteId)) {
              magazine = mag;
              break;
            }
          }
          if (magazine == null) {
            return;
          }
          submit(magazine);
        }
      }
    });
  }

  private static void submitFlap(String text, final Magazine magazine, String referringURL, String sectionRemoteId, List<MentionLink> userIds,
      final UsageEvent usageEvent, final FeedItem item) {

    // Both the request and the map step run on an io thread, so the section refresh, flip count
    // change and usage event all happen off the main thread.
    FlipboardManager.requireInstance().getFlapClient().getClient().composeSocialPost(text,
        magazine.service, referringURL, sectionRemoteId, Collections.singletonList(magazine.magazineTarget), userIds).subscribeOn(Schedulers.io()).map(
        new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
          @Override
          public FlapObjectResult<String> apply(FlapObjectResult<String> v) {
            // Throwing turns an unsuccessful reply into an error, so onError shows the failure
            // toast and onNext never runs.
            if (!v.success) {
              throw new RuntimeException("Flap returned false");
            }
            Section section = FlipboardManager.requireInstance().getCurrentUser().findSectionByRemoteId(magazine.remoteid);
            if (section != null) {
              FeedUpdater.refreshSection(section, false, false);
            }
            FlipboardManager.requireInstance().getCurrentUser().adjustLocalFlipCount(true);
            usageEvent.submit(true);
            return v;
          }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new EditionChangedEvent<FlapObjectResult<String>>() {
      @Override
      public void onError(Throwable e) {
        Context contextLocal = FlipboardManager.requireInstance().getContext();
        boolean isOnline = FlipboardManager.requireInstance().getSyncManager().isConnected();

        CustomToast t = new CustomToast(contextLocal);
        // The message depends on connectivity at the moment of failure: a no-network text when
        // offline, and a general flip error otherwise.
        String message = isOnline ? contextLocal.getString(StringRes.flip_error_short) : contextLocal.getString(StringRes.flip_no_network_short);
        t.showMessage(message);
      }

      @Override
      public void onNext(FlapObjectResult<String> flapObjectResult) {
        Ad ad = item.getFlintAd();
        if (ad != null) {
          AdMetricValues values = ad.getMetricValues();
          if (values != null) {
            AdManager.logBasicAdMetric(values.getFlip(), ad, true, false);
          }
        }
      }
    });
  }

  private void createMagazine(Magazine magazine) {
    final FlipboardManager flipboardManager = FlipboardManager.requireInstance();
    FlapClient.FlapCallback<Map<String, Object>> cb = new FlapClient.FlapCallback<Map<String, Object>>() {
      @Override
      public void onSuccess(Map<String, Object> value) {
        // The reply's "magazine" map is round-tripped through JSON into a Magazine. If the map is
        // missing or does not parse, nothing is added, flipped or shown.
        Map<String, Object> magazineMap = CommonUtils.getMap(value, "magazine");
        if (magazineMap != null) {
          final Magazine magazine = JsonUtil.fromJson(JsonUtil.toJson(magazineMap), Magazine.class);
          if (magazine != null) {
            ShareUtils.submitMagazineUsageEvent(magazine, navFrom);
            flipboardManager.getCurrentUser().addMagazine(magazine);
            FlipboardManager.requireInstance().runOnMain(new Runnable() {
              @Override
              public void run() {
                flipToMagazine(magazine, promoted);
              }
            });
          }
        }
      }

      @Override
      public void onError(String message) {
        flipboardManager.runOnMain(new Runnable() {
          @Override
          public void run() {
            String error = !FlipboardManager.requireInstance().getSyncManager().isConnected() ? activity.getString(StringRes.flip_no_network_short)
                : activity.getString(StringRes.flip_error_short);
            activity.getToaster().showMessage(error);
          }
        });
      }
    };
    String url = magazine.link != null ? magazine.link.toString() : null;
    flipboardManager.getFeedFetcher().createMagazine(flipboardManager.getCurrentUser(), magazine.title, null, magazine.magazineVisibility, null, url, cb);
  }

  private Observable<FlapObjectResult<String>> uploadImage(String imageSrcUrl) {
    // The chain runs in a fixed order: the permission request, then PermissionCheckFunction, which
    // fails on denial and otherwise reserves an upload URL, then the upload itself.
    return activity.requestPermissionAsync("android.permission.READ_EXTERNAL_STORAGE").flatMap(new PermissionCheckFunction(this, imageSrcUrl)).flatMap(
        new Function<ImageUpload, Observable<FlapObjectResult<String>>>() {
          @Override
          public Observable<FlapObjectResult<String>> apply(ImageUpload v) {
            return FlipboardManager.requireInstance().getFlapClient().uploadImage(v);
          }
        });
  }

  void flipToMagazine(Magazine magazine, boolean promoted) {
    // The caption and mentions are read when the flip starts, so edits made before a magazine is
    // picked are included.
    List<MentionLink> mentionLinks = mentionEditText.getMentions();
    String text = mentionEditText.getStrippedText();

    UsageEvent usageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, null, -1);

    String remoteID = ShareUtils.stripAuthPrefix(magazine.remoteid);
    usageEvent.set(CommonEventData.type,
        magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
    usageEvent.set(CommonEventData.magazine_name, magazine.title);
    usageEvent.set(CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
    usageEvent.set(CommonEventData.magazine_id, remoteID);
    usageEvent.set(CommonEventData.refer_url, item.getReferUrl());
    // A caption that is empty after its mentions are stripped counts as a flip without caption.
    usageEvent.set(CommonEventData.method, (text.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption));

    if (promoted) {
      usageEvent.set(CommonEventData.promoted, true);
    }
    if (item.isSection() && item.getSection() != null) {
      usageEvent.set(CommonEventData.target_id, item.getSection().remoteid);
    }
    // number_items records how many magazines the user has, not how many items are flipped.
    int totalMagazines = FlipboardManager.requireInstance().getCurrentUser().getAllMagazines().size();
    usageEvent.set(CommonEventData.number_items, totalMagazines);
    usageEvent.set(CommonEventData.tap_count, mentionLinks.size()); //number of mentions
    usageEvent.set(CommonEventData.nav_from, navFrom);
    if (filter != null) {
      usageEvent.set(CommonEventData.filter, filter);
    }

    // This ad metric is logged when the flip starts, before the server answers.
    AdMetricValues metricValues = item.getAdMetricValues();
    if (metricValues != null) {
      AdManager.logBasicAdMetric(metricValues.getFlip(), item.getFlintAd(), true, false);
    }

    if (magazine.magazineIsDefault) {
      // Default magazines are tagged with "default_" plus their title, so one titled Travel is
      // logged as default_Travel.
      String magIDNew = BottomSheetUtil.concat("default_", magazine.title);
      usageEvent.set(CommonEventData.magazine_type, magIDNew);
    }

    String sectionRemoteId = section == null ? null : section.getRemoteId();
    submitFlap(text, magazine, sourceUrl, sectionRemoteId, mentionLinks, usageEvent, item);
    // Posted at once, before the background post finishes, so the confirmation appears even if
    // submitFlap later shows an error toast.
    CustomToast.postAlert(activity, String.format(activity.getString(StringRes.flip_note_flipped_confirmation), magazine.title));

  }

  void submit(final Magazine magazine) {
    if (imageFeed) {
      uploadImage(sourceUrl).compose(ViewBindings.bindTo(rootView)).compose(activity.newProgressBuilder().build()).subscribe(new EditionChangedEvent<FlapObjectResult<String>>() {

        @Override
        public void onError(Throwable t) {
          // A SecurityException means the storage permission was denied. The dialog's cancel
          // button closes the sheet, and its settings button opens the app's system settings page.
          // Any other failure only shows a toast and leaves the sheet open.
          if (t instanceof SecurityException) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity).setTitle(StringRes.post_external_image_failed).setMessage(StringRes.post_external_image_failed_message).setNegativeButton(
                StringRes.cancel_action, (dialog, which) -> onNegativeClick(dialog, which)).setPositiveButton(StringRes.settings,
                (dialog, which) -> onPositiveClick(dialog, which)).show();
          } else {
            CustomToast.postMessage(activity, activity.getResources().getString(StringRes.flip_error_short));
          }
        }

        @Override
        public void onNext(FlapObjectResult<String> flapObjectResult) {
          // Swapping in the uploaded URL and clearing imageFeed makes the recursive call take the
          // direct branch, so no second upload runs.
          sourceUrl = flapObjectResult.result;
          imageFeed = false;
          submit(magazine);
        }

        private void onNegativeClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          dismissListener.onDismiss();
        }

        private void onPositiveClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Starts the settings screen only if some activity resolves the intent, which avoids an
          // ActivityNotFoundException.
          if (!activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            activity.startActivity(intent);
          }
        }
      });
    } else {
      if (magazine.isDummyMagazine) {
        createMagazine(magazine);
      } else {
        flipToMagazine(magazine, promoted);
      }
      // The sheet is dismissed as soon as the create or flip call starts, without waiting for the
      // server's reply.
      FlipboardManager.requireInstance().runOnMain(new Runnable() {
        @Override
        public void run() {
          dismissListener.onDismiss();
        }
      });
    }
  }

  public interface OnDismissListener {
    void onDismiss();
  }

  public interface OnEditListener {
    void onEdit();
  }

  public View getRootView() {
    return rootView;
  }

  public void setListener(OnEditListener listener) {
    this.listener = listener;
  }
}
