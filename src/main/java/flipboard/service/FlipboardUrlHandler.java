/*
 * Routes incoming deep links and intents to the app's screens. Entry comes either from onCreate,
 * which picks a navigation source and referrer from the launching intent, or from the static
 * handleUrl. Both go through handleUrlInternal. It first serves system intent actions, then
 * host-less URIs, then the "sstream" storyitem scheme, then links on the app's web domain, then
 * short links, and finally hands the app's own scheme to handleFlipboardScheme, which switches on
 * the lower-cased host. Every branch reports whether it handled the link. A false result makes
 * onCreate open LaunchActivity instead, and onCreate always finishes itself afterwards.
 */
package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.adjust.sdk.Adjust;

import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import app.android.util.WebUtils;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.RecommendedTopicListItem;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.gui.CustomToast;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.RaldaTecActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.remoteservice.ExternalLibraryRouter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityIntents;

import kotlin.jvm.functions.Function1;

import events.EditionChangedEvent;

import ki.NglExperiment;

import app.ads2.FlipLog;
import app.ads2.FlipboardOpener;
import app.ads2.LinkOpener;
import app.ads2.SignInHelper;

import okhttp3.HttpUrl;

import app.res3.StringRes;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import notifications.NotificationSender;

import kotlin.Unit;

/**
 * Has no layout of its own: onCreate dispatches the intent's data and then always calls finish, so
 * the activity only passes the user on to other screens.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Entry point for callers that already hold a URI. It always marks the link as internal and
     * never as openedBySeneca. Returns true when some screen or action was started for the link.
     */
    public static boolean handleUrl(Context context, Uri uri, String navFrom, Intent intent) {
        return handleUrlInternal(context, uri, navFrom, intent, true, false);
    }

    /**
     * The checks run in a fixed order, and the first match wins. A non-hierarchical URI is
     * rejected before the intent actions are looked at. For example, an opaque URI like "mailto:x"
     * returns false even when the intent carries a search action.
     */
    private static boolean handleUrlInternal(final Context context, Uri uri, String navFrom, Intent intent, boolean isInternal, boolean openedBySeneca) {
        if (uri != null) {
            // Check the validity of URI.
            if (!uri.isHierarchical()) return false;

            // Records the raw link string on the manager before any routing happens. It is only
            // reached for non-null, hierarchical URIs.
            FlipboardManager.requireInstance().setUrl(uri.toString());
        }

        // The user id goes through FlipLog.mask before it is written to the debug log; the URI
        // itself is logged as is.
        FlipLog.logStatic(FlipLog.Level.DEBUG, "Handle url, app user id is %s, url is %s", FlipLog.mask(5, FlipboardManager.requireInstance().getUser().uid), uri);

        // Any link that carries an adjust_reftag query value submits an enter event as an
        // existing-user deep link. This is only tracking: routing then continues normally.
        if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, uri.toString())
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                    .submit();
        }

        // Intent actions take priority over the URI's host. Each matching action returns true no
        // matter what the data URI contains.
        if (intent != null) {
            // Voice or assistant search: the query extra is opened in the search screen, but only
            // once first launch is over.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                if (!FlipboardManager.requireInstance().isFirstLaunch()) {
                    SearchPhoneActivity.launch(context, intent.getStringExtra(SearchManager.QUERY));
                } else {
                    // Still in first launch, so go back to the launch activity
                    Toast.makeText(context, MessageFormatter.format(context.getString(StringRes.invalid_user_interaction),
                            context.getString(StringRes.app_name)), Toast.LENGTH_SHORT).show();
                    // CLEAR_TOP together with SINGLE_TOP reuses a LaunchActivity that is already
                    // on the stack instead of stacking a second one.
                    final Intent launchIntent = new Intent(context, LaunchActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launchIntent);
                }
                // Returns true in both sub-branches. A search started during first launch counts
                // as handled even though only a toast and the launch screen were shown.
                return true;
            } else if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(intent.getAction())) {
                // Handle REDUCE DATA USAGE requests
                FLPreferenceActivity.startWithScreen(context, FLPreferenceActivity.TargetScreen.ReduceDataUsage);
                // The system's data-usage settings entry opens directly on the reduced-data
                // preference screen.
                return true;
            } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                FLPreferenceActivity.startWithScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                return true;
            } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())) {
                // Widget configuration requests open the widget preference screen.
                FLPreferenceActivity.startWithScreen(context, FLPreferenceActivity.TargetScreen.Widget);
                return true;
            }

        }

        // Without a host there is nothing to route: just open the launch activity.
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            // NEW_TASK allows the start from a non-activity context, and CLEAR_TOP drops screens
            // above an existing launch activity.
            Intent i = LaunchActivity.createIntent(context, navFrom);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Tracks whether a confirmation email was passed along. The follow-up continueLaunch
            // call is skipped in that case.
            boolean emailPresent = false;
            if (uri != null) {
                String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                // Blank values count as absent, so a link with "confirmedEmailAddress=" and
                // nothing after it adds no extra.
                if (!CommonUtils.isBlank(confirmedEmailAddress)) {
                    i.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    emailPresent = true;
                }

            }

            context.startActivity(i);
            // continueLaunch needs an Activity, so a plain Context only gets the launch intent.
            // The call is posted through the manager, so it runs after the current call returns,
            // not inline.
            if (!emailPresent && context instanceof Activity) {
                final Activity activity = (Activity) context;
                FlipboardManager.requireInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ActivityIntents.continueLaunch(activity, navFrom);
                    }
                });
            }

            return true;
        } else if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
            FlipLog.logStatic(FlipLog.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());

            String itemID = uri.getLastPathSegment();
            String sectionID = uri.getQueryParameter("source");
            // item_section_id wins over source. When it is absent, both ids are the same, and the
            // origin-section block below is skipped.
            String itemSectionID = uri.getQueryParameter("item_section_id");

            // fall back to the source section when no item section is given
            if (itemSectionID == null) {
                itemSectionID = sectionID;
            }

            // if we have no section, generate a twitter section
            Section section = FlipboardManager.requireInstance().getUser().findSection(itemSectionID);
            // Unknown sections get a temporary local section built from the link's title, imageURL
            // and private values. private is set only for the exact lowercase "true", so "TRUE"
            // gives a public section.
            if (section == null) {
                section = new Section(itemSectionID, null, uri.getQueryParameter("title"), "twitter", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));

                // cache locally
                FlipboardManager.requireInstance().getUser().addTempSection(section);
            }

            // The item intent takes the item section id. The extras below mark it as opened from
            // this link path and ask the section to fetch new content.
            Intent i = ActivityIntents.createItemIntent(context, itemID, itemSectionID, false, navFrom);
            i.putExtra("section_fetch_new", true);
            i.putExtra("extra_launched_by_sstream", true);
            i.putExtra("launched_by_flipboard_activity", true);

            // When the item belongs to another section, pass that origin section along
            // and make sure it exists locally.
            if (itemSectionID != null && !itemSectionID.equals(sectionID)) {
                i.putExtra("extra_origin_section_id", sectionID);
                String itemSectionTitle = uri.getQueryParameter("section_title");
                String itemSubTitle = uri.getQueryParameter("title");
                // The button title extra is set only from an explicit title, never from the
                // default string chosen below.
                if (itemSubTitle != null) {
                    i.putExtra("extra_flipboard_button_title", itemSubTitle);
                }
                // Title fallback order is section_title, then title, then the default section
                // title string. For example, with only title=News present, the origin section is
                // titled "News".
                if (itemSectionTitle == null) {
                    itemSectionTitle = itemSubTitle;
                    if (itemSubTitle == null) {
                        itemSectionTitle = itemSubTitle = context.getString(StringRes.default_section_title);
                    }
                }

                Section originalSection = FlipboardManager.requireInstance().getUser().findSection(sectionID);
                // The origin section is cached as a temporary section only when the user does not
                // already have it. Existing sections are left untouched.
                if (originalSection == null) {
                    originalSection = new Section(sectionID, null,
                            itemSectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.requireInstance().getUser().addTempSection(originalSection);
                }
            }

            context.startActivity(i);
            // The referrer is set after the item activity has been started, overriding whatever
            // onCreate set earlier.
            FlipboardManager.requireInstance().setReferrer("sstream");
            return true;
        } else {
            String host = uri.getHost();

            // Matches the bare web domain and any subdomain. The endsWith check on
            // ".flipboard.com" keeps hosts like "evilflipboard.com" from matching.
            if (host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"))) {
                String path = uri.getPath();
                // Any host starting with "accounts" is left unhandled, whatever its path.
                if (host.startsWith("accounts"))
                    return false;

                // Path prefixes come from string resources and are tested in order, so an earlier
                // prefix that also matches a later one shadows it.
                if (path.startsWith(context.getString(StringRes.path_shareto))) {
                    String pageUrl = uri.getQueryParameter("url");
                    Intent shareItem = new Intent(context, ShareActivity.class);
                    shareItem.putExtra(Intent.EXTRA_TEXT, pageUrl);

                    // The navigation source is "email" only when utm_source is exactly "email".
                    // Every other value, including none, counts as "detail".
                    if ("email".equals(uri.getQueryParameter("utm_source")))
                        shareItem.putExtra("flipboard.extra.navigating.from", "email");
                    else
                        shareItem.putExtra("flipboard.extra.navigating.from", "detail");
                    shareItem.putExtra("flipboard.extra.refer.url", uri.toString());
                    context.startActivity(shareItem);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.path_follow)) || path.startsWith(context.getString(StringRes.path_follow_caps))) {
                    if (uri.getQueryParameter("section_url") != null) {
                        String sectionUrl = uri.getQueryParameter("section_url");
                        FlipLog.get2("urlhandler").debug("section_url: %s", sectionUrl);
                        String utmMedium = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String subpart = uri.getQueryParameter("sub_part");
                        // Builds the target id as part/position/sub_part, skipping missing pieces.
                        // For example, part=a, position=3, sub_part=x gives "a/3/x", while
                        // position=3 alone gives "/3".
                        StringBuilder stringBuilder = new StringBuilder();
                        if (part != null) {
                            stringBuilder.append(part);
                        }
                        if (position != null) {
                            stringBuilder.append("/");
                            stringBuilder.append(position);
                        }
                        if (subpart != null) {
                            stringBuilder.append("/");
                            stringBuilder.append(subpart);
                        }


                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, utmMedium)
                                .set(UsageEvent.CommonEventData.target_id, stringBuilder.toString())
                                .set(UsageEvent.CommonEventData.url, sectionUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();

                        if (sectionUrl.startsWith("flipboard://")) {
                            // The nested app-scheme link is routed again with the same navFrom,
                            // intent and flags, so it follows the normal rules for that scheme.
                            return handleUrlInternal(context, Uri.parse(sectionUrl), navFrom, intent, isInternal, openedBySeneca);
                        }
                    }
                } else if (path.startsWith(context.getString(StringRes.path_contentguide))) {
                    ActivityIntents.openMain(context, navFrom);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.path_signup))) {
                    // Signup links go to first-launch onboarding, to the main screen for logged-in
                    // users, or otherwise to account creation. All three return true.
                    if (FlipboardManager.requireInstance().isFirstLaunch()) {
                        Intent intent1 = HomeCarouselActivity.createIntent(context, navFrom);
                        context.startActivity(intent1);
                    } else if (FlipboardManager.requireInstance().getUser().isLoggedIn()) {
                        ActivityIntents.openMain(context, navFrom);
                    } else {
                        Intent createUserIntent = new Intent(context, UpdateAccountActivity.class);
                        context.startActivity(createUserIntent);
                    }
                    return true;
                } else if (path.startsWith(context.getString(StringRes.path_uri_login)) && !FlipboardManager.requireInstance().getUser().isLoggedIn()) {

                    FlipboardManager.requireInstance().setReferrer("login_link");

                    // pass on the email and validation token from the link
                    AccountLoginActivity.startFromLoginLink(context, uri.getQueryParameter("email"), uri.getQueryParameter("token"));
                    return true;
                } else if (path.startsWith(context.getString(StringRes.path_usage_email_origin)) &&
                        uri.getQueryParameter("web_url") != null) {
                    String type = uri.getQueryParameter("utm_medium");
                    String part = uri.getQueryParameter("part");
                    String position = uri.getQueryParameter("position");
                    String subpart = uri.getQueryParameter("sub_part");

                    // Same part/position/sub_part joining as the follow branch. Here the event's
                    // url is the whole tracking link rather than the target.
                    StringBuilder target_id = new StringBuilder();
                    if (part != null) {
                        target_id.append(part);
                    }
                    if (position != null) {
                        target_id.append("/");
                        target_id.append(position);
                    }
                    if (subpart != null) {
                        target_id.append("/");
                        target_id.append(subpart);
                    }

                    UsageEvent.create(UsageEvent.EventAction.click,
                            UsageEvent.EventCategory.email,
                            UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, type)
                            .set(UsageEvent.CommonEventData.target_id, target_id.toString())
                            .set(UsageEvent.CommonEventData.url, uri)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();

                    // The target web page opens through a plain VIEW intent, so any app that
                    // handles that URL may receive it.
                    Uri uriFromEmail = Uri.parse(uri.getQueryParameter("web_url"));
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uriFromEmail);
                    context.startActivity(intent2);
                    return true;
                } else {
                    String itemUrl = uri.getQueryParameter("item_url");
                    // Any other web-domain path is opened as a "resolve" section keyed on the
                    // encoded full link. When an item_url is present, this section opens with
                    // "single_item_back" so that it sits behind the item section opened next.
                    SectionLauncher.fromSectionId("resolve/flipboard/url/" + WebUtils.urlEncodeQuietly(uri.toString())).open(context, itemUrl != null ? "single_item_back" : navFrom);

                    if (itemUrl != null) {
                        // The item section id is built from item_url as given, with no further
                        // encoding.
                        SectionLauncher.fromSectionId("resolve/flipboard/url/" + itemUrl).open(context, navFrom);
                    }
                    return true;
                }
            }

            if (host != null && host.equalsIgnoreCase("flip.it")) {
                // Short URLs
                resolveShortUrl(context, uri.toString(), navFrom, intent);
                return true;
            }

            // Any scheme other than the app's own, compared without case, is rejected at this
            // point.
            if (!"flipboard".equalsIgnoreCase(uri.getScheme())) {
                FlipLog.mainLogger.warn("not a flipboard:// scheme; %s", uri);
                return false;
            }

            return handleFlipboardScheme(host, context, uri, navFrom, intent, isInternal, openedBySeneca);
        }
    }

    /**
     * Adds the section named by the URI path to the user's saved sections, not just as a temporary
     * one. Returns false only when the path has no id after the leading slash.
     */
    public static boolean addSectionFromUrl(Context context, Uri uri) {
        FlipLog.get2("urlhandler").info("Add section from flipboard:// link: " + uri);

        String path = uri.getPath();
        // A path of "/" or "" has no section id. "/abc" gives the id "abc".
        if (path.length() > 1) {
            final String sectionID = path.substring(1);

            // go ahead and cache the section locally
            Section section = FlipboardManager.requireInstance().getUser().findSection(sectionID);
            if (section == null) {
                section = new Section(sectionID, null,
                        uri.getQueryParameter("title"), "flipboard", uri.getQueryParameter("imageURL"),
                        "true".equals(uri.getQueryParameter("private")));
                // The from value is the origin passed to addSection and defaults to "app_link".
                // The three arguments between are passed through as given.
                String from = uri.getQueryParameter("from");
                if (from == null) {
                    from = "app_link";
                }
                FlipboardManager.requireInstance().getUser().addSection(section, true, true, from, null, null);
            }
            // The status toast is shown whenever the context is a FlipboardActivity, including
            // when the section already existed and nothing was added.
            if (context instanceof FlipboardActivity) {
                // Give the user a status notification that the section has been added.
                CustomToast.postStatus((FlipboardActivity) context, context.getResources().getString(StringRes.section_added));
            }
        } else {
            FlipLog.mainLogger.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        return true;
    }

    /**
     * Resolve short URLs
     */
    private static void resolveShortUrl(final Context context, String url, final String navFrom, final Intent intent) {
        FlipboardManager.requireInstance().getApiClient().lengthenUrl(url)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EditionChangedEvent<LengthenURLResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        CustomToast toast = new CustomToast(context);
                        toast.setText(StringRes.invalid_short_url);
                        toast.show();
                    }

                    @Override
                    public void onNext(LengthenURLResponse response) {
                        // A response rejected by LinkOpener is routed into onError, so every
                        // failure case shows the same invalid-short-URL toast.
                        if (LinkOpener.isValidResponse(response)) {
                            LengthenURLResponse.Result result = response.result;
                            LinkOpener.openResolvedLink(context, result, navFrom, intent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
    }

    /**
     * Returns false for unknown hosts and for hosts whose required parameters are missing or
     * invalid. Otherwise the switch breaks and the method returns true.
     */
    private static boolean handleFlipboardScheme(String host, final Context context, Uri uri, String navFrom, Intent intent, boolean isInternal, boolean openedBySeneca) {
        // next handle flipboard:// scheme
        String action = host.toLowerCase();
        switch (action) {
            case "openurl":
                String url = uri.getQueryParameter("url");
                // openurl requires a url parameter; the target is then handed to any app that
                // handles a VIEW intent for it.
                if (url == null) {
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            case "showcontentguide":
                // This case, and several others below, casts the context to Activity, so callers
                // must pass an Activity for these hosts.
                ActivityIntents.openContentGuide((Activity) context, navFrom);
                break;
            case "showsection": {
                FlipLog.get2("urlhandler").info("Launching section from flipboard:// link: " + uri);
                FlipLog.logStatic(FlipLog.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);

                String path = uri.getPath();
                // The section id comes from the path without its leading slash. A path of "/" or
                // "" is logged and rejected.
                if (path.length() > 1) {

                    String url2 = uri.getQueryParameter("back");

                    String sectionID = path.substring(1);
                    String teaserURI = null;
                    // getPath returns the decoded path, so an encoded "%3F" shows up here as '?'.
                    // For example, "/feed%3Fa=1" gives the section id "feed" and the full string
                    // "feed?a=1" as teaserURI.
                    int indexOfQ = sectionID.indexOf('?');
                    if (indexOfQ != -1) {
                        teaserURI = sectionID;
                        sectionID = teaserURI.substring(0, indexOfQ);
                    }

                    String feedType = uri.getQueryParameter("feedType");

                    // go ahead and cache the section locally
                    Section section = FlipboardManager.requireInstance().getUser().findSection(sectionID);
                    if (section == null) {
                        String title = null;
                        if (intent != null) {
                            // For a new section, a title in the intent's section_title extra wins
                            // over the title query value.
                            title = intent.getStringExtra("section_title");
                        }
                        if (title == null) {
                            title = uri.getQueryParameter("title");
                        }

                        Section createdSection = new Section(sectionID, feedType, title, "flipboard", uri.getQueryParameter("imageURL"),
                                "true".equals(uri.getQueryParameter("private")));

                        FlipboardManager.requireInstance().getUser().addTempSection(createdSection);

                        section = createdSection;
                    }

                    if (teaserURI != null) {
                        // The section id carried a query part: use the full id remotely and reset the update time.
                        section.setRemoteIdOverride(teaserURI);
                        section.setLastUpdateTime(0L);
                    }

                    // Work out whether this section was launched from samsung (api v2).
                    boolean launchedFromSamsung = false;
                    String apiPartner = null;
                    if (intent != null) {
                        apiPartner = intent.getStringExtra("apiPartner");
                        int apiVersion = intent.getIntExtra("apiVersion", 0);
                        // When the intent names an API partner, the flag is true only for the one
                        // partner name tested here and only when apiVersion is exactly 2. Any
                        // named partner sets the referrer, whatever the flag.
                        if (apiPartner != null) {
                            launchedFromSamsung = apiPartner.equalsIgnoreCase("samsung");
                            launchedFromSamsung = launchedFromSamsung && (apiVersion == 2);
                            FlipboardManager.requireInstance().setReferrer("flipboard_data_lib");
                        } else {
                            // Without a partner extra, the flag comes from whether the section id
                            // contains "sstreamitem".
                            launchedFromSamsung = sectionID.contains("sstreamitem");
                        }

                        FlipLog.logStatic(FlipLog.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                    }

                    // This also covers a null intent. Here the specific from value can force the
                    // flag to true, but only when no partner extra was read.
                    if (apiPartner == null) {
                        String from = uri.getQueryParameter("from");
                        if (from != null && from.equals("samsung_my_magazine")) {
                            launchedFromSamsung = true;
                            FlipboardManager.requireInstance().setReferrer("flipboard_data_lib");
                        }
                    }
                    
                    // If the uri has a "back" parameter, open that section first so it sits
                    // in the back stack behind the requested section
                    if (url2 != null) {
                        // The back section is opened before the requested one, so pressing back
                        // from the requested section lands on it.
                        SectionLauncher.fromSectionId(url2).open(context, "single_item_back");
                    }
                    // Copies into final locals so the anonymous Function1 below can capture them.
                    final boolean openedFromSeneca = openedBySeneca;
                    final boolean finalIsInternal = isInternal;
                    final String finalUrl = url2;
                    final boolean finalLaunchedFromSamsung = launchedFromSamsung;
                    boolean openSocialCard = uri.getBooleanQueryParameter("openSocialCard", false);
                    // The callback receives the launch intent before it is started and adds the
                    // flags gathered above. Its parameter shadows the outer intent, and it returns
                    // null instead of Unit.
                    SectionLauncher.fromSection(section).launch(context, navFrom, null, null, false, null, new Function1<Intent, Unit>() {
                        @Override
                        public Unit invoke(Intent intent) {
                            intent.putExtra("opened_from_seneca", openedFromSeneca);
                            intent.putExtra("extra_launched_from_samsung", finalLaunchedFromSamsung);
                            // The launched-by-activity extra is true for internal links and for
                            // any link that carried a back section.
                            intent.putExtra("launched_by_flipboard_activity",
                                    finalIsInternal || finalUrl != null);
                            intent.putExtra("extra_open_social_card", openSocialCard);
                            return null;
                        }
                    });
                    
                    if (FlipboardManager.requireInstance().isFirstLaunch()) {
                        FlipLog.logStatic(FlipLog.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                        // commit writes the preference synchronously, so the flag is stored before
                        // this method returns.
                        FlipboardManager.requireInstance().getPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                    }
                } else {
                    FlipLog.mainLogger.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }
            }
            break;
            case "addsection":
                return addSectionFromUrl(context, uri);
            case "showverifyemail":
                // ConfirmEmailHeaderView.reset is called before the main screen opens.
                ConfirmEmailHeaderView.reset();
                ActivityIntents.openMain((Activity) context, navFrom);
                break;
            case "showsignin": {
                String service = uri.getQueryParameter("service");
                if (service != null) {
                    // subscribe is set only for "true", compared without case. Any other value
                    // leaves the extra unset rather than writing false.
                    boolean subscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                    Intent intent2 = new Intent(context, ServiceLoginActivity.class);
                    intent2.putExtra("service", service);

                    String subscribeMagazinesOrigin = uri.getQueryParameter("from");
                    // The login origin defaults to "usageSocialLoginOriginUrl" when the link has
                    // no from value.
                    intent2.putExtra("extra_usage_login_opened_from",
                            subscribeMagazinesOrigin == null ? "usageSocialLoginOriginUrl" : subscribeMagazinesOrigin);

                    if (subscribe) {
                        intent2.putExtra("subscribe", true);
                    }

                    // For one particular service, when the from value matches and the link is
                    // handled inside a DetailActivity, that detail screen is finished before the
                    // login screen starts.
                    if ("nytimes".equalsIgnoreCase(service)) {
                        if ("flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from"))) {
                            if (context instanceof DetailActivity) {
                                ((Activity) context).finish();
                            }
                        }
                    }

                    String token = uri.getQueryParameter("token");
                    if (token != null) {
                        intent2.putExtra("extra_query_parameter_token", token);
                    }
                    context.startActivity(intent2);
                } else {
                    FlipLog.mainLogger.warn("No service launching sign in activity: uri=%s", uri);
                    // A signin link without a service parameter starts nothing and reports false.
                    return false;
                }
                break;
            }
            case "showtoc": {
                ActivityIntents.openToc((Activity) context, navFrom);
                break;
            }
            case "showlibraryitem":
                String category = uri.getQueryParameter("category");
                String locale = uri.getQueryParameter("locale");
                String contentType = uri.getQueryParameter("contentType");
                String itemId = uri.getQueryParameter("itemId");
                // The library router's result is returned directly, so its false also makes the
                // whole link count as unhandled.
                return ExternalLibraryRouter.openLibraryItem(context, category, locale, contentType, itemId);
            case "showtopicpicker":
            case "showfindpassion":
                // Topic-picker links work on phones only. On other devices they return false, and
                // onCreate falls back to LaunchActivity.
                if (FlipboardManager.requireInstance().isPhone()) {
                    Intent intent1 = HomeCarouselActivity.buildIntent(context, navFrom,
                            new HomeCarouselActivity.Action.CreateBoardTarget());
                    context.startActivity(intent1);
                } else {
                    return false;
                }
                break;
            case "showfriendfinder":
                ActivityIntents.openFriendFinder(context, FlipboardManager.requireInstance().getUser().uid, "app_link");
                break;
            case "showconnectsocial":
                ActivityIntents.openToc((Activity) context, navFrom);
                break;
            case "showhomefeed": {
                // The isBriefingPlus check switches the home feed, profile and signup cases to
                // FlipboardOpener.openBriefing with their own reason strings.
                if (FlipboardManager.requireInstance().isBriefingPlus()) {
                    FlipboardOpener.openBriefing(context, "app_link", "briefing_plus_show_home_feed");
                } else {
                    ActivityIntents.openHomeFeed(context, navFrom);
                }
                break;
            }
            case "showcreategroupmagazine": {
                String rootTopicId = uri.getQueryParameter("rootTopicId");
                String title = uri.getQueryParameter("title");

                String sectionID = null;
                if (intent != null) {
                    sectionID = intent.getStringExtra("extra_origin_section_id");
                }

                // With no origin section in the intent, the home feed is opened first, and then
                // the magazine creator is started on top of it.
                if (sectionID == null) {
                    ActivityIntents.openHomeFeed(context, navFrom);
                }

                CreateCustomMagazineActivity.Companion.start((Activity) context,
                        CreateCustomMagazineActivity.MagazineType.GroupMagazine,
                        false,
                        navFrom,
                        1338,
                        rootTopicId,
                        title,
                        sectionID,
                        null,
                        null
                );
                break;
            }
            case "showprofile":
                if (FlipboardManager.requireInstance().isBriefingPlus()) {
                    FlipboardOpener.openBriefing(context, navFrom, "briefing_plus_show_profile");
                } else {
                    if (FlipboardManager.requireInstance().isFirstLaunch()) {
                        final Intent i = ActivityIntents.createFirstLaunchIntent(context, navFrom);
                        context.startActivity(i);
                    } else {
                        ActivityIntents.openMain((Activity) context, navFrom);
                    }
                }
                break;
            case "showaccount": {
                String url2 = uri.getQueryParameter("url");
                // showaccount passes only when every check holds: a non-empty url that HttpUrl can
                // parse, a non-empty path segment, a config service registered for the url's host,
                // and that service's id equal to the lower-cased segment.
                if (url2 == null || url2.isEmpty()) {
                    return false;
                }

                HttpUrl item = HttpUrl.parse(url2);
                if (item == null) {
                    return false;
                }

                String path = uri.getPath();
                if (path == null || path.length() <= 1) {
                    return false;
                }

                // For example, the path "/Foo" becomes "foo", which has to equal the id of the
                // service found for the url's host.
                String serviceFromUri = path.substring(1).toLowerCase();
                ConfigService service = FlipboardManager.requireInstance().findConfigService(item.host());

                if (service == null || !serviceFromUri.equals(service.id)) {
                    return false;
                }

                ActivityIntents.openServiceAccount(context, null, item.toString(), "app_link");
            }
            break;
            case "showsignup": {
                // First launch sends the user to onboarding, except when isBoxer is true. In that
                // case, and after first launch, the sign-up choices below apply.
                if (FlipboardManager.requireInstance().isFirstLaunch() && !FlipboardManager.requireInstance().isBoxer()) {
                    final Intent i = ActivityIntents.createFirstLaunchIntent(context, navFrom);
                    context.startActivity(i);
                } else {
                    if (FlipboardManager.requireInstance().isBriefingPlus()) {
                        FlipboardOpener.openBriefing(context, "push_notification", "briefing_plus_show_sign_up");
                    } else if (SignInHelper.hasPendingAccount()) {
                        AccountLoginActivity.startFromBriefing(context, false, false, "push_notification", new RecommendedTopicListItem(null));
                    } else {
                        ActivityIntents.openSignUp(context, navFrom);
                    }
                }
            }
            break;
            case "shownotificationsettings":
                FLPreferenceActivity.startWithScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                break;
            case "showlikes":
                // The likes screen takes its navigation source from the link's navFrom query
                // value, defaulting to "app_link", not from the navFrom argument.
                String pageUrl2 = uri.getQueryParameter("navFrom");
                ActivityIntents.openLikes(context, FlipboardManager.requireInstance().getUser().uid, pageUrl2 != null ? pageUrl2 : "app_link");
                break;
            case "showsettings":
                FLPreferenceActivity.start(context);
                break;
            case "enablengl":
                // The flag is set and nothing else opens, yet the link still counts as handled.
                NglExperiment.setEnabled(Boolean.TRUE);
                break;
            case "showsearch":
                // The tab parameter may be missing.
                String tab = uri.getQueryParameter("tab");
                if (FlipboardManager.requireInstance().isPhone()) {
                    Intent intent1 = HomeCarouselActivity.buildIntent(context, navFrom,
                            new HomeCarouselActivity.Action.ContentGuideTarget(tab));
                    context.startActivity(intent1);
                } else {
                    // open the tablet TOC on explore
                    Intent intent1 = RaldaTecActivity.IntentFactory.buildIntent(context, RaldaTecActivity.Action.OPEN_EXPLORE);
                    // CLEAR_TOP brings back an existing instance of the tablet screen instead of
                    // stacking another one.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("extra_content_guide_target_group_id", tab);
                    context.startActivity(intent1);
                }
                break;
            case "showflipboardtvhome":
                FlipboardTvActivity.launch(context);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Core setup runs before anything below reads FlipboardManager.requireInstance.
        CoreInitializer.initialize(this);
        Intent intent = getIntent();
        boolean openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false);
        Uri data = intent.getData();
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        String navFrom;
        // The navigation source is chosen in priority order: notification usage data, then the
        // "sstream" scheme, then a from query value, then utm_source=email, then the
        // flipboard_nav_from extra, and finally "external_link".
        if (notificationUsage != null) {
            // Opened from a push notification: report the click with the notification's usage data
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification,
                    UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key in the notification bundle is copied onto the event as is, alongside the
            // fixed "clicked" method.
            for (String key : notificationUsage.keySet()) {
                event.set(key, notificationUsage.get(key));
            }
            long timeReceived = notificationUsage.getLong("timeReceived", 0L);
            // Time to click is recorded only when a receive time was stored. For example, a
            // notification received 4,000 ms ago records time_spent 4000.
            if (timeReceived > 0L) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
            }
            event.submit();
            FlipboardManager.requireInstance().setReferrer("push_notification");
            // A missing notification id extra passes -1 to cancel.
            NotificationSender.cancel(this, intent.getIntExtra("extra_notification_id", -1));
            navFrom = "push_notification";
        } else if (data != null && data.getScheme() != null && data.getScheme().equals("sstream")) {
            FlipboardManager.requireInstance().setReferrer("sstream");
            navFrom = "sstream";
        } else if (data != null && data.getQueryParameter("from") != null) {
            navFrom = data.getQueryParameter("from");
            FlipboardManager.requireInstance().setReferrer("flipboard_data_lib");
        } else if (data != null && "email".equals(data.getQueryParameter("utm_source"))) {
            FlipboardManager.requireInstance().setReferrer("email");
            navFrom = "email";
        } else {
            String navFromExtra = intent.getStringExtra("flipboard_nav_from");
            // In this fallback branch the referrer and navFrom get the same value.
            navFrom = navFromExtra == null ? "external_link" : navFromExtra;
            FlipboardManager.requireInstance().setReferrer(navFrom);
        }

        // Only the app's own scheme with internal=true counts as internal. parseBoolean ignores
        // case and treats a missing value as false.
        boolean isInternal = data != null
                && "flipboard".equals(data.getScheme())
                && Boolean.parseBoolean(data.getQueryParameter("internal"));
        // Unhandled links still open the app's launch screen. Only handled links are reported to
        // the Adjust SDK through appWillOpenUrl.
        if (!handleUrlInternal(this, data, navFrom, intent, isInternal, openedFromSeneca)) {
            Intent launchIntent = LaunchActivity.createIntent(this, navFrom);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        } else {
            Adjust.appWillOpenUrl(data, this);
        }
        // finish runs on both paths, so this activity never stays on the back stack.
        finish();
    }

}
