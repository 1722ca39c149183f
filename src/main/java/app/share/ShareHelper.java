/*
 * Turns a feed item into an outgoing Android share. createSharePackage can render a
 * ShareImageFrame to a cached JPEG, wraps the item in a SharePackage, shortens its links on the io
 * scheduler and builds the share text. It then hands the package, on the main thread, to an SMS,
 * WhatsApp or generic intent and submits a share usage event. Each stage fills the same mutable
 * SharePackage in place, so the merged section and item shortening requests write different fields
 * of one instance. A shortening failure is swallowed and leaves its fields unset, and the text
 * builders then fall back to the item's source URL. The image frame is inflated and bound at once,
 * but the network calls and the intent launch wait until the returned Observable is subscribed.
 */
package app.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import app.ads2.ShareUtils;
import app.res3.StringIds;
import app.res3.StringRes;
import app.usage.UsageEvents;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.CustomToast;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.service.FlipboardManager;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * Holds no state; every member is static.
 */
public final class ShareHelper {

    /**
     * Inflates a ShareImageFrame, binds the item to it and returns an Observable that handles each
     * ready event of the frame. For each event it draws the frame into an RGB_565 bitmap of the
     * frame's measured size, saves that through saveBitmapToUri and emits the resulting content
     * Uri. The drawing and saving run only once the returned Observable is subscribed.
     */
    public static Observable<Uri> createShareImageUri(final FlipboardActivity activity, Section section, FeedItem item, boolean isFacebook) {
        // Inflated with no parent, so this code never attaches the frame to a view hierarchy; it
        // is only drawn into a bitmap.
        ShareImageFrame shareImage = (ShareImageFrame) activity.getLayoutInflater().inflate(StringIds.share_image_frame, null);
        Observable<Uri> uriObservable = shareImage.getReadyEvents().map(new Function<ShareImageFrame, Uri>() {
            @Override
            public Uri apply(ShareImageFrame frame) {
                // Bitmap.createBitmap rejects a zero width or height, so the frame must already be
                // measured when it signals ready.
                Bitmap bitmap = Bitmap.createBitmap(frame.getMeasuredWidth(), frame.getMeasuredHeight(), Bitmap.Config.RGB_565);
                frame.draw(new Canvas(bitmap));
                Uri imageUri = saveBitmapToUri(bitmap, activity);
                // The bitmap is not used after saving, so its pixel memory is released as soon as
                // saveBitmapToUri returns.
                bitmap.recycle();
                return imageUri;
            }
        });
        // bindItem runs right away, before anyone subscribes; the ReplaySubject behind
        // getReadyEvents keeps a ready event emitted in the meantime and replays it to the later
        // subscriber.
        shareImage.bindItem(section, item, isFacebook);
        return uriObservable;
    }


    /**
     * Picks the first matching template in this order: public magazine, topic feed, public profile
     * (each only when a section short URL exists), then section items, then the plain item
     * template. The title is used only when no image is attached and the item has one. For
     * example, with hasImage true the magazine case formats share_magazine_item with three
     * arguments instead of the four of share_magazine_item_with_title.
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortenItemUrl, String shortenSectionUrl, boolean hasImage) {
        // A null or empty shortened item URL falls back to the item's source URL.
        if (TextUtils.isEmpty(shortenItemUrl)) {
            shortenItemUrl = item.getSourceURL();
        }
        boolean hasTitle = !hasImage && item.getTitle() != null;
        if (shortenSectionUrl != null && section.isMagazine() && !section.isPrivate()) {
            return hasTitle ? MessageFormatter.format(activity.getString(StringRes.share_magazine_item_with_title), item.getTitle(), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl) : MessageFormatter.format(activity.getString(StringRes.share_magazine_item), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl);
        }
        if (shortenSectionUrl != null && section.isTopicFeed()) {
            return hasTitle ? MessageFormatter.format(activity.getString(StringRes.share_topic_item_with_title), item.getTitle(), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl) : MessageFormatter.format(activity.getString(StringRes.share_topic_item), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl);
        }

        if (shortenSectionUrl != null && section.isProfile() && !section.isPrivate()) {
            return hasTitle ? MessageFormatter.format(activity.getString(StringRes.share_profile_item_with_title), item.getTitle(), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl) : MessageFormatter.format(activity.getString(StringRes.share_profile_item), shortenItemUrl, section.getDisplayTitle(), shortenSectionUrl);
        }

        // Section items ignore both shortened URLs and use the item's source URL under a category
        // header, with an empty subtitle and newline separators.
        if (item.isSection()) {
            return buildShareHeader(activity, (item.getSection() != null) ? item.getSection().feedType : item.getFeedType(), (item.getTitle() != null) ? item.getTitle() : "", "", item.getSourceURL(), "\n");
        }
        return hasTitle ? MessageFormatter.format(activity.getString(StringRes.share_item_with_title), item.getTitle(), shortenItemUrl) : MessageFormatter.format(activity.getString(StringRes.share_item), shortenItemUrl);
    }

    /**
     * Joins a category label, title, subtitle and URL with splitter, leaving out empty parts.
     * Example: feedType "topic", title "Space", empty subtitle, URL u and splitter "\n" give the
     * topic label, two newlines, "Space", one newline, then u.
     */
    private static String buildShareHeader(Activity activity, String feedType, String title, String subtitle, String URL, String splitter) {
        String shareText = "";
        // 0 means no label; an empty or unrecognised feed type leaves it at 0, so no label line is
        // written.
        int category = 0;
        if (!TextUtils.isEmpty(feedType)) {
            switch (feedType) {
                case "magazine":
                    category = StringRes.section_type_magazine;
                    break;
                case "bundle":
                    category = StringRes.section_type_bundle;
                    break;
                case "profile":
                    category = StringRes.section_type_profile;
                    break;
                case "topic":
                    category = StringRes.section_type_topic;
                    break;
            }
        }

        if (category != 0) {
            shareText = activity.getString(category) + splitter + splitter;
        }
        if (!TextUtils.isEmpty(title)) {
            shareText += title + splitter;
        }
        if (!TextUtils.isEmpty(subtitle)) {
            shareText += subtitle + splitter;
        }
        // The URL always comes last and gets no trailing splitter.
        shareText += URL;

        return shareText;
    }

    /**
     * Builds and sends a share to targetApp, whose component must be set because its package name
     * is read both here and at dispatch. It emits the finished SharePackage after the intent is
     * started and the usage event submitted. usageNavFrom, usageIsPromoted and filter only affect
     * that event.
     */
    public static Observable<?> createSharePackage(final FlipboardActivity activity, final Section section, final FeedItem item, final Intent targetApp, final String usageNavFrom, final boolean usageIsPromoted, final UsageEvent.Filter filter) {
        String packageName = targetApp.getComponent().getPackageName();
        // Passed on to the image frame's bindItem; it is true for every target package other than
        // com.facebook.orca.
        final boolean isFacebook = !"com.facebook.orca".equals(packageName);
        Observable<Uri> imageUriObservable;
        // A rendered image is made only for flipmag items that have an image. Otherwise Uri.EMPTY
        // marks "no image", since RxJava 3 emissions cannot be null.
        if (item.getAvailableImage() != null && item.isFlipmagItem()) {
            imageUriObservable = createShareImageUri(activity, section, item, isFacebook);
        } else {
            imageUriObservable = Observable.just(Uri.EMPTY);
        }

        return imageUriObservable
                .map(new Function<Uri, SharePackage>() {
                    @Override
                    public SharePackage apply(Uri uri) {
                        SharePackage sharePackage = new SharePackage();
                        // Identity comparison with the Uri.EMPTY constant turns the marker back
                        // into a null imageUri.
                        sharePackage.imageUri = (uri == Uri.EMPTY) ? null : uri;
                        sharePackage.id = item.getIdString();
                        sharePackage.sourceURL = item.getSourceURL();
                        return sharePackage;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(ShareHelper.createShareChain(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        boolean hasImage = sharePackage.imageUri != null;
                        // Uses whichever short URLs were set; unset ones make buildShareText fall
                        // back as described there.
                        sharePackage.text = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, hasImage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        String shareTarget = targetApp.getComponent().getPackageName();
                        // Messaging apps and WhatsApp get the prepared package text. Every other
                        // target goes through fillShareIntent, which builds its own subject and
                        // body from the item.
                        switch (shareTarget) {
                            case "com.google.android.talk":
                            case "com.google.android.apps.messaging":
                            case "com.android.mms":
                                sendSmsShare(activity, sharePackage, shareTarget);
                                break;
                            case "com.whatsapp":
                                sendWhatsAppShare(activity, sharePackage);
                                break;
                            default:
                                fillShareIntent(targetApp, sharePackage, activity, item);
                                break;
                        }

                        // Track the share event.
                        UsageEvent event = UsageEvents.createItemEvent(
                                item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.share,
                                section,
                                item,
                                shareTarget,
                                -1);

                        // For shared sections the event's method field carries the section's
                        // remote id.
                        if (item.isSection() && item.getSection() != null) {
                            event.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }

                        // promoted and filter are set only when present, so otherwise the event
                        // leaves them out.
                        if (usageIsPromoted) {
                            event.set(UsageEvent.CommonEventData.promoted, true);
                        }

                        // nav_from is set in every case, even when usageNavFrom is null.
                        event.set(UsageEvent.CommonEventData.nav_from, usageNavFrom);

                        if (filter != null) {
                            event.set(UsageEvent.CommonEventData.filter, filter);
                        }

                        event.submit(true);

                    }
                });
    }

    /**
     * Requests a permalink for the section's remote id, title and image URL and writes it into
     * sp.sectionUrl, returning the same package object. The request itself is subscribed on the io
     * scheduler.
     */
    static Observable<SharePackage> shortenSectionUrl(Section section, final SharePackage sp) {
        return FlipboardManager.requireInstance().getFlapClient().getService()
                .shortenSection(section.getRemoteId(), section.getDisplayTitle(), section.getImageUrl(), null, null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenSectionResponse response) {
                        sp.sectionUrl = response.getPermalink();
                        return sp;
                    }
                });
    }

    /**
     * Fills sp.shortURL from the link shortener and returns sp itself. Non-section items ask for
     * both links and also get a preview link. Section items get only the single shortened result
     * and leave shortFlipboardPreviewUrl untouched.
     */
    static Observable<SharePackage> shortenItemUrl(FlipboardActivity activity, final SharePackage sp, FeedItem item) {
        if (!item.isSection()) {
            return FlipboardManager.requireInstance().getFlapClient()
                    .shortenUrlBothLinks(activity, null, sp.sourceURL, item.getId())
                    .map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse response) {
                            // The direct article link becomes shortURL, which buildShareText and
                            // fillShareIntent use in place of the source URL.
                            sp.shortURL = response.getArticleDirectLink();
                            sp.shortFlipboardPreviewUrl = response.getArticlePreviewLink();
                            return sp;
                        }
                    });
        } else {
            return FlipboardManager.requireInstance().getFlapClient().shortenUrl(activity, null, sp.sourceURL, null).map(new Function<ShortenURLResponse, SharePackage>() {
                @Override
                public SharePackage apply(ShortenURLResponse response) {
                    sp.shortURL = response.result;
                    return sp;
                }
            });
        }
    }

    /**
     * Completes the target app's intent with subject, body, type and optional image, then starts
     * it. Mail targets, found by "mail" anywhere in the component name, get an HTML body from the
     * excerpt, an app download footer and the image when one exists. All other targets get plain
     * text and never receive the image. Only the package's short URLs and image are used, not its
     * prepared text.
     */
    static void fillShareIntent(Intent shareAppIntent, SharePackage sharePackage, FlipboardActivity activity, FeedItem item) {
        String url = sharePackage.shortURL;
        // Falls back to the source URL when no short URL was set.
        if (url == null) {
            url = item.getSourceURL();
        }

        String shortFlipboardPreviewUrl = sharePackage.shortFlipboardPreviewUrl;
        // Opens the target as its own document in recents instead of inside this app's task.
        shareAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        final String title;
        String subject = null;
        // Status items get a subject naming author and service, with the tweet wording only for
        // twitter, and no title. Every other item uses its title, or an empty string when it has
        // none.
        if (item.isStatus()) {
            String format = activity.getString(StringRes.share_status_subject_format);
            String name = item.getAuthorDisplayName();
            String service = CommonUtils.capitalize(item.getService());

            if ("twitter".equalsIgnoreCase(service)) {
                subject = MessageFormatter.format(format, activity.getString(StringRes.share_status_tweet), name, service);
            } else {
                subject = MessageFormatter.format(format, activity.getString(StringRes.share_status_update), name, service);
            }
            title = null;
        } else {
            // The checks run in this order and the first match wins; any item that is not a post,
            // video, image, album, audio or section keeps a null subject, so no EXTRA_SUBJECT is
            // added.
            title = item.getTitle() != null ? item.getTitle() : "";
            if (item.isPost()) {
                String prefix = activity.getString(StringRes.share_prefix_post);
                subject = MessageFormatter.format("%s: %s", prefix, title);
            } else if (item.isVideo()) {
                subject = MessageFormatter.format("%s: %s", activity.getString(StringRes.share_prefix_video), title);
            } else if (item.isImage()) {
                subject = MessageFormatter.format("%s: %s", activity.getString(StringRes.share_prefix_image), title);
            } else if (item.isAlbum()) {
                subject = MessageFormatter.format("%s: %s", activity.getString(StringRes.share_prefix_album), title);
            } else if (item.isAudio()) {
                subject = MessageFormatter.format("%s: %s", activity.getString(StringRes.share_prefix_audio), title);
            } else if (item.isSection()) {
                subject = MessageFormatter.format(activity.getString(StringRes.share_section_subject_format), title);
            }
        }

        if (subject != null) {
            shareAppIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // ComponentName.toString includes both the package and the class name, so the mail and
        // Samsung checks can match either one.
        String packageName = shareAppIntent.getComponent().toString();
        String body;

        boolean html = false;
        if (packageName.toLowerCase(Locale.US).contains("mail")) {
            // set body to article excerpt if available
            String excerpt = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(excerpt)) {
                shareAppIntent.setType("text/html");
                // Removes every U+00AD character before the length is measured.
                excerpt = excerpt.replaceAll(String.valueOf('\u00AD'), "");
                // Caps the excerpt at 300 characters; for example, a 450-character excerpt becomes
                // its first 297 characters followed by "...".
                if (excerpt.length() > 300) {
                    excerpt = MessageFormatter.format("%s...", excerpt.substring(0, 297));
                }
                body = excerpt;
            } else {
                body = null;
            }
            // Set even without an excerpt, so every mail target gets the HTML footer.
            html = true;
        } else {
            if (item.isStatus()) {
                body = item.getPlainText();
            } else {
                body = item.getTitle();
            }

            // avoid pushing the title into the body when the subject already contains it
            if (packageName.toLowerCase(Locale.US).contains("samsung.android.messaging")) {
                if (subject != null && body != null && body.equals(item.getTitle()) && subject.contains(body)) {
                    body = null;
                }
            }
            shareAppIntent.setType("text/plain");
        }

        // prepare body for sharing
        String feedType;
        // The feed type comes from the item's section object when there is one, the same choice
        // buildShareText makes.
        if (item.isSection() && item.getSection() != null) {
            feedType = item.getSection().feedType;
        } else {
            feedType = item.getFeedType();
        }

        final String content;
        // An empty body gives just the link: an HTML anchor for mail, a section header for mail
        // sections, or the bare URL otherwise. A body with no URL in it gets the link appended,
        // and non-section mail gets both direct and preview links. A body that already contains a
        // URL is sent unchanged.
        if (TextUtils.isEmpty(body)) {
            content = html ?
                    (
                            item.isSection()
                                    ? buildShareHeader(activity, feedType, title, item.getDescription(), url, "<br />")
                                    : MessageFormatter.format("<a href=%s>%s</a>", url, url))
                    :
                    url;
        } else if (BottomSheetUtil.findUrls(body, 0).isEmpty()) {
            if (html) {
                content = (item.isSection())
                        ? buildShareHeader(activity, feedType, title, item.getDescription(), url, "<br />")
                        : MessageFormatter.format("%s<br/><br/>%s<br/><a href=%s>%s</a><br/><br/>%s<br/><a href=%s>%s</a>", body, activity.getString(StringRes.share_direct_link_label), url, url, activity.getString(StringRes.share_preview_link_label), shortFlipboardPreviewUrl, shortFlipboardPreviewUrl);
            } else {
                // Plain targets get body, a blank line, then the link; a title T with URL u gives
                // "T\n\nu".
                content = MessageFormatter.format("%s\n\n%s", body, url);
            }
        } else {
            content = body;
        }

        if (html) {
            String appDownloadUrl;
            // The footer's download URL is chosen by checking bundle feed type first, then section
            // items, then all other items.
            if ("bundle".equals(feedType)) {
                appDownloadUrl = ServiceConfig.current().getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                appDownloadUrl = ServiceConfig.current().getAppDownloadUrlForShareMagazine();
            } else {
                appDownloadUrl = ServiceConfig.current().getAppDownloadUrlForShareItem();
            }
            String footer = MessageFormatter.format(activity.getString(StringRes.share_app_download_format), appDownloadUrl) + "<br />" + appDownloadUrl;
            // The HTML is parsed into a Spanned, so EXTRA_TEXT carries styled text rather than raw
            // tags.
            Spanned text = Html.fromHtml(MessageFormatter.format("%s<br/><br/>%s", content, footer));
            shareAppIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (sharePackage.imageUri != null) {
                shareAppIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                // image/jpeg replaces any type set earlier, including text/html.
                shareAppIntent.setType("image/jpeg");
            }
        } else {
            shareAppIntent.putExtra(Intent.EXTRA_TEXT, content);
        }
        activity.startActivity(shareAppIntent);
    }

    /**
     * Sends the prepared text to a messaging app, limited to packageName when one is given. The
     * text goes into both the sms_body extra and EXTRA_TEXT. With an image, the type is image/jpeg
     * and the Uri goes in EXTRA_STREAM.
     */
    static void sendSmsShare(Activity activity, SharePackage sharePackage, String packageName) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (packageName != null) {
            shareIntent.setPackage(packageName);
        }

        shareIntent.putExtra("sms_body", sharePackage.text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        // Lets the receiving app read the image's FileProvider content Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(shareIntent);
    }

    /**
     * Same payload as the SMS path but fixed to the WhatsApp package, with no sms_body extra.
     */
    static void sendWhatsAppShare(Activity activity, SharePackage sharePackage) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            intent.setType("image/jpeg");
        } else {
            intent.setType("text/plain");
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When WhatsApp is not installed, startActivity throws ActivityNotFoundException, and that
        // turns into a toast instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new CustomToast(activity, "WhatsApp is not installed.").show();
        }
    }

    /**
     * Returns the flatMap step that shortens links for a package. Section items skip the network
     * and reuse the source URL as the short URL. Without a section, only the item link is
     * shortened; otherwise the section and item requests are merged. Each request maps an error to
     * the unchanged package, so the step never emits an error and failed links simply stay unset.
     */
    public static Function<SharePackage, Observable<SharePackage>> createShareChain(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sp) {
                final Function<Throwable, SharePackage> onError = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sp;
                    }
                };

                if (item.isSection()) {
                    sp.shortURL = sp.sourceURL;
                    return Observable.just(sp);
                } else if (section == null) {
                    return ShareHelper.shortenItemUrl(activity, sp, item)
                            .onErrorReturn(onError);
                } else {
                    // Both requests emit the same sp object. takeLast(1) waits for both to
                    // complete and passes on at most the last emission, so downstream sees one
                    // package carrying both URLs and sends at most one intent.
                    return Observable.merge(
                            ShareHelper.shortenSectionUrl(section, sp)
                                    .onErrorReturn(onError),
                            ShareHelper.shortenItemUrl(activity, sp, item)
                                    .onErrorReturn(onError)
                    ).takeLast(1);
                }
            }
        };
    }

    /**
     * Writes the bitmap as a JPEG named after the current time in milliseconds in a share_images
     * cache file. It returns a FileProvider content Uri for that file, using the
     * file_provider_authority string as authority. A null bitmap, or no cache file, gives null.
     */
    static Uri saveBitmapToUri(Bitmap bitmap, Activity activity) {
        if (bitmap == null) {
            return null;
        }
        File imageFile = BottomSheetUtil.getCacheFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
        Uri imageUri = null;
        if (imageFile != null) {
            ShareUtils.saveBitmapAsJpeg(bitmap, imageFile);
            imageUri = FileProvider.getUriForFile(activity, activity.getResources().getString(StringRes.file_provider_authority), imageFile);
        }
        return imageUri;
    }
}
