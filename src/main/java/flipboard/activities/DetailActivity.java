/*
 * Shows one feed item full screen and chooses how: a paywall road block, a zoomable image, a web
 * page or HTML string from the intent, a loading page that waits for the section to fetch the
 * item, or an item view (flipmag, gallery, video or web page). Flipmags sit inside a
 * FlipTransitionView (flipView2); other content becomes the content view directly, and
 * usesSingleDetailView records which case applies. For flipmags, flip events feed an AdManager
 * that refreshAds creates under adLock and insertAdPage uses on the main thread to add ad pages,
 * with pageAds and pagesSinceLastAd as shared state. Time in the foreground, flip count and
 * whether the last page was reached are collected across onResume, onPause and flip events,
 * reported once by logItemViewed from onDestroy, and pagesSinceLastAd is returned to the caller in
 * finish().
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.android.util.BottomSheetUtil;
import app.android.util.Observer;

import app.ads2.ShareUtils;
import app.ads2.ArticleWebViewClient;
import app.ads2.CrashReporter;
import app.ads2.DebugLogger;
import app.ads2.DownloadCache;
import app.ads2.HappyUserTracker;
import app.ads2.ImageSaver;
import app.ads2.SocialHelper;
import app.ads2.TimeFormatter;
import app.ads2.VideoActivityLauncher;

import app.res3.AnimResources;
import app.res3.IdRes;
import res.LayoutRes;
import app.res3.StringIds;

import app.usage.UsageEvents;

import app.viewhistory.ViewHistoryHelper;

import flipboard.app.flipping.FlipManager;
import flipboard.app.flipping.FlipTransitionView;
import flipboard.app.flipping.PageSource;
import flipboard.app.flipping.ViewPage;
import flipboard.gui.CustomToast;
import flipboard.gui.ExploreFlipConfig;
import flipboard.gui.FLWebView;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.GalleryItemView;
import flipboard.gui.item.PartnerEndCardView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.LoadingSectionPage;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionViewTracker;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.ActivityUtil;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityIntents;
import flipboard.util.MeteringView;
import flipboard.util.MeteringHelper;

import events.EditionChangedEvent;
import rx.BindTransformers;
import app.util.Optional;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;
import json.JsonUtil;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;
import userstate.UserStateHolder;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * Activity showing detail content such as articles, flipmags, videos and photo galleries.
 */
public class DetailActivity extends SectionBaseActivity {
    /**
     * Logger for this screen; onCreate writes the reason to it each time it exits early, and the
     * flip stream logs page counts with it.
     */
    private static final DebugLogger LOG2 = DebugLogger.create("detail-tab");
    /**
     * True when the single page is the content view, with no FlipTransitionView; onCreate sets it
     * for the road block, image and URL bundles, the loading section page, and any item that is
     * not a flipmag. It also gates the tablet pinch gesture and the first branch of onBackPressed.
     */
    private boolean usesSingleDetailView;

    /**
     * When true, finish() replaces the exit animation with a fade-out; it is set for gallery
     * images and by the tablet pinch-to-close gesture.
     */
    private boolean hasCustomExit;

    /**
     * elapsedRealtime() taken in onResume and again after each logItemViewed; onPause adds the
     * time since it to timeSpentMs.
     */
    private long resumeTimeMs;

    /**
     * Foreground time in milliseconds summed over every resume/pause pair; logItemViewed subtracts
     * the web page load time from it, reports the result and resets it to zero.
     */
    private long timeSpentMs;

    /**
     * Largest pointer count seen since the last ACTION_DOWN; a pinch closes the view only when
     * this is exactly 2, so a three-finger gesture never does.
     */
    private int maxPointerCount;
    /**
     * Distance in pixels between the two fingers when the second one went down; zero means no
     * pinch is being tracked.
     */
    private double pinchDistance;

    /**
     * this flag determines if the user reached the last page of the article
     */
    boolean reachedEnd = false;
    // keep track of the number of flips in the article
    int flipCount = 1;

    /**
     * True when metering is on and the item comes from the section's own content service; together
     * with showsRoadBlock it makes onPause finish when the current flip page is a RoadBlock.
     */
    private boolean isMeteredItem;
    /**
     * Like isMeteredItem, but on non-phone devices it is also true for items from any metered
     * service, even when the section's service differs. A road block is shown only when this is
     * set and the metering status is NONE.
     */
    private boolean showsRoadBlock;

    /**
     * True while the section is being fetched to find the requested item; it keeps onCreate from
     * finishing when no detail view exists yet, and the section observer clears it or sets it
     * again on each END_UPDATE.
     */
    boolean fetchNewSection;
    /**
     * Loading page shown while the section is fetched; the observer from createSectionDetailView
     * shows or hides its spinner.
     */
    LoadingSectionPage sectionDetailView;
    /**
     * Set once the related-stories end card has been added; insertAdPage then places asset ads
     * only at indices below the flipmag's page count.
     */
    boolean showedRelatedItems;
    /**
     * whether the activity was opened from the briefing; enables pull-to-dismiss
     */
    private boolean openedFromBriefing = false;

    /**
     * Pull-to-dismiss drag distances in pixels, converted once in onCreate from 14dp (downward,
     * first page) and 120dp (upward, last page).
     */
    private float dismissThresholdTop;
    private float dismissThresholdBottom;
    /**
     * Y position of the last ACTION_DOWN; handlePullToDismiss measures each later event's drag
     * from it.
     */
    private float touchStartY;

    /**
     * PageSource chosen in onCreate; showDetailView does not update it, so a view loaded later
     * through the section fetch is not seen by handlePullToDismiss or by the first check in
     * onBackPressed.
     */
    private PageSource detailView;

    /**
     * Most recent WebDetailView created by either factory method; back handling, pause/resume
     * marks, time accounting and the about:blank load in onDestroy all go through it.
     */
    private WebDetailView webDetailView;

    /**
     * Image address from the detail_image_url extra; configureToolbar offers a save-image menu
     * entry when it is set and there is no current item.
     */
    String imageUrl;

    /**
     * Set by createDetailViewForItem when it builds a FlipmagDetailView; it picks the orientation,
     * decides whether a flip host is built, and enables pull-to-dismiss.
     */
    private boolean isFlipmag;

    /**
     * Item actually displayed, found in the section by id or restored from saved JSON; the
     * superclass field currentItem is kept separately and drives metering, the toolbar and the
     * section-fetch path.
     */
    FeedItem currentItem2;
    /**
     * Flip host for flipmag pages; null when the content is shown directly, and refreshAds returns
     * early in that case.
     */
    FlipTransitionView flipView2;

    /**
     * Set from extra_launched_by_sstream; with originSection and flipboardButtonTitle it adds an
     * origin button to the toolbar or social bar and turns off the live item in those bars.
     */
    private boolean launchedBySstream;
    private Section originSection;
    private String flipboardButtonTitle;

    /**
     * Guards the creation and replacement of adManager in refreshAds, which runs on io-scheduler
     * threads from onCreate, onResume and flip events and can race.
     */
    private final Object adLock = new Object();
    AdManager adManager;
    /**
     * Starts from the pages_since_last_ad extra (0 when absent), is refreshed from adManager after
     * each landed page, and goes back to the caller in finish().
     */
    int pagesSinceLastAd;
    /**
     * Gives AdManager the flip host's size as the ad viewport; before flipView2 exists it reports
     * 0 by 0.
     */
    private final AdManager.ViewportSizeProvider adSizeProvider = new AdManager.ViewportSizeProvider() {
        @Override
        public Point getSize() {
            Point p = new Point();
            if (flipView2 != null) {
                p.set(flipView2.getWidth(), flipView2.getHeight());
            }
            return p;
        }
    };
    /**
     * Maps a flipmag page index to the ad placed on it; SparseArray keeps keys in ascending order,
     * so keyAt(size() - 1) is the highest ad page.
     */
    SparseArray<Ad> pageAds = new SparseArray<>();
    /**
     * Index of the item in a round-up carousel, or -1 when the extra is absent; passed to every
     * usage event.
     */
    private int positionInCarousel = -1;
    private boolean itemPromoted = false;

    public String navFrom;
    public UsageEvent.Filter usageFilter;

    /** handles AD_RECEIVED event with a callback **/
    private Function1<AdManager.AdHolder, Object> adReceivedCallback
            = new Function1<AdManager.AdHolder, Object>() {
        @Override
        public Object invoke(final AdManager.AdHolder info) {
            AdManager.log.debug("AD_RECEIVED callback with offset %s", info.ad.min_pages_before_shown);
            // The callback can arrive off the main thread, and insertAdPage is marked to run on
            // the UI thread, so it is posted through runOnMain.
            FlipboardManager.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    insertAdPage();
                }
            });
            return null;
        }
    };

    /**
     * Flipmags use the superclass orientation, except on one manufacturer and model pair matched
     * through Build, where they are locked to portrait; every other kind of content follows the
     * user's rotation setting.
     */
    @Override
    protected void applyOrientation() {
        if (isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon")
                    && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public String getUsageType() { return "item"; }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Swallow trackball events so we don't ignore them further down.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Swallow trackball events so we don't ignore them further down.
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)
                    && intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
                // flipmag scheme links are not started as activities
                return;
            }
        }
        super.startActivity(intent);
    }

    /**
     * Always a one-element list; the element is null when no item was resolved.
     */
    @Override
    public List<FeedItem> getReportFeedItems() {
        return Collections.singletonList(currentItem2);
    }

    /**
     * Uses the article URL when the item, its article and the URL are all present, otherwise the
     * superclass source.
     */
    @Override
    protected String getReportSource() {
        if (currentItem2 != null && currentItem2.getArticle() != null && currentItem2.getArticle().url != null) {
            return currentItem2.getArticle().url;
        }
        else {
            return super.getReportSource();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have decided to finish, so none of the setup below runs.
        if (isFinishing()) {
            return;
        }

        if (savedInstanceState != null) {
            // Saved state is restored only within a maximum age: the timestamp is in seconds and
            // the configured interval is added to it. For example, state saved at 1000 with an
            // interval of 600 can be restored until 1600; at 1700 the activity finishes.
            long stateSavedTimestamp = savedInstanceState.getLong("state_saved_timestamp");
            if (stateSavedTimestamp > 0) {
                long maxRestorableTimestamp = stateSavedTimestamp + ServiceConfig.getInstance().getItemStateRestoreMaximumAgeInterval();
                long currentTimestamp = TimeFormatter.getLocalTimeSeconds();
                if (maxRestorableTimestamp < currentTimestamp) {
                    LOG2.debug("exiting, past max restore time");
                    finish();
                    return;
                }
            }
        }

        Bundle extras = getIntent().getExtras();

        // Without a section, at least two extras must be present or there is nothing to show.
        if (section == null && (extras == null || extras.size() <= 1)) {
            LOG2.debug("exiting, no section present");
            finish();
            return;
        }

        // Finishes with a toast only when sync is disabled and its status string is exactly
        // "disabled"; other statuses continue.
        if (!FlipboardManager.getInstance().getSyncManager().isEnabled()) {
            String provider = FlipboardManager.getInstance().getSyncManager().getStatus();
            if (provider != null && provider.equals("disabled")) {
                CustomToast.postMessage(this, getResources().getString(StringIds.service_disabled_message));
                finish();
                return;
            }
        }

        setBottomSheetEnabled(true);

        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);
        dismissThresholdTop = BottomSheetUtil.dpToPx(DetailActivity.this, 14.0F);
        dismissThresholdBottom = BottomSheetUtil.dpToPx(DetailActivity.this, 120.0F);

        // getInt and getBoolean return 0 and false for missing keys, so a plain launch starts with
        // no ad history.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");
        itemPromoted = extras.getBoolean("extra_item_promoted");
        positionInCarousel = extras.getInt("position_in_round_up_item_carousel", -1);
        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch clears launchedByFlipboard, so below the widget tap is logged and
        // section.ensureItems() runs.
        launchedByFlipboard &= !openedFromWidget;
        // The metering flags are computed only when the superclass item is known; otherwise both
        // stay false and no road block can appear.
        if (currentItem != null) {
            boolean isFromSameService = currentItem.getContentService() != null &&
                    currentItem.getContentService().equals(section.getContentService2());
            isMeteredItem = currentItem.getMeteringEnabled() && isFromSameService;
            showsRoadBlock = currentItem.getMeteringEnabled() && (isFromSameService || (FlipboardManager.getInstance().isNotPhone() &&
                    FlipboardManager.getInstance().isMeteredService(currentItem.getContentService())));
        }
        // Prefers the id from saved state, which onSaveInstanceState writes only when a flip host
        // existed, and otherwise uses the intent extra.
        String itemId = savedInstanceState != null && savedInstanceState.containsKey("extra_current_item") ?
                savedInstanceState.getString("extra_current_item") : extras.getString("extra_current_item");

        // only set the current item if the item is in the section
        if (section != null) {
            currentItem2 = section.findItem(itemId);
            currentItem2 = ActivityUtil.resolveItem(currentItem2);
            // When the section no longer holds the item, it is rebuilt from the JSON saved by
            // onSaveInstanceState and merged back so later section lookups find it.
            if (currentItem2 == null && savedInstanceState != null) {
                String currentItemJson = savedInstanceState.getString("state_item_json");
                if (currentItemJson != null) {
                    currentItem2 = JsonUtil.fromJson(currentItemJson, FeedItem.class);
                    if (section != null && currentItem2 != null) {
                        section.mergeItems(Collections.singletonList(currentItem2));
                    }
                }
            }
            if (!launchedByFlipboard) {
                if (openedFromWidget) {
                    UsageEvents.widgetTap(getIntent(), section.getRemoteId(), itemId, currentItem2);
                }
                section.ensureItems();
            }
        }
        navFrom = extras.getString("flipboard_nav_from");
        usageFilter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");
        FeedItem usageItem = currentItem2;
        // Usage logging always needs an item, so an unresolved id is logged as a synthetic item; a
        // positive extra_referring_ad_id attaches an ad holder built from the id and type extras.
        if (usageItem == null) {
            // No item matching the item id, so log it as a synthetic item.
            usageItem = new FeedItem("synthetic-client-unknown-item-type");
            usageItem.setId(itemId);
            int referringAdId = extras.getInt("extra_referring_ad_id");
            if (referringAdId > 0) {
                Ad referringAd = new Ad();
                referringAd.ad_id = referringAdId;
                referringAd.ad_type = extras.getString("extra_referring_ad_type");
                usageItem.setAdHolder(new AdManager.AdHolder(referringAd));
            }
        }
        markItemRead(null, usageItem, section);
        UsageEvents.logViewItem(usageItem, section, navFrom, null, BottomSheetUtil.getUsageContext(this),
                positionInCarousel, itemPromoted, usageFilter);
        ViewHistoryHelper.createAndInsertViewHistoryItem(usageItem);

        MeteringHelper.MeteringStatus meterStatus = MeteringHelper.getMeteringStatus(this, currentItem);

        final PageSource detailViewToCreate;
        // The paywall replaces the article only when a road block applies and the metering status
        // is NONE; any other status shows the content.
        if (showsRoadBlock && (meterStatus == MeteringHelper.MeteringStatus.NONE)) {
            final RoadBlock roadBlock = (RoadBlock) View.inflate(this, LayoutRes.road_block, null);
            final String service = currentItem.getContentService();
            roadBlock.setService(service);
            // The road block's three buttons route to the logo hook and to openServiceLogin in
            // subscribe or sign-in mode.
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onServiceLogoClicked(service);
                }
            });
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openServiceLogin(roadBlock, service, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openServiceLogin(roadBlock, service, false);
                }
            });
            detailViewToCreate = new ViewPage(roadBlock);
            usesSingleDetailView = true;
        } else {
            // Only the road-block path skips these flags, so fetchNewSection and the origin
            // section are read only when content can be shown.
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchNewSection = true;
            }
            launchedBySstream = extras.getBoolean("extra_launched_by_sstream", false);
            if (launchedBySstream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    // An origin section id the user does not have yet gets a new Section that is
                    // added to the user before use; without an id, the current section is the
                    // origin.
                    Section sItem = flipboardManager.getCurrentUser().getSectionById(originSectionId);
                    if (sItem == null) {
                        // create a new section for this id
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        flipboardManager.getCurrentUser().addSection(originSection);
                    } else {
                        originSection = sItem;
                    }
                } else {
                    originSection = section;
                }
            }
            // Intent-supplied content wins over the item: an image URL, then an open URL, both
            // built by createDetailViewFromBundle.
            if (extras.containsKey("detail_image_url")) {
                detailViewToCreate = createDetailViewFromBundle(extras);
                usesSingleDetailView = true;

            } else if (extras.containsKey("detail_open_url")) {
                detailViewToCreate = createDetailViewFromBundle(extras);
                usesSingleDetailView = true;
            } else if (currentItem == null && fetchNewSection) {
                // the section is known but the current item is not loaded yet,
                // so the item is loaded asynchronously.
                if (section != null) {
                    detailViewToCreate = createSectionDetailView();
                    usesSingleDetailView = true;
                } else {
                    // Without a section there is nothing to fetch, so fetchNewSection is cleared
                    // and the null view makes the check below finish the activity.
                    CrashReporter.recordException(new IllegalStateException("Section null from sstream"), null);
                    fetchNewSection = false;
                    detailViewToCreate = null;
                }
            } else if (currentItem2 != null) {
                detailViewToCreate = createDetailViewForItem(currentItem2);
                MeteringHelper.recordItemRead(this, currentItem2);
                // isFlipmag is read after createDetailViewForItem because that call sets it; a
                // flipmag item therefore gets a flip host and every other item a single view.
                usesSingleDetailView = !isFlipmag;
            } else {
                detailViewToCreate = null;
            }
        }

        // Exits only when there is neither a view nor a pending fetch; a widget launch first
        // reopens the launch screen so the user does not land on nothing.
        if (detailViewToCreate == null && !fetchNewSection) {
            LOG2.debug("exiting, can't find a fitting detailview");
            CrashReporter.recordException(new IllegalStateException("can't find a fitting detailview"),
                    "section is " + section + ", item id is " + currentItemId + ", extras: " + extras);
            if (openedFromWidget) {
                Intent laucnhIntent = LaunchActivity.createIntent(this, navFrom);
                laucnhIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(laucnhIntent);
            }
            finish();
            return;
        }

        if (!usesSingleDetailView) {
            // Flip host for flipmag pages with flip-to-refresh turned off and four textures
            // requested.
            flipView2 = new FlipTransitionView(this, ExploreFlipConfig.INSTANCE.buildFlipConfig()) {
                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {

                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            flipView2.setShouldHaveFlipToRefresh(false);
            // Counts completed flips for the item_viewed event; FLIP_WILL_COMPLETE adds one to
            // flipCount and FLIP_FINISHED only logs the position.
            FlipManager.getFlipEvents()
                    // filter for only this flip view and appropriate events
                    .filter(new Predicate<FlipManager.FlipEvent>() {
                        @Override
                        public boolean test(FlipManager.FlipEvent event) {
                            if (event.flipView == flipView2) {
                                if (event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE
                                        || event.type == FlipManager.FlipEventType.FLIP_FINISHED) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    })
                    .compose(BindTransformers.forActivity(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    // increment the number of flips
                    .doOnNext(new Consumer<FlipManager.FlipEvent>() {
                @Override
                public void accept(FlipManager.FlipEvent event) {
                    if (event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE) {
                        flipCount++;
                    } else if (event.type == FlipManager.FlipEventType.FLIP_FINISHED) {
                        LOG2.debug("Number of pages: %d, current index: %d",
                                flipView2.getNumberOfPages(), flipView2.getCurrentViewIndex());
                    }
                }
            }).subscribe();


            flipView2.addPagedContent(detailViewToCreate, null);
            setFlipLifecycle(flipView2);
            // add related items after the original item has loaded
            if (FlipboardManager.getInstance().isNotPhone()) {
                loadRelatedItems();
            }
            setContentView(flipView2);
            detailView = detailViewToCreate;
        } else {
            detailView = detailViewToCreate;
            if (detailViewToCreate != null) {
                setContentView(detailViewToCreate.getView());
            }
        }

        // Ad handling applies only when an item is known and a flip host exists.
        if (currentItem != null && flipView2 != null) {
            final int flipIndex = flipView2.getCurrentViewIndex();
            // Observable.empty() completes at once, so doOnComplete runs refreshAds a single time
            // on an io thread; forceRefresh true builds a fresh AdManager for this item.
            Observable.empty()
                    .compose(BindTransformers.forActivity(this))
                    .observeOn(Schedulers.io())
                    .doOnComplete(new Action() {
                        @Override
                        public void run() {
                            DetailActivity.this.refreshAds(flipIndex, true);
                        }
                    })
                    .subscribe(new EditionChangedEvent<>());

            // Second stream for ads: FLIPS_IDLE and FLIP_WILL_COMPLETE from this flip host go
            // through the map step on an io thread, then only FLIPS_IDLE continues to insertAdPage
            // on the main thread.
            FlipManager.getFlipEvents()
                    // only respond to messages from this flip view
                    .filter(new Predicate<FlipManager.FlipEvent>() {
                        @Override
                        public boolean test(FlipManager.FlipEvent event) {
                            if (event.flipView == flipView2) {
                                if (event.type == FlipManager.FlipEventType.FLIPS_IDLE || event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    })
                    .compose(BindTransformers.forActivity(this))
                    .observeOn(Schedulers.io())
                    // if we have no ad manager yet, we need to refresh ads
                    .map(new Function<FlipManager.FlipEvent, FlipManager.FlipEvent>() {
                        @Override
                        public FlipManager.FlipEvent apply(FlipManager.FlipEvent event) {
                            if (event.flippable != null) {
                                View child = event.flippable.getChild();
                                if (child instanceof FlipmagDetailView) {
                                    FlipmagDetailView detailView = (FlipmagDetailView) child;
                                    // Creates the AdManager lazily when a flip event arrives
                                    // before the startup refresh has done so.
                                    if (adManager == null) {
                                        refreshAds(flipIndex, false);
                                    }

                                    // update ad view information
                                    if (event.type == FlipManager.FlipEventType.FLIPS_IDLE) {
                                        int currentPage = detailView.getCurrentPage();
                                        // reachedEnd stays true once the last page has been
                                        // settled on; with 6 pages, landing on page 5 sets it and
                                        // flipping back to page 2 keeps it.
                                        reachedEnd = reachedEnd || currentPage == detailView.getPageCount() - 1;
                                        if (adManager != null) {
                                            Ad currentAd = pageAds.get(currentPage);
                                            // Reports the settled page and its ad, if any, to the
                                            // manager, then copies the manager's count of pages
                                            // since the last ad.
                                            adManager.onPageLanded(currentPage, currentAd, 0, DetailActivity.this,
                                                    ActivityUtil.adContextFor(currentItem2), null, null);
                                            pagesSinceLastAd = adManager.getPagesShownSinceLastAd();
                                        }
                                    }
                                }
                            }
                            return event;
                        }
                    }).filter(new Predicate<FlipManager.FlipEvent>() {
                @Override
                public boolean test(FlipManager.FlipEvent event) {
                    // Ads are placed only after flips go idle, which matches insertAdPage
                    // returning early while flips run.
                    return event.type == FlipManager.FlipEventType.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FlipManager.FlipEvent>() {
                @Override
                public void accept(FlipManager.FlipEvent event) {
                    insertAdPage();
                }
            }).subscribe(new EditionChangedEvent<>());
        }

        // Opens the comments on start when the extra asks for it and the user is not local-only.
        if (currentItem2 != null && !FlipboardManager.getInstance().getCurrentUser().isLocalOnly() && extras.getBoolean("extra_open_social_card", false)) {
            SocialHelper.openComments(currentItem2, section, this, navFrom, false);
        }
        HappyUserTracker.incrementDetailViews();
        UserStateHolder.recordScreen(this, "detail");
    }

    public void onServiceLogoClicked(String service) {
    }

    /**
     * The subscribe path first tries the service's subscribe web link through the URL handler;
     * when that handles it, nothing else happens. Otherwise ServiceLoginActivity starts with the
     * road block's view type as the navigation source, the exit path is recorded as subscribe or
     * sign-in, and this activity finishes. Sign-in always takes the second path.
     */
    void openServiceLogin(MeteringView blockView, String service, boolean subscribe) {
        String nav = blockView.getViewType().toString();
        boolean handled = false;
        if (subscribe) {
            ConfigService config = FlipboardManager.getInstance().getConfigService(service);
            if (config != null && !TextUtils.isEmpty(config.subscribeWebLink)) {
                handled = FlipboardUrlHandler.handleUrl(this, Uri.parse(config.subscribeWebLink), nav, null);
            }
        }
        if (!handled) {
            // start ServiceLogin
            Intent loginIntent = new Intent(this, ServiceLoginActivity.class);
            loginIntent.putExtra("service", service);
            loginIntent.putExtra("extra_nav_from", nav);
            if (subscribe) {
                loginIntent.putExtra("subscribe", true);
                blockView.setExitPath(MeteringHelper.PaywallAction.subscribe);
            } else {
                blockView.setExitPath(MeteringHelper.PaywallAction.signIn);
            }
            loginIntent.putExtra("extra_usage_login_opened_from", nav);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Returns the flip page at the current index, or null when there is no flip host or the index
     * is past the last page.
     */
    private View currentPageView() {
        if (flipView2 != null) {
            if (flipView2.getCurrentViewIndex() < flipView2.getNumberOfPages()) {
                return flipView2.getViewAt(flipView2.getCurrentViewIndex());
            }
        }
        return null;
    }

    /**
     * Checks the extras in order: image URL, then inline HTML, then a URL to open. onCreate calls
     * it only with an image or open-URL key, so with both flipmag_show_html and detail_open_url
     * present the HTML is loaded. The result wraps the view in a ViewPage.
     */
    private PageSource createDetailViewFromBundle(Bundle extras) {
        FrameLayout contentLayout = null;
        if (extras.containsKey("detail_image_url")) {
            // Swipe-to-exit is turned off so it does not compete with pan and zoom; a confirmed
            // single tap closes the viewer instead.
            swipeToExitEnabled = false;
            imageUrl = extras.getString("detail_image_url");
            GalleryItemView galleryItemView = new GalleryItemView(this, imageUrl, null);
            galleryItemView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            hasCustomExit = true;
            contentLayout = galleryItemView;
        } else if (extras.containsKey("flipmag_show_html")) {
            WebDetailView v = new WebDetailView(this, createWebCallbacks(this));
            contentLayout = v;
            webDetailView = v;
            v.loadHtml(extras.getString("flipmag_show_html"));
        } else if (extras.containsKey("detail_open_url")) {
            WebDetailView v = new WebDetailView(this, createWebCallbacks(this));
            contentLayout = v;
            webDetailView = v;
            v.loadUrlWithOverview(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
        }

        if (contentLayout != null) {
            // Layouts that contain the detail_tap_area view close on tap through
            // onDetailViewTapped.
            View contentView = contentLayout.findViewById(IdRes.detail_tap_area);
            if (contentView != null) {
                contentView.setOnClickListener(this::onDetailViewTapped);
            }
        }

        return new ViewPage(contentLayout);
    }

    /**
     * Called when the user taps on the view. Easy way to make an HTML/Gallery view dismissible.
     */
    private void onDetailViewTapped(View v) {
        dismissDetail();
    }

    /**
     * Builds the WebDetailView listener; each event reads activity fields at call time, so it
     * follows the current item and web view.
     */
    private ArticleWebViewClient.Listener createWebCallbacks(DetailActivity activity) {
        return new ArticleWebViewClient.Listener() {
            @Override
            public void onPageRevisited() {
                // A return to an already loaded page is logged as a link_webenter event and added
                // to the view history again.
                if (currentItem2 != null) {
                    UsageEvent usageEvent = UsageEvents.itemEnter(currentItem2, section, navFrom, null,
                            positionInCarousel, itemPromoted, null);
                    usageEvent.event_category = UsageEvent.EventCategory.general;
                    usageEvent.event_action = UsageEvent.EventAction.link_webenter;
                    usageEvent.submit();
                    ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem2);
                }
            }

            @Override
            public void onPageLoadAborted() {
                // A stopped load rebinds the toolbar for the current web view and item, then shows
                // the reader-mode entry again.
                configureToolbar(activity.webDetailView, activity.currentItem2, activity);
                resetToolbar(activity.webDetailView);
            }

            @Override
            public void onPageLoadStarted() {
                // modify Menu
                FLToolbar toolbar = (FLToolbar) activity.findViewById(IdRes.toolbar);
                toolbar.updateWebMenu(activity.webDetailView, section, "detail");
            }

            @Override
            public void onPageTimeRecorded(long timeSpentOnWebView) {
                // Time spent on a web page is logged as a link_webview event with time_spent set,
                // and the item is recorded in the view history.
                if (currentItem2 != null) {
                    UsageEvent usageEvent = UsageEvents.itemEnter(currentItem2, section, navFrom, null,
                            positionInCarousel, itemPromoted, null);
                    usageEvent.event_category = UsageEvent.EventCategory.general;
                    usageEvent.event_action = UsageEvent.EventAction.link_webview;
                    usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpentOnWebView);
                    usageEvent.submit();
                    ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem2);
                }
            }
        };
    }

    /**
     * A view with a social bar, given an item with an id, gets the bar bound to the item;
     * otherwise, when the view has an FLToolbar, its menu and navigation are set. A view with
     * neither is left unchanged.
     */
    public static void configureToolbar(View v, FeedItem item, final DetailActivity a) {
        final SocialBarTablet socialBar;
        if (item != null && item.getId() != null && v.findViewById(IdRes.social_bar) != null) {
            socialBar = (SocialBarTablet) v.findViewById(IdRes.social_bar);
            socialBar.setVisibility(View.VISIBLE);
            // The section's copy is used only when it is an album; for example, an item whose
            // section copy is an album binds that copy, while a plain article binds the item
            // passed in.
            FeedItem sectionItem = a.section.findItemById(item.getId());
            // prefer the section's copy of the item when it is an album
            sectionItem = (sectionItem != null && sectionItem.isAlbum()) ? sectionItem : item;

            // The live item is used only when the activity was opened from neither the briefing
            // nor sstream.
            boolean openedFromBriefing = a.getIntent().getBooleanExtra("opened_from_briefing", false);
            boolean useLiveItem = false;
            if (!openedFromBriefing && !a.launchedBySstream) {
                useLiveItem = true;
            }
            socialBar.bind(sectionItem, a.section, useLiveItem);

            if (a.launchedBySstream && a.originSection != null) {
                socialBar.bindOpenButton(a.originSection, a.navFrom, a.flipboardButtonTitle);
            }
        } else if (v.findViewById(IdRes.toolbar) != null) {
            // handle setting up flipboard actionbar
             FLToolbar toolbar = (FLToolbar)v.findViewById(IdRes.toolbar);
             Menu menu = toolbar.getMenu();
            // With an item the menu comes from setupToolbarForItem; with only an image URL a
            // single save-image entry is added.
            if (a.currentItem != null) {
                setupToolbarForItem(toolbar, a);
            } else if (a.imageUrl != null) {
                menu.add(Menu.NONE, FLToolbar.SAVE_IMAGE_ID, Menu.NONE, StringIds.save_image);
                toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == FLToolbar.SAVE_IMAGE_ID) {
                            // ImageSaver works on a FeedItem, so the bare URL is wrapped in a
                            // synthetic item holding the image and source URL.
                            FeedItem item = new FeedItem("synthetic-client-unknown-item-type");
                            Image image = new Image(null, null, null, a.imageUrl, null, null, 0, 0, null, null, null, true);
                            item.setImage(image);
                            item.setSourceURL(a.imageUrl);
                            ImageSaver.INSTANCE.requestStoragePermissionAndSave(a, item, a.section);
                            return true;
                        }
                        return false;
                    }
                });
            }
            // infer from if section is received from sfeed or not for toolbar decision
            String from = a.launchedBySstream ? a.navFrom : null;
            boolean showHome = !a.launchedByFlipboard;
            toolbar.setNavigationOptions(true, showHome, from);
            if (a.launchedBySstream && a.originSection != null) {
                toolbar.addOriginButton(a.originSection, a.navFrom, a.flipboardButtonTitle);
            }
        }
    }

    /**
     * Shows the reader-mode menu item again when the view has a toolbar.
     */
    private static void resetToolbar(View v) {
        if (v.findViewById(IdRes.toolbar) != null) {
            FLToolbar toolbar = (FLToolbar)v.findViewById(IdRes.toolbar);
            toolbar.showReaderModeItem();
        }
    }

    /**
     * Builds the item menu from the section, the item and whether the primary item can be replied
     * to, using the same live-item rule as configureToolbar, then tints the icons; it always
     * returns true.
     */
    private static boolean setupToolbarForItem(FLToolbar fltoolbar, DetailActivity a) {
        if (a.currentItem != null) {
            ItemFromServer actionItem = a.currentItem.getPrimaryItem();
            boolean openedFromBriefing = a.getIntent().getBooleanExtra("opened_from_briefing", false);
            boolean useLiveItem = false;
            if (!openedFromBriefing && !a.launchedBySstream) {
                useLiveItem = true;
            }
            fltoolbar.updateMenu(a.section, a.currentItem, true, actionItem.getCanReply(), a.currentItem, "detail", useLiveItem);
        }
        fltoolbar.tintMenuIcons();
        return true;
    }

    private PageSource createSectionDetailView() {
        // The observer is registered before refreshSection is called so it is in place when the
        // refresh starts sending messages; attempts lives on this one observer instance and so
        // keeps counting across each re-registration.
        section.addObserver(new Observer<Section, Section.SectionMessage, Object>() {
            int attempts = 0;
            @Override
            public void onEvent(Section section, Section.SectionMessage message, Object arg) {
                switch (message) {
                    case IN_PROGRESS:
                        flipboardManager.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // IN_PROGRESS shows the spinner only when its argument is
                                // Boolean.TRUE.
                                boolean inUpdate = Boolean.TRUE.equals(arg);
                                if (sectionDetailView != null && inUpdate) {
                                    sectionDetailView.showLoading();
                                }
                            }
                        });
                        break;
                    case END_UPDATE:
                        // Each END_UPDATE counts one attempt and unregisters the observer; it is
                        // registered again below only when another page must be loaded.
                        attempts++;
                        DetailActivity.this.section.removeObserver(this);
                        fetchNewSection = false;
                        if (DetailActivity.this.section.hasItems()) {
                            currentItem = DetailActivity.this.section.findItem(currentItemId);
                            currentItem = ActivityUtil.resolveItem(currentItem);
                            if (currentItem != null) {
                                currentItem2 = currentItem;
                                // The view is built on the main thread and the finishing check is
                                // repeated there, since the activity can finish between posting
                                // and running.
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            // Albums are not shown here: their detail opens
                                            // through SocialHelper and this activity finishes.
                                            if (currentItem.isAlbum()) {
                                                SocialHelper.openItemDetail(currentItem, DetailActivity.this, navFrom);
                                                finish();
                                            } else {
                                                PageSource pageSource = createDetailViewForItem(currentItem);
                                                // applyOrientation runs after
                                                // createDetailViewForItem because that call sets
                                                // isFlipmag.
                                                applyOrientation();
                                                showDetailView(pageSource);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            LOG2.warn("Section has no items in detailview");
                        }
                        // if section has no current item, we want to fetch more when section when not fully fetched.
                        if (currentItem == null) {
                            // Gives up when the section is empty, fully fetched, or 40 updates
                            // have passed without the item, and hides the spinner. Otherwise it
                            // registers again and loads more after 50 ms, so at most 40 pages are
                            // requested.
                            if (!DetailActivity.this.section.hasItems() || attempts >= 40 || DetailActivity.this.section.isFetched()) {
                                LOG2.warn("DetailView is null after section load, showing no-content view instead");
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sectionDetailView != null) {
                                            sectionDetailView.hideLoading();
                                        }
                                    }
                                });
                            } else {
                                fetchNewSection = true;
                                DetailActivity.this.section.addObserver(this);
                                flipboardManager.scheduleDelayed(50L, new Runnable() {
                                    @Override
                                    public void run() {
                                        FeedUpdater.loadMore(DetailActivity.this.section, false);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });

        FeedUpdater.refreshSection(section, false, false);
        sectionDetailView = new LoadingSectionPage(this, section, null, navFrom, false);
        sectionDetailView.showLoading();
        return new ViewPage(sectionDetailView);
    }


    /**
     * Picks the view by priority: a flipmag when the item has a magazine URL and the metering
     * status is not NONE, then image, video, AMP, and a plain web view for anything else; the AMP
     * and default branches build the same WebDetailView. Returns null for a null item.
     */
    PageSource createDetailViewForItem(FeedItem item) {
        if (item == null) {
            return null;
        }

        MeteringHelper.MeteringStatus meterStatus = MeteringHelper.getMeteringStatus(this, item);

        PageSource pageSource;
        if (item.getSourceMagazineURL() != null && meterStatus != MeteringHelper.MeteringStatus.NONE) {
            String partnerId = section != null ? section.getPartnerId2() : null;
            FlipmagDetailView v = new FlipmagDetailView(this, item, partnerId);
            isFlipmag = true;
            pageSource = v;
        } else if (item.isImage()) {
            // Same as the bundle image case: swipe-to-exit off, a single tap finishes, fade-out on
            // exit.
            swipeToExitEnabled = false;
            GalleryItemView galleryItemView = new GalleryItemView(this, section, item);
            galleryItemView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            pageSource = new ViewPage(galleryItemView);
            hasCustomExit = true;
        } else if (item.isVideo()) {
            VideoDetailView videoDetailView = (VideoDetailView) View.inflate(this, LayoutRes.video_detail_view, null);
            videoDetailView.setItem(item);
            // Tapping the video's media area opens the full media player through openMediaItem.
            videoDetailView.findViewById(IdRes.media_container).setOnClickListener(v -> onMediaClicked(item, v));
            pageSource = new ViewPage(videoDetailView);
        } else if (item.isAMP()) {
            WebDetailView v = new WebDetailView(this, item, createWebCallbacks(this));
            webDetailView = v;
            pageSource = new ViewPage(v);
        } else {
            WebDetailView v = new WebDetailView(this, item, createWebCallbacks(this));
            webDetailView = v;
            pageSource = new ViewPage(v);
        }

        // From the briefing, five clamped vertical scroll callbacks in a row close the page and
        // any unclamped one resets the count. The direction comes from t: at the top (t == 0) it
        // slides out downward, elsewhere upward.
        if (openedFromBriefing && webDetailView != null) {
            // repeated vertical over-scrolling closes the detail view
            webDetailView.getWebView().overScrollListener = new FLWebView.OverScrollListener() {
                private int consecutiveCount = 0;

                @Override
                public void onScrollChanged(int l, int t, boolean clampedX, boolean clampedY) {
                    if (clampedY) {
                        if (++consecutiveCount >= 5) {
                            finishWithTransition(t == 0);
                        }
                    } else {
                        consecutiveCount = 0;
                    }
                }
            };
        }

        // A detail_tap_area view in the item layout closes the screen on tap.
        View contentView = pageSource.getView().findViewById(IdRes.detail_tap_area);
        if (contentView != null) {
            contentView.setOnClickListener(this::onItemViewTapped);
        }

        return pageSource;
    }

    /**
     * Fetches related stories once the flipmag's pages have loaded and picks up to five: the cover
     * item chosen by SectionCoverUtil, then posts that have a title, are not the cover and are not
     * filtered by the section. An end card is added only with at least three; for example, a cover
     * plus one qualifying post gives two and adds nothing.
     */
    private void loadRelatedItems() {
        FlipmagDetailView flipmagView = (FlipmagDetailView) flipView2.getCurrentView().getChild();
        FlipboardManager.getInstance().getFlapClient().fetchRelatedStories(currentItem2, flipmagView.getPageLoadObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<FeedItem>() {
                    @Override
                    public void accept(FeedItem flip) {
                        List<FeedItem> items = flip.getItems();
                        List<FeedItem> relatedItems = new ArrayList<>();
                        FlipboardManager.getInstance().getCurrentUser();
                        int itemCount = 5;
                        FeedItem coverItem = SectionCoverUtil.pickBestCoverItem(items, 20);
                        if (coverItem != null) {
                            relatedItems.add(coverItem);
                            itemCount--;
                        }

                        for (FeedItem item : items) {
                            if (itemCount <= 0) {
                                break;
                            }
                            if (item != coverItem && item.isPost() && !TextUtils.isEmpty(item.getTitle()) && !section.isItemFiltered(item)) {
                                relatedItems.add(item);
                                itemCount--;
                            }
                        }

                        if (relatedItems.size() >= 3) {
                            PartnerEndCardView endCardView = PartnerEndCardView.create(DetailActivity.this, flip.getTitle(), relatedItems, section, currentItem2, navFrom);
                            // The card is appended after the flipmag, and the flipmag's page count
                            // is incremented so the card counts as a page.
                            flipView2.addViewAtEnd(endCardView, null);
                            View child = flipView2.getCurrentView().getChild();
                            if (child instanceof FlipmagDetailView) {
                                ((FlipmagDetailView) child).incrementPageCount();
                            }
                            showedRelatedItems = true;
                        }
                    }
                }).compose(BindTransformers.forActivity(this))
                .subscribe(new EditionChangedEvent<>());
    }

    private void onMediaClicked(FeedItem item, View view) {
        openMediaItem(item);
    }

    /**
     * Called when the user taps on the view. Easy way to make an HTML/Gallery view dismissible.
     */
    private void onItemViewTapped(View v) {
        dismissDetail();
    }

    /**
     * Only readable items that are still unread are marked.
     */
    private void markItemRead(View v, FeedItem item, Section section) {
        if (item != null && item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstance().markRead(section, item);
            FlipboardManager.getInstance().markRead(section, null);
        }
    }


    /**
     * Used when the item arrives after a section fetch. A flipmag gets a new flip host configured
     * as in onCreate, whose flip counter counts only FLIP_WILL_COMPLETE and ignores stream errors;
     * any other view becomes the content view directly. The ad streams and related stories set up
     * in onCreate are not added here.
     */
    void showDetailView(final PageSource pageSource) {
        if (pageSource instanceof FlipmagDetailView) {
            flipView2 = new FlipTransitionView(this, ExploreFlipConfig.INSTANCE.buildFlipConfig()) {

                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {

                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };

            // add the flip event listener after detailview is inserted

            FlipManager.getFlipEvents()
                    // filter for only this flip view and appropriate events
                    .filter(new Predicate<FlipManager.FlipEvent>() {
                        @Override
                        public boolean test(FlipManager.FlipEvent event) {
                            if (event.flipView == flipView2) {
                                if (event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    })
                    // increment the number of flips
                    .compose(BindTransformers.forActivity(this)).doOnNext(new Consumer<FlipManager.FlipEvent>() {
                @Override
                public void accept(FlipManager.FlipEvent event) {
                    flipCount++;
                }
            }).subscribe(new EditionChangedEvent<FlipManager.FlipEvent>() {
                @Override
                public void onError(Throwable e) {

                }
            });
            flipView2.setShouldHaveFlipToRefresh(false);

            flipView2.addPagedContent(pageSource, null);

            setFlipLifecycle(flipView2);
            setContentView(flipView2);
        } else {
            setContentView(pageSource.getView());
        }
    }

    /**
     * Returns early without an item or flip host. The manager is created with double-checked
     * locking on adLock, or replaced after discarding its pending ad when forceRefresh is true. A
     * new manager is reset to the flip index and pagesSinceLastAd, then the current flipmag page
     * is reported as landed.
     */
    void refreshAds(int flipIndex, boolean forceRefresh) {
        if (currentItem2 == null || flipView2 == null) {
            return;
        }
        boolean needAdRefresh = false;
        if (adManager == null) {
            synchronized (adLock) {
                if (adManager == null) {
                    adManager = AdManager.createForItem(section.getRemoteId(), currentItem2, adSizeProvider, adReceivedCallback);
                    needAdRefresh = true;
                }
            }
        } else if (forceRefresh) {
            synchronized (adLock) {
                adManager.discardPendingAd();
                adManager = AdManager.createForItem(section.getRemoteId(), currentItem2, adSizeProvider, adReceivedCallback);
                needAdRefresh = true;
            }
        }

        if (needAdRefresh) {
            adManager.reset(flipIndex, pagesSinceLastAd, 0, ActivityUtil.adContextFor(currentItem2), null);
        }

        // Only a flipmag page reports a landing; for other pages the manager is created or reset
        // but gets no page.
        View view = flipView2.getCurrentView().getChild();
        if (view instanceof FlipmagDetailView) {
            int currentPage = ((FlipmagDetailView) view).getCurrentPage();
            Ad currentAd = pageAds.get(currentPage);
            adManager.onPageLanded(currentPage, currentAd, 0, this, ActivityUtil.adContextFor(currentItem2), null, null);
            pagesSinceLastAd = adManager.getPagesShownSinceLastAd();
        }
    }

    /**
     * Run on UI thread
     */
    void insertAdPage() {
        ShareUtils.checkUiThread("tryInsertAdPage");
        if (flipView2.getRunningFlips() != 0) {
            // flips are running, wait for the view to settle before placing ads
            return;
        }

        // Requires adManager to exist, which refreshAds ensures on the flip paths that lead here.
        View view = flipView2.getCurrentView().getChild();
        if (view instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) view;
            int currentPage = flipmagDetailView.getCurrentPage();
            // The manager returns an ad ready for the current page, or null; a null result falls
            // through to the pending native ad.
            final AdManager.AdHolder holder = adManager.getNextAdToPlace(currentPage,
                    ActivityUtil.adContextFor(currentItem2), null);
            if (holder != null) {
                // Asset ads are downloaded before placement: an empty download result raises an
                // error that discards the ad for that page, and completion records the ad in
                // pageAds and inserts an AdItemView. With no asset URL the empty observable
                // completes at once, so the ad is placed without a download.
                final int adPageIndex = holder.ad.getPage();
                if (holder.asset != null) {
                    int flipmagPageCount = flipmagDetailView.getPageCount();
                    // After the end card is added, an asset ad must fall inside the flipmag; with
                    // 8 flipmag pages, an ad for index 8 is skipped.
                    if (!showedRelatedItems || adPageIndex < flipmagPageCount) {
                        String assetUrl = holder.asset.url;
                        (assetUrl != null ? DownloadCache.fetchBytes(assetUrl)
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(BindTransformers.forActivity(DetailActivity.this))
                                .doOnNext(new Consumer<Optional<Pair<byte[], String>>>() {
                                    @Override
                                    public void accept(Optional<Pair<byte[], String>> result) {
                                        if (result.getValue() == null) {
                                            throw new RuntimeException("unsuccessful download of ad");
                                        }
                                    }
                                }) : Observable.<Optional<Pair<byte[], String>>>empty())
                                .subscribe(new EditionChangedEvent<Optional<Pair<byte[], String>>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        AdManager.log.errorThrowable(e);
                                        adManager.discardAd(adPageIndex, true, null);
                                    }

                                    @Override
                                    public void onComplete() {
                                        pageAds.put(adPageIndex, holder.ad);
                                        // add ad encapsulated in flap ui view
                                        AdItemView adView = (AdItemView) View.inflate(DetailActivity.this,
                                                LayoutRes.ad_item_view, null);
                                        adView.bindAd(section, holder);
                                        adView.setVideoInfo(holder.ad);
                                        adView.bind(null, section, currentItem2);
                                        flipmagDetailView.addAdPage(adPageIndex, adView);
                                    }
                                });
                    }
                } else if (holder.ad.item != null && holder.view != null
                        && holder.ad.item.isMraidFullBleed()) {
                    pageAds.put(adPageIndex, holder.ad);
                    flipmagDetailView.addAdPage(adPageIndex, holder.view);
                }
            } else if (adManager.pendingNativeAd != null) {
                // place the native advertisement in the spot it belongs
                int largestAdPage = 0;
                if (pageAds.size() > 0) {
                    largestAdPage = pageAds.keyAt(pageAds.size() - 1);
                }
                int nextPage = flipmagDetailView.getCurrentPage() + 1;
                int placementPage = Math.max(largestAdPage + adManager.pendingNativeAd.min_pages_before_shown, nextPage);
                if (placementPage < flipmagDetailView.getPageCount() && placementPage <= nextPage) {
                    // place the ad here
                    if (adManager.pendingNativeAd.item != null && adManager.pendingNativeAd.item.isVideoAd()) {
                        final Ad ad = adManager.pendingNativeAd;
                        final int finalPlacementPage = placementPage;
                        pageAds.put(placementPage, ad);
                        final VideoAdItemView videoAdItem = (VideoAdItemView) LayoutInflater.from(DetailActivity.this)
                                .inflate(LayoutRes.video_ad_item_view, flipmagDetailView, false);
                        videoAdItem.bind(null, section, ad.item);
                        flipmagDetailView.addAdPage(finalPlacementPage, videoAdItem);
                        adManager.pendingNativeAd = null;
                    }
                }
            }
        }
    }

    /**
     * Active only for flipmags opened from the briefing whose startup view is the flipmag itself.
     * Every non-down event compares its Y with the ACTION_DOWN Y: dragging down more than 14dp on
     * the first page dismisses downward, and dragging up more than 120dp on the last page
     * dismisses upward.
     */
    private void handlePullToDismiss(MotionEvent event) {
        if (!openedFromBriefing || !isFlipmag) {
            return;
        }

        if (!(detailView instanceof FlipmagDetailView)) {
            return;
        }
        FlipmagDetailView flipmagDetailView = (FlipmagDetailView) detailView;

        // swipe down on the first page or up on the last page dismisses the flipmag
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getY();
        } else if (flipmagDetailView.getCurrentPage() == 0 && (event.getY() - touchStartY) > dismissThresholdTop) {
            finishWithTransition(true);
        } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 && (touchStartY - event.getY()) > dismissThresholdBottom) {
            finishWithTransition(false);
        }
    }

    /**
     * Finishes, then sets the exit animation: true slides the page out the bottom, false out the
     * top.
     */
    private void finishWithTransition(boolean dismissHappens) {
        finish();

        if (dismissHappens) {
            overridePendingTransition(AnimResources.hold, AnimResources.slide_out_bottom);
        } else {
            overridePendingTransition(AnimResources.hold, AnimResources.slide_out_top);
        }
    }

    /**
     * Posts the section's active time to the view tracker. When the activity is resumed, the
     * current stretch is added; for example, activeTime 5000 resumed 2000 ms ago posts 7000. It
     * returns pagesSinceLastAd with result code 3 so the caller can keep spacing ads.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        if (section != null) {
            long activeMs = resumeTime > 0 ? activeTime + (System.currentTimeMillis() - resumeTime) : activeTime;
            SectionViewTracker.registry.post(new SectionTimeSpent(section.getRemoteId(), activeMs));
        }
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd);
        setResult(3, intent);
        super.finish();
        if (hasCustomExit) {
            overridePendingTransition(0, AnimResources.fade_out);
        }
    }

    /**
     * Close the detail view through the navigation action.
     */
    private void dismissDetail() {
        onNavigationClick();
    }

    /**
     * Ignored while the screen is being touched or swiped; images open the gallery, videos the
     * video player, and other items do nothing.
     */
    private void openMediaItem(FeedItem item) {
        if (FlipboardManager.getInstance().isTouchingScreen() || FlipboardManager.getInstance().isSwiping()) {
            return;
        }

        if (item.isImage()) {
            startActivity(ActivityIntents.createGalleryIntent(this, item.getId(), section.getRemoteId(), true, "detail"));
        } else if (item.isVideo()) {
            VideoActivityLauncher.launch(this, section.getRemoteId(), null, null, item, item.getVideoUrl(), "detail", false, false, null, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first goes to the web view's own history, from the single view or the current flip
        // page; a true from handleBack means it used the press.
        if (usesSingleDetailView && detailView != null && detailView.getView() instanceof WebDetailView) {
            if (((WebDetailView) detailView.getView()).handleBack()) {
                return;
            }
        } else if (currentPageView() instanceof WebDetailView) {
            if (((WebDetailView) currentPageView()).handleBack()) {
                return;
            }
        }

        // Then the top back-stack fragment, if found, is removed and the stack popped, which uses
        // the press; only after that does the superclass handle it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment top = getSupportFragmentManager().findFragmentById(backEntry.getId());
            if (top != null) {
                getSupportFragmentManager().beginTransaction().remove(top).commit();
                getSupportFragmentManager().popBackStackImmediate();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen is applied again because a configuration change can reset the system UI
        // state.
        applyFullscreen();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Tablet flip host only: a two-finger pinch scales the content down live and closes the
        // screen on release when the fingers end at most 10% farther apart than they started. For
        // example, starting 400 px apart and releasing at 300 px gives scale 0.75 and closes;
        // releasing at 450 px does not. The scale is capped at 1, so spreading never enlarges the
        // page.
        if (FlipboardManager.getInstance().isTabletDevice() && !usesSingleDetailView) {
            // tablet only: track the pointers and their distance to detect a two-finger pinch
            // that closes the detail view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                maxPointerCount = event.getPointerCount();
            } else {
                maxPointerCount = Math.max(event.getPointerCount(), maxPointerCount);
            }
            int action = event.getAction();
            if (event.getPointerCount() == 2) {
                float dx = Math.abs(event.getX(0) - event.getX(1));
                float dy = Math.abs(event.getY(0) - event.getY(1));
                double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                ViewGroup container = (ViewGroup) getContentView2();
                // Without a content child there is nothing to scale, and the event is consumed as
                // not handled without reaching the superclass.
                if (container == null || container.getChildCount() == 0) {
                    return false;
                }
                View child = container.getChildAt(0);
                if (pinchDistance > 0) {
                    float scale = (float) (distance / pinchDistance);
                    float scaleFactor = Math.min(1, scale);
                    child.setScaleX(scaleFactor);
                    child.setScaleY(scaleFactor);
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    // remember the distance when the pinch starts
                    pinchDistance = distance;
                }
                // The mask catches a pointer-up for any pointer index as well as the final
                // ACTION_UP; when the pinch does not close, pinchDistance is cleared so the next
                // pinch starts fresh.
                if ((action == MotionEvent.ACTION_UP) || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
                    if (pinchDistance > 0 && distance <= pinchDistance * 1.1 && maxPointerCount == 2) {
                        // When launched by the app itself, it closes with the fade-out exit;
                        // otherwise it uses the navigation action.
                        if (launchedByFlipboard) {
                            hasCustomExit = true;
                            finish();
                        } else {
                            onNavigationClick();
                        }
                        // the pinch closed the view, return without dispatching
                        return true;
                    }
                    pinchDistance = 0;
                }
            }
        } else {
            if (webDetailView != null) {
                // no swipe-to-exit while a single finger scrolls the web page horizontally
                swipeToExitEnabled = !(webDetailView.getWebView() != null && webDetailView.getWebView().getScrollX() != 0
                        && event.getPointerCount() <= 1);
            }
        }
        // Pull-to-dismiss sees every event, including ones that then go on to the views.
        handlePullToDismiss(event);
        // An IllegalArgumentException from view dispatch is logged and reported as not handled
        // rather than crashing.
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            LOG2.errorThrowable(e);
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Any ad still pending is discarded, since no page will show it after this.
        super.onDestroy();
        if (adManager != null) {
            adManager.discardPendingAd();
        }

        View v = null;
        if (flipView2 != null) {
            final int currentIndex = flipView2.getCurrentViewIndex();
            // The current page is read only when the index is inside the page list; otherwise the
            // event is logged without a view and the page count is 0.
            if (flipView2.getNumberOfPages() > currentIndex) {
                v = flipView2.getViewAt(currentIndex);
            }
        }

        logItemViewed(currentItem2, v);

        if (webDetailView != null && webDetailView.getWebView() != null) {
            // Loading about:blank stops whatever the web view was still running.
            webDetailView.getWebView().loadUrl("about:blank");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds this resume period to the running total; resumeTimeMs was set in onResume.
        timeSpentMs += SystemClock.elapsedRealtime() - resumeTimeMs;

        if (webDetailView != null && webDetailView.getFlWebViewClient() != null) {
            webDetailView.getFlWebViewClient().markPaused();
        }

        // For metered or road-blocked items, leaving while a RoadBlock is the current flip page
        // closes the activity, so returning does not show the paywall again.
        if (flipView2 != null && flipView2.getNumberOfPages() > 0
                && (isMeteredItem || showsRoadBlock)) {
            if (flipView2.getViewAt(flipView2.getCurrentViewIndex()) instanceof RoadBlock) {
                finish();
            }
        }

        // For debug users only, an offline breadcrumb is added and a non-fatal exception recorded
        // so the pause shows up in crash reports.
        if (ServiceConfig.getInstance().getDebugUsers().contains(FlipboardManager.getInstance().getCurrentUser().uid)) {
            if (!FlipboardManager.getInstance().getSyncManager().isConnected()) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline");
            }
            CrashReporter.recordException(new RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimeMs = SystemClock.elapsedRealtime();
        if (webDetailView != null && webDetailView.getFlWebViewClient() != null) {
            webDetailView.getFlWebViewClient().markResumed();
        }
        // A missing flip host gives index 0, and refreshAds then returns at once.
        final int flipIndex = (flipView2 != null) ? flipView2.getCurrentViewIndex() : 0;
        // Same one-shot io-thread pattern as in onCreate, but without forcing, so an existing
        // manager is kept.
        Observable.empty().compose(BindTransformers.forActivity(this)).observeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() {
                DetailActivity.this.refreshAds(flipIndex, false);
            }
        }).subscribe(new EditionChangedEvent<>());
    }

    /**
     * Reports item_viewed once with the flipmag page count, flip count, reached-end flag and time
     * spent less the web load time. A result above 12 hours (43200000 ms) or below zero is
     * recorded as an exception and sent as 0. The counters are then reset, so a second call would
     * start from zero.
     */
    private void logItemViewed(FeedItem item, View view) {
        if (item != null) {
            int pageCount = 0;
            if (view instanceof FlipmagDetailView) {
                pageCount = ((FlipmagDetailView) view).getPageCount();
            }
            long totalPageTime = 0;
            if (webDetailView != null && webDetailView.getFlWebViewClient() != null) {
                totalPageTime = webDetailView.getFlWebViewClient().getTotalLoadTime();
            }
            long timeSpent = timeSpentMs - totalPageTime;
            if (timeSpent > 43200000L || timeSpent < 0) {
                // more than 12 hours or negative is not accurate, report it and log zero
                CrashReporter.recordException(
                        new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"),
                        "time_spent=" + timeSpent);
                timeSpent = 0;
            }
            boolean isFullScreen = (getToolbar() != null) ? getToolbar().isFullscreen() : false;
            UsageEvents.itemViewed(item, section, reachedEnd, flipCount, pageCount, timeSpent, navFrom, null,
                    isFullScreen, positionInCarousel, itemPromoted, usageFilter);
            reachedEnd = false;
            flipCount = 1;
            timeSpentMs = 0;
            resumeTimeMs = SystemClock.elapsedRealtime();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item id is saved only with a flip host, while the item JSON is saved whenever an
        // item exists, letting onCreate rebuild an item the section has lost.
        if (flipView2 != null) {
            if (currentItem2 != null && currentItem2.getId() != null) {
                savedInstanceState.putString("extra_current_item", currentItem2.getId());
            }
        }
        if (currentItem2 != null) {
            savedInstanceState.putString("state_item_json",
                    JsonUtil.toJson(currentItem2));
        }
        // Seconds timestamp that onCreate compares with the configured maximum restore age.
        savedInstanceState.putLong("state_saved_timestamp", TimeFormatter.getLocalTimeSeconds());
    }

}
