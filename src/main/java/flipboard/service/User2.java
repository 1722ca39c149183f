/*
 * Keeps one user's client-side model: the ordered list of followed sections, linked service
 * accounts, owned and contributor magazines, and the synced UserState. It persists them to the
 * local userstate, accounts, sections and magazines tables through AccountReader database
 * operations. Local edits run as StateChange callbacks through applyStateChange, which builds a
 * pendingState snapshot under lock and schedules a timer task that uploads it with
 * putStateToServer. Down syncs from syncFromServer and refreshUserInfo end in applyServerState,
 * which reconciles the local section list with the server's TOC. Listeners hear about changes
 * through the static eventBus, syncStatusObservable, the DisplayItem observers and the two typed
 * feed buses. The constructor reads stored state, then accounts, then sections, and loads
 * magazines on an IO thread.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.android.util.DisplayItem;
import app.android.util.MessageFormatter;
import app.android.util.Observer;
import app.android.util.ViewRecycler;

import flipboard.gui.board.BoardActions;
import flipboard.io.FavoritesManager;
import flipboard.io.SectionCache;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.ValidSectionLink;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function1;

import retrofit2.Response;

import events.EditionChangedEvent;
import events.EventBus;
import events.TypedEventBus;

import identity.EmailStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ui2.FcmRegistrar;

import app.res3.StringRes;

import app.ads2.ActivityCallback;
import app.ads2.CrashReporter;
import app.ads2.DebugLogger;
import app.ads2.OnboardingStateStore;
import app.ads2.ShareUtils;
import app.ads2.SignInHelper;

import json.JsonType;
import json.JsonUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.ResponseBody;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * Observers registered on this DisplayItem receive every SyncState passed to setSyncStatus,
 * together with a null extra argument.
 */
@SuppressWarnings("deprecation")
public class User2 extends DisplayItem<User2, User2.SyncState, Object> {

	/**
	 * SYNC_STARTED is set at the start of a down sync and also stops a second one from starting.
	 * SYNC_FAILED and SYNC_SUCCEEDED end a sync and release the one-shot callbacks registered
	 * through addSyncCallback.
	 */
	public enum SyncState {
		SYNC_STARTED, SYNC_FAILED, SYNC_SUCCEEDED, SYNC_NOT_REQUIRED
	}

    /**
     * Run by applyStateChangeWithDelay while it holds lock. Return true only when the callback
     * changed something that must be uploaded; returning false ends the call without building a
     * pending state.
     */
    public interface StateChange {
        public boolean run();
    }

    /**
     * Shared by every User2 instance. Events for sections, titles, magazines, accounts and unread
     * counts all go through this one bus as UserHolder subtypes.
     */
    public static final EventBus<UserHolder> eventBus = new EventBus<>();

    public static final DebugLogger log = DebugLogger.get("service");

    public boolean isEnabled() {
        return true;
    }

    /**
     * Pairs a feed item with the kind of feedback given on it, for listeners on
     * itemFeedbackEvents.
     */
    public static class ItemFeedback extends TypedEventBus.TypedEvent<ItemFeedbackType> {
        public final FeedItem item;

        public ItemFeedback(ItemFeedbackType type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }

    public enum ItemFeedbackType {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        REPORT_PAYWALL,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * Base for events on feedEvents. eventCode carries a StringRes value: StringRes.action_hidden
     * or StringRes.muted in this class.
     */
    @Deprecated
    public static abstract class FeedEvent extends TypedEventBus.TypedEvent<FeedEvent.EventType> {
        public enum EventType {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }

        public final int eventCode;

        public FeedEvent(EventType type, int eventCode) {
            super(type);
            this.eventCode = eventCode;
        }
    }

    /**
     * Posted on the main thread after a source domain or author is muted, so feeds can react.
     */
    public static class SourceMutedEvent extends FeedEvent {
        public SourceMutedEvent(int code) {
            super(EventType.SOURCE_MUTED, code);
        }
    }

    /**
     * Carries the hidden item so listeners can drop it from what they show.
     */
    public static class ItemHiddenEvent extends FeedEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item, int code) {
            super(EventType.ITEM_HIDDEN, code);
            this.item = item;
        }
    }

    /**
     * The FlipboardManager instance captured at construction. It supplies database operations, the
     * timer, shared preferences and the current user.
     */
    final FlipboardManager app;

    /**
     * While true, applyStateChangeWithDelay does not take its early return for local-only or
     * uid-less users and goes on to build a pending state.
     */
    public boolean paused = false;

    /**
     * A null value or "0" means no server id (see hasUid). setUid fills it once and rejects any
     * later different value.
     */
    public String uid;

    /**
     * Receives each status from setSyncStatus before the DisplayItem observers are notified.
     */
    public final EventBus<SyncState> syncStatusObservable = new EventBus<>();

    /**
     * Snapshot of the section list waiting to be uploaded. While it is non-null, syncFromServer
     * and refreshUserInfo refuse to run, so server state cannot overwrite edits that have not been
     * sent. The timer task clears it under lock just before uploading.
     */
    public UserState pendingState;

    /**
     * Time in milliseconds of the last edit that still needs upload, 0 when none. The database
     * stores it in seconds (divided by 1000 on write, multiplied on read), and lastRefresh is
     * stored the same way.
     */
    long syncNeeded;
    long lastRefresh;
    /**
     * Stamped when a user info request starts. shouldRefreshUserInfo allows the next automatic
     * refresh only 120000 ms later.
     */
    private long lastUserInfoFetch;

    /**
     * Set by initDefaultSections. The getters for the home, right and tertiary sections create
     * those sections lazily on first use while it is false.
     */
    private boolean defaultsCreated = false;

    /* In display order */
    public List<Section> sections = new CopyOnWriteArrayList<>();

    /**
     * Null means not yet loaded or fetched. getMagazines and findMagazineByTarget start
     * fetchMagazines when they find it null.
     */
    List<Magazine> magazines;

    List<Magazine> contributorMagazines;

    public boolean privateProfile;

    private boolean followersCountHidden;

    /** Whether the user chose to hide their follower count, as last reported by the server's user info. */
    public boolean isFollowersCountHidden() {
        return followersCountHidden;
    }

    private boolean commentingDisabled;

    /** Whether the server's user info reports commenting as disabled for this user. */
    public boolean isCommentingDisabled() {
        return commentingDisabled;
    }

    /**
     * Sections created only for browsing, by link or remote id lookups. findSection searches them
     * after followed sections; they are never written to the database or uploaded.
     */
    List<Section> tempSections = new ArrayList<>(5);

    /**
     * Keyed by Account.getAccountKey(). applyServices keeps an entry only when its key equals a
     * "service:userid" string built from the server's service list.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);

    public int unreadCount;

    /**
     * The single scheduled upload task, read and replaced only under lock. A task that runs after
     * being replaced sees it is no longer syncTimer and does nothing.
     */
    TimerTask syncTimer;
    /**
     * Guards syncTimer, pendingState and every StateChange run, so section edits and snapshot
     * building never interleave.
     */
    final Object lock = new Object();

    /**
     * The last state accepted from or sent to the server; null until one exists. Most state
     * mutators treat null as nothing to change and return false.
     */
    UserState currentState;
    /**
     * True while applyServerState rewrites the section list. The nested add and remove calls then
     * mutate locally without building a pending state that would push the server's own data back.
     */
    private boolean syncing;
    private SyncState syncStatus;

    /**
     * Always kept at position 0. removeSection refuses to remove it, and pending states leave it
     * out of the uploaded TOC.
     */
    Section coverStories;

    /**
     * Set to 2 when both magazine requests start. Each success or error decrements it, and the
     * success that brings it to 0 posts MagazineTask. For example, an error takes it 2 to 1 and a
     * success then takes it to 0 and posts. compareAndSet(0, 2) stops a second fetch from starting
     * while either request is outstanding.
     */
    AtomicInteger pendingMagazineFetches = new AtomicInteger();

    /**
     * Cache for getRecommendedBoards. clearRecommendedBoards resets it so the next call fetches
     * again.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * Holds the local flip and like counters adjusted below.
     */
    private SharedPreferences preferences;

    public final TypedEventBus<ItemFeedback, ItemFeedbackType> itemFeedbackEvents = new TypedEventBus<>();

    public final TypedEventBus<FeedEvent, FeedEvent.EventType> feedEvents = new TypedEventBus<>();

    /**
     * Home, right and tertiary sections are the notifications, activity tab and content tab feeds
     * from initDefaultSections. None of them is in the sections list.
     */
    private Section homeSection;

    private Section secondarySection;

    private Section tertiarySection;

    /**
     * Reusable instances used while checking for muted authors.
     */
    private ViewRecycler<Class> classCache = new ViewRecycler<>(1, 3);

    /**
     * Callbacks waiting for the running sync to finish.
     */
    private final ArrayList<Observer<User2, SyncState, Object>> syncCallbacks = new ArrayList<>();

    /**
     * The steps run in a fixed order. The userstate row is created before it is read. Accounts
     * load before sections because loadSections drops private sections that have no linked account
     * for their service.
     */
    public User2(String uid) {
        this.app = FlipboardManager.requireInstance();
        this.preferences = app.getPrefs();
        // The crash reporter user id is set only for a real uid; a null value or "0" means an
        // anonymous user.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);
        } else if (!TextUtils.isEmpty(this.uid) && !this.uid.equals("0")) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");
        }
        this.uid = uid;
        createUserStateIfMissing();
        loadUserState();
        loadAccounts();
        loadMagazinesAndEvents(true);
        loadSections();

        // With no stored state, the user starts as failed so the first down sync is not mistaken
        // for a no-op.
        this.syncStatus = hasUserState() ? SyncState.SYNC_SUCCEEDED : SyncState.SYNC_FAILED;

        // Users without a "flipboard" account get the notification sections only when a getter
        // first asks for them, and those getters require a uid.
        if (!hasNoFlipboardAccount()) {
            initDefaultSections();
        }

        SharedPreferences prefs = app.getPrefs();
        // The flag is written before the IO job runs, so the old-storage cleanup is attempted at
        // most once per install, even if it fails.
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Makes sure a userstate row exists for this uid. refreshCoverStories and the syncNeeded write
     * in applyStateChangeWithDelay only update rows and never insert one.
     */
    private void createUserStateIfMissing() {
        if (!hasUid()) {
            return;
        }
        this.app.runDatabaseOp("userstate", true,
                new AccountReader() {
                    @Override
                    protected void execute() {
                        query("select uid from userstate where uid = ?", uid);
                        if (!cursor.moveToNext()) {
                            ContentValues values = new ContentValues();
                            values.put("uid", uid);
                            insert(values);
                            log.info("created userstate for uid=%s", uid);
                        }
                    }
                });
    }

    /**
     * Forwards to followAuthor: addIfMissing becomes allowDirty and navPrompt becomes requestSync.
     * addSectionAsync calls it inside an RxJava map on an IO thread.
     */
    private Section followSectionInternal(
            final boolean addIfMissing,
            boolean navPrompt,
            String navFrom,
            final String referringSourceName,
            Ad targetAd,
            final String from,
            Section section) throws Throwable {
        return followAuthor(section, addIfMissing, navPrompt, navFrom, referringSourceName, targetAd, from);
    }

    /**
     * A null callback is allowed and simply skipped.
     */
    private static void invokeSectionCallback(Function1<Section, kotlin.Unit> callback, Section section) throws Throwable {
        if (callback != null) {
            callback.invoke(section);
        }
    }

    /**
     * Restores currentState from the JSON blob and converts the stored second timestamps back to
     * milliseconds.
     */
    private void loadUserState() {
        if (!hasUid()) {
            return;
        }
        this.app.runDatabaseOp("userstate", true,
                new AccountReader() {
                    @Override
                    protected void execute() {
                        query("SELECT * FROM userstate where uid = ?", uid);
                        if (cursor.moveToNext()) {
                            log.info("cursor count: %d", cursor.getCount());

                            byte[] data = getBlob("state");
                            if (data != null) {
                                currentState = JsonUtil.fromJson(data, UserState.class);
                            }

                            // A non-zero syncNeeded means edits were made but not uploaded before
                            // the last exit. applyStateChange(null) treats that as a change
                            // needing upload and tries to rebuild and schedule a pending state.
                            syncNeeded = getLong("syncNeeded") * 1000;
                            if (syncNeeded > 0) {
                                applyStateChange(null);
                            }

    						lastRefresh = getLong("lastRefresh") * 1000L;
    						log.info("last refresh: %s", new Date(lastRefresh));
                        }
                    }
                });
        UserState state = this.currentState;
        if (state != null) {
            log.info("Revision %d", state.getRevision());

            // Push notification defaults are applied only when a stored state exists to apply them
            // to.
            app.applyPushNotificationDefaults(this);
        }
        else {
            log.info("No existing user state for: %s", this.uid);
        }
    }

    /**
     * The callback is kept in syncCallbacks and also registered as an observer. setSyncStatus
     * removes it again at the first SYNC_FAILED or SYNC_SUCCEEDED, so each callback hears one sync
     * at most.
     */
    public void addSyncCallback(Observer<User2, SyncState, Object> callback) {
        synchronized (this.syncCallbacks) {
            this.syncCallbacks.add(callback);
            addObserver(callback);
        }
    }

	/**
	 * Only has an effect when an upload is waiting; it then sends it after 100 ms instead of the
	 * usual delay.
	 */
	public void rescheduleSync() {
		if (pendingState != null)
			scheduleSync(100L);
	}

    /**
     * Replaces any scheduled upload with a new one. Cancelling first means only the newest
     * snapshot is sent, and at most once.
     */
    private void scheduleSync(long delay) {
        synchronized (lock) {
            TimerTask oldTask = syncTimer;
            if (oldTask != null) {
                oldTask.cancel();
            }
            if (pendingState == null) {
                return;
            }
            syncTimer = new TimerTask() {
                @Override
                public void run() {
                    // Offline, the task returns and leaves pendingState in place, so a later
                    // rescheduleSync (for example on returning to the foreground) can send it.
                    if (!FlipboardManager.requireInstance().getSyncManager().isConnected()) {
                        return;
                    }
                    synchronized (lock) {
                        // Guards against a race: a newer scheduleSync may replace syncTimer after
                        // this task has already started running.
                        if (this != syncTimer) {
                            return;
                        }
                        syncTimer = null;
                        // The snapshot is taken and cleared inside the lock, so an edit made
                        // during the upload builds a fresh pendingState and schedules its own
                        // task.
                        UserState state = pendingState;
                        pendingState = null;
                        syncNeeded = 0;
                        putUserState(state);
                    }
                }
            };
            app.getTimer().schedule(syncTimer, delay);
        }
    }

    /**
     * Stores the status, posts it to syncStatusObservable, then notifies observers, so sync
     * callbacks also see SYNC_STARTED. Only a terminal status releases and clears them.
     */
    void setSyncStatus(SyncState status) {
        this.syncStatus = status;
        syncStatusObservable.post(status);
        notifyObservers(status, null);

        if (status == SyncState.SYNC_FAILED || status == SyncState.SYNC_SUCCEEDED) {
            synchronized (this.syncCallbacks) {
                for (Observer<User2, SyncState, Object> cb : this.syncCallbacks) {
                    removeObserver(cb);
                }
                this.syncCallbacks.clear();
            }
        }
    }

    /**
     * Inserts a section, saves it and announces it. If an equal section is already followed, that
     * existing instance is returned unchanged, and callers such as applyServerState compare
     * identity to tell whether anything was added.
     */
    private Section addSectionInternal(final Section section, final int index, final boolean allowDirty, final boolean followingAuthor, final boolean requestSync,
                                           final String referringSourceName, final String referringPage, final String from, final boolean showCalmAlert) {

        log.debug("requesting addSection for section %s, for index %d", section.getDisplayTitle(), index);

        for (Section existingSection : this.sections) {
            if (existingSection.isSameSection(section)) {
                return existingSection;
            }
        }

        // The insert runs as a StateChange so it holds lock and triggers an upload. Cover stories
        // always take slot 0 and are not marked dirty.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                final int pos;
                if (section == coverStories) {
                    pos = 0;
                }
                else {
                    // The index decides the slot: 3 gives position 3, -2 appends at the end, and
                    // -1 or 0 give position 1, right after cover stories. Positions greater than
                    // sections.size() make the list insert throw IndexOutOfBoundsException.
                    pos = (index > 0) ? index : ((index == -2) ? sections.size() : 1);
                    section.setDirty(true);
                }
                sections.add(pos, section);
                section.setPosition(pos);
                return true;
            }
        });

        final Section savedSection = section;
        // The row's generated id becomes the section's dbId. Later saveSection and removeSection
        // calls use it to find the row.
        app.runDatabaseOp("sections", true, new AccountReader() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("pos", savedSection.getPosition());
                values.put("descriptor", JsonUtil.toJson(savedSection.getTocSection()));
                savedSection.setDbId(insert(values));
                // The subscribe usage event is sent only when followingAuthor is set and the
                // insert returned a non-negative id.
                if (savedSection.getDbId() >= 0) {
                    if (followingAuthor) {
                        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        usageEvent.set(UsageEvent.CommonEventData.section_id, ShareUtils.stripAuthPrefix(savedSection.getRemoteId()));
                        // With showCalmAlert, the method field is stripped of its auth prefix
                        // through ShareUtils.stripAuthPrefix; otherwise it is sent as given.
                        usageEvent.set(UsageEvent.CommonEventData.method, showCalmAlert ? ShareUtils.stripAuthPrefix(from) : from);
                        usageEvent.set(UsageEvent.CommonEventData.nav_from, referringSourceName);
                        usageEvent.set(UsageEvent.CommonEventData.type, savedSection.getFeedType());
                        if (savedSection.getNumItems() > 0) {
                            usageEvent.set(UsageEvent.CommonEventData.ad_id, savedSection.getNumItems());
                        }
                        usageEvent.set(UsageEvent.CommonEventData.ad_type, savedSection.getContentKey());
                        usageEvent.set(UsageEvent.CommonEventData.referring_section_id, savedSection.getCursor());
                        usageEvent.submit(true);
                        AdManager.logBasicAdMetric(referringPage, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s", savedSection.getRemoteId(), savedSection.getDbId(), savedSection.getMeta());
                }
            }
        });
        SectionCache.saveItemsToDisk(section, true);

        eventBus.post(new SectionContext(this, section));

        // With allowDirty, every position is renumbered, which also posts TitlesUpdateTask and
        // schedules a position upload. Without it, a titles update is posted only when requestSync
        // is set.
        if (allowDirty) {
            updateSectionPositions(this.sections, requestSync);
        }
        else if (requestSync) {
            eventBus.post(new TitlesUpdateTask(this));
        }

        // The add prompt appears only for ordinary followed sections of a user with a uid;
        // today-dynamic feeds and cover stories never trigger it.
        if (requestSync && !section.isDynamicWithToday() && !section.isCoverStoriesFeed() && hasUid()) {
            FlipboardManager.requireInstance().promptSectionsToAdd(Collections.singletonList(section));
        }

        return section;
    }

    public void addTempSection(Section section) {
        this.tempSections.add(section);
    }

    public void clearRecommendedBoards() {
        recommendedBoards = null;
        eventBus.post(new RecommendedBoardsChanged(this));
    }


    /**
     * Called after mute changes so each section rebuilds its TOC item.
     */
    void refreshSections() {
        for (Section section : sections) {
            section.ensureTocItem();
        }
    }

    /**
     * Returns false for non-magazines, and also when the magazine list is not loaded yet; in that
     * case findMagazineByTarget starts a fetch.
     */
    public boolean isOwnedMagazineSection(Section section) {
        if (!section.isMagazine()) {
            return false;
        }
        Magazine magazine = findMagazineByTarget(section.getMeta().getMagazineTarget());
        return magazine != null && uid.equals(magazine.author.userid);
    }

    /**
     * Matches on magazineTarget and swaps the entry in place, so the list order is kept.
     * MagazineTask is posted even when no magazine matched.
     */
    public void replaceMagazine(Magazine replacement) {
        int count = magazines.size();
        for (int i = 0; i < count; i++) {
            Magazine m = magazines.get(i);
            if (m.magazineTarget.equals(replacement.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, replacement);
                break;
            }
        }
        eventBus.post(new MagazineTask(this));
    }

    /**
     * A null list is ignored unless resetMagazines is true. refreshUserInfo passes through
     * setMagazines, so user info without magazines keeps the current list.
     */
    public void setMagazinesInternal(List<Magazine> newMagazines, boolean resetMagazines) {
        if (resetMagazines || newMagazines != null) {
            magazines = newMagazines;
        }
    }

    public void setMagazines(List<Magazine> magazines) {
        setMagazinesInternal(magazines, false);
    }

	/**
	 * Searches owned magazines first, then contributor magazines, through the copy built by
	 * getAllMagazines.
	 */
	public Magazine findMagazineByRemoteId(String remoteId) {
		for (Magazine m : getAllMagazines()) {
			if (m.remoteid.equals(remoteId))
				return m;
		}
		return null;
	}

	/**
	 * When the list is not loaded yet, this starts a fetch and returns null; callers can look
	 * again after MagazineTask is posted.
	 */
	public Magazine findMagazineByTarget(String magazineTarget) {
		if (magazineTarget == null) {
			return null;
		}
		List<Magazine> magazines = this.magazines;
		if (magazines != null) {
			for (Magazine m : magazines) {
				if (m.magazineTarget.equals(magazineTarget)) {
					return m;
				}
			}
			return null;
		}
		else {
			fetchMagazines();
			return null;
		}
	}

    /**
     * New magazines go to the front of the list. The call does nothing until the list has been
     * loaded.
     */
    public void addMagazine(Magazine magazine) {
        List<Magazine> magazineList = magazines;
        if (magazineList != null) {
            magazineList.add(0, magazine);
            eventBus.post(new MagazineTask(this, magazine.remoteid));
        }
    }

    /**
     * Runs inside a database operation. Old per-field columns are written as null because
     * everything now lives in the descriptor and metaData JSON.
     */
    public void saveAccount(final Account a) {
        this.app.runDatabaseOp("accounts", true, new AccountReader() {
            public void execute() {
                ContentValues values = new ContentValues();
                Account old = accounts.get(a.getAccountKey());
                values.put("uid", uid);
                values.put("descriptor", JsonUtil.toJson(a.getUserService()));
                values.put("service", (byte[])null);
                values.put("serviceId", (byte[])null);
                values.put("name", (byte[])null);
                values.put("screenName", (byte[])null);
                values.put("email", (byte[])null);
                values.put("image", (byte[])null);
                values.put("profile", (byte[])null);
                values.put("metaData", JsonUtil.toJson(a.getMeta()));
                // An existing account keeps its database id and its stored meta. The write is
                // skipped when that meta is unmodified and the new account equals the old one.
                if (old != null) {
                    a.setAccountId(old.getAccountIndex());
                    a.setMeta(old.getMeta());
                    if (!a.getMeta().modified && old.equals(a)) {
                        return;
                    }
                    update(values, "id = ?", new String[] {
                        String.valueOf(old.getAccountIndex())
                    });
                    log.info("Updated account: %s:%s", a.getService(), old.getAccountIndex());

                    accounts.put(a.getAccountKey(), a);
                }
                else {
                    // A new account is inserted, announced with AccountRequest, and its private
                    // sections are pinned through updateSectionsForAccount.
                    a.setAccountId(insert(values));
                    if (a.getAccountIndex() >= 0) {
                        log.debug("added account: %s", a);
                    }

                    accounts.put(a.getAccountKey(), a);
                    eventBus.post(new AccountRequest(User2.this, a));
                    updateSectionsForAccount(a);
                }
                // The modified flag is cleared after the write, so the next save of an unchanged
                // account is skipped.
                a.getMeta().modified = false;
                setUserIdentity(a);

                // Only the account whose service is "flipboard" triggers push registration for the
                // current user.
                if ("flipboard".equals(a.getService())) {
                    FcmRegistrar.registerCurrentUser();
                }
            }
        });
    }

    /**
     * For the "flipboard" service only, sets the crash reporter's username key and stores that
     * account's email through EmailStore.
     */
    private void setUserIdentity(Account a) {
        if ("flipboard".equals(a.getService())) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", a.getScreenName());
            Account flipAccount = findAccount("flipboard");
            if (flipAccount != null) {
                UserService us = flipAccount.getUserService();
                if (us != null) {
                    EmailStore.saveEmail(us.getEmail());
                }
            }
        }
    }

    /**
     * Undoes setUserIdentity when the "flipboard" account is removed.
     */
    private void clearUserIdentity(Account a) {
        if ("flipboard".equals(a.getService())) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", "");
            EmailStore.clearEmail();
        }
    }

    /**
     * Any scheduled upload is cancelled first, because this call sends the given state directly
     * and the timer task would otherwise send a second copy.
     */
    public Observable<UserState> putStateToServer(final UserState state) {
        synchronized (this.lock) {
            TimerTask oldTask = this.syncTimer;
            if (oldTask != null) {
                oldTask.cancel();
            }
        }

        return FlipboardManager.requireInstance().getFlapClient().putState(state)
            .doOnNext(new Consumer<UserState>() {
                @Override
                public void accept(UserState userState) {
                    // only set uid if there was no uid before
                    if (userState.userid > 0 && !hasUid()) {
                        setUid(String.valueOf(userState.userid));
                    }
                    // On success, the sent state becomes current with the server's revision, is
                    // saved, and the status becomes SYNC_SUCCEEDED. When the server reports
                    // failure, user info is fetched again and the sync status follows that fetch.
                    if (userState.success) {
                        currentState = state;
                        log.info("put state succeeded: revision %s => %s", currentState.state.revision, userState.revision);
                        currentState.state.revision = userState.revision;
                        saveUserState();
                        setSyncStatus(SyncState.SYNC_SUCCEEDED);

                        // Counting down renumbers each section to its list index; for example,
                        // four sections are set to 3, 2, 1 and 0.
                        int i = sections.size();

                        while (--i >= 0) {
                            Section section = sections.get(i);
                            if (section.getPosition() != i) {
                                section.setPosition(i);
                            }
                        }
                    }
                    else {
                        log.info("put state failed: %s", userState);
                        refreshUserInfo(new FlapClient.FlapCallback() {
                            @Override
                            public void onSuccess(Object userInfo) {
                                setSyncStatus(SyncState.SYNC_SUCCEEDED);
                            }

                            @Override
                            public void onError(String error) {
                                setSyncStatus(SyncState.SYNC_FAILED);
                            }
                        });
                    }
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    log.info("PutState failure: %s", throwable);
                    setSyncStatus(SyncState.SYNC_FAILED);
                }
            });
    }

    /**
     * Fire-and-forget: the status changes and persistence all happen in the doOnNext and doOnError
     * steps of putStateToServer.
     */
    @SuppressWarnings("unchecked")
    private void putUserState(UserState state) {
        this.putStateToServer(state).subscribe(new EditionChangedEvent<UserState>());
    }

    public boolean hasSections() {
        return this.sections != null && !this.sections.isEmpty();
    }

    /**
     * Any difference, including a missing local state, starts a full down sync.
     */
    public void checkRevision(int revision) {
        if (this.currentState == null || revision != this.currentState.getRevision()) {
            log.info("revision mismatch: syncing");
            syncUserState();
        }
    }

    public void syncUserState() {
        syncFromServer(null);
    }

    public List<Magazine> getContributorMagazines() {
        return contributorMagazines;
    }

    void loadAccounts() {
        this.app.runDatabaseOp("accounts", true, new AccountReader() {
            @Override
            public void execute() {
                query("SELECT * FROM ACCOUNTS where uid = ?", uid);

                while (cursor.moveToNext()) {
                    Account a = new Account(User2.this, this);
                    accounts.put(a.getAccountKey(), a);
                    setUserIdentity(a);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", User2.this.accounts.size());
    }

    /**
     * The callback is registered before the guards, so even an early failure notifies it through
     * setSyncStatus. When a sync is already running, it waits for that sync's result.
     */
    public void syncFromServer(Observer<User2, SyncState, Object> callback) {
        if (callback != null) {
            addSyncCallback(callback);
        }

        // Refuses while local edits are waiting, so the server copy cannot replace them before
        // they are uploaded.
        if (this.pendingState != null) {
            setSyncStatus(SyncState.SYNC_FAILED);
            return;
        }
        if (!hasUid()) {
            setSyncStatus(SyncState.SYNC_FAILED);
            return;
        }
		if (syncStatus == SyncState.SYNC_STARTED) {
			DebugLogger.mainLogger.debug("Not doing a down sync: one is already running");
			return;
		}
        setSyncStatus(SyncState.SYNC_STARTED);

        // Sends -1 when no state is stored, meaning there is no local revision.
        FlipboardManager.requireInstance().getFlapClient().getApi()
                .getUserState(currentState == null ? -1 : currentState.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState newState) {
                        // A server-reported failure is thrown so the doOnError step handles it and
                        // sets SYNC_FAILED.
                        if (!newState.success) {
                            throw new RuntimeException(newState.errormessage);
                        }
                        // An empty reply, or one older than the local revision, means the local
                        // copy wins and applyStateChange(null) uploads it. A newer reply replaces
                        // local data through applyServerState.
                        if (newState.empty()) {
                            if (currentState != null) {
                                applyStateChange(null);
                            }
                        }
                        else if (newState.getRevision() < User2.this.getRevision()) {
                                // too old to be usable
                                applyStateChange(null);
                            }
                            else {
                                // apply new state to user
                                applyServerState(newState);
                            }
                        setSyncStatus(SyncState.SYNC_SUCCEEDED);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.info("GetState failure: %s", throwable);
                        setSyncStatus(SyncState.SYNC_FAILED);
                    }
                })
                .subscribe(new EditionChangedEvent<UserState>());
    }

	/**
	 * Wraps currentState with the numeric user id; Long.parseLong throws NumberFormatException if
	 * uid is not numeric.
	 */
	public UserState buildSyncState() {
		return new UserState(Long.parseLong(uid), currentState);
	}

    /**
     * Renumbers sections in the given order, counting from 1 unless the first one is cover
     * stories. For example, [cover, A, B] becomes 0, 1, 2, and [A, B] becomes 1, 2, leaving 0 for
     * cover stories.
     */
    public void updateSectionPositions(List<Section> newSectionsOrder, boolean adjustSelectedIndex) {
        final List<Section> newOrder = newSectionsOrder;
        if (newOrder.size() == 0) {
            return;
        }
        final List<Section> changed = new ArrayList<Section>();

        applyStateChange(new StateChange() {
            public boolean run() {
                int i = !newOrder.get(0).isCoverStoriesFeed() ? 1 : 0;
                for (Section s: newOrder) {
                    if (s.getPosition() != i) {
                        s.setPosition(i);
                        changed.add(s);
                    }
                    i++;
                }
                // Only when something moved is the list re-sorted and an upload requested.
                if (changed.size() > 0) {
                    sortSections();
                    return true;
                }
                return false;
            }
        });

        if (changed.size() > 0) {
            eventBus.post(new TitlesUpdateTask(this));
        }
        else if (adjustSelectedIndex) {
            eventBus.post(new TitlesUpdateTask(this));
        }

        if (changed.size() <= 0) {
            return;
        }
        log.info("Syncing state: %d moved", changed.size());
        // Only the moved sections go to SectionPositionSyncTask, which runs after a 1000 ms delay.
        app.scheduleDelayed(1000L, new SectionPositionSyncTask(this, changed));
    }

    /**
     * With a null account, pins every non-"flipboard" section whose service has a linked account;
     * applyServerState uses this form. With an account, pins only the private sections of that
     * account's service.
     */
    void updateSectionsForAccount(Account account) {
        for (Section section: sections) {
            if (account == null) {
                if (!"flipboard".equals(section.getContentService2()) &&
                        hasAccountForService(section.getContentService2())) {
                    section.setTocPinned(true);
                }
            }
            else if (section.isPrivate() && section.getContentService2().equals(account.getService())) {
                section.setTocPinned(true);
            }
        }
    }

    /**
     * Removes the equal section if one exists and adds the new one at the found index. When
     * nothing matched, i equals the list size and -1 is passed, which puts the section at position
     * 1.
     */
    public Section replaceSection(final Section section, String referringSourceName) {
        Section replacee = null;
        int i = 0;
        for (Section s : sections) {
        	if (s.isSameSection(section)) {
        		replacee = s;
        		break;
        	}
            i++;
        }

        if (replacee != null) {
        	removeSection(replacee, false, true, referringSourceName, null);
        }

        return addSectionInternal(section, i == sections.size() ? -1 : i, true, true, true, referringSourceName, null, null, true);
    }

    /**
     * Writes only the descriptor JSON and the position; the old per-field columns are nulled. The
     * meta modified flag is cleared before the row is written.
     */
    public void saveSection(final Section section) {
        final long start = System.currentTimeMillis();
        SectionCache.saveMetaToDisk(section);
        this.app.queryTable("sections", new AccountReader() {
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("descriptor", JsonUtil.toJson(section.getTocSection()));
                values.put("pos", section.getPosition());

                section.getMeta().setModified(false);
                // Clear the columns that are no longer used
                values.put("items", (byte[]) null);
                values.put("sectionId", (byte[]) null);
                values.put("title", (byte[]) null);
                values.put("service", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("remoteId", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("private", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("tocItem", (byte[]) null);
                values.put("metaData", (byte[]) null);

                // The timing log is written only when a row with the section's dbId was updated.
                if (update(values, "id = ?", new String[] {
                        String.valueOf(section.getDbId())})) {
                    log.info("Saved section %s, %s items: %,d ms",
                            section.getDisplayTitle(), section.getItems().size(),
                            System.currentTimeMillis() - start);
                }
            }
        });
    }

    /**
     * The update has no where clause, so the items column is nulled in every row of the table. The
     * warning also fires when the table is empty.
     */
    public void clearOldItemStorage() {
        app.queryTable("sections", new AccountReader() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("items", (byte[]) null);
                if (db.update(table, values, null, null) < 1) {
                    DebugLogger.mainLogger.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Rebuilds the section list from stored descriptors. Rows that fail to restore are skipped,
     * only the first cover stories row is kept, and private sections whose service has no linked
     * account are set aside for deletion.
     */
    void loadSections() {
        final List<Section> toRemoveDisconnected = new ArrayList<>();
        final FlipboardManager flipboard = FlipboardManager.requireInstance();
        flipboard.runDatabaseOp("sections", true, new AccountReader() {
            @Override
            public void execute() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?",
                        uid);
                while (cursor.moveToNext()) {
                    Section section = Section.restoreFromDescriptor(this);
                    if (section != null) {
                        if (section.isCoverStoriesFeed()) {
                            // only the first cover stories section is kept
                            if (coverStories != null) {
                                continue;
                            }
                            coverStories = section;
                        }
                        else {
                            if (section.isPrivate() && !hasAccountForService(section.getContentService2())) {
                                toRemoveDisconnected.add(section);
                                continue;
                            }
                        }
                        // Sections loaded from the database are marked dirty, except cover
                        // stories.
                        if (!section.isCoverStoriesFeed()) {
                            section.setDirty(true);
                        }
                        sections.add(section);
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStories);

        // With no stored cover stories, a new one is created and pinned now, and its row is added
        // later on an IO thread through addSection.
        if (coverStories == null) {
            coverStories = new Section("auth/flipboard/coverstories",
                    null, null, "flipboard", "", true);
            FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    addSection(coverStories, false, true, null, null, null);
                }
            });
            coverStories.setTocPinned(true);
        }

        // Sorts by stored position. If cover stories did not land first, it is moved to the front
        // and every section is renumbered 0 to n-1 in list order.
        sortSections();
        if (coverStories.getPosition() != 0) {
            sections.remove(coverStories);
            sections.add(0, coverStories);
            int i = 0;
            for (Section section: sections) {
                section.setPosition(i++);
            }
        }

        // Rows of dropped private sections are deleted, and the shorter list is offered for upload
        // with applyStateChange(null).
        if (toRemoveDisconnected.size() > 0) {
            flipboard.runDatabaseOp("sections", true, new AccountReader() {
                @Override
                protected void execute() {
                    for (Section section : toRemoveDisconnected) {
                        delete("id = ?", new String[] {
                                String.valueOf(section.getDbId())
                        });
                    }
                }
            });
            applyStateChange(null);
        }

        eventBus.post(new TitlesUpdateTask(this));
    }

    /**
     * Sorts a copy and swaps in a new list, so loops already iterating the old copy-on-write list
     * are not disturbed. Arrays.sort on objects is stable, so sections with equal positions keep
     * their current order.
     */
    void sortSections() {
        if (sections.size() <= 1) {
            return;
        }
        Section[] sectionList = new Section[sections.size()];
        sections.toArray(sectionList);
        Arrays.sort(sectionList, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                return lhs.getPosition() - rhs.getPosition();
            }
        });
        sections = new CopyOnWriteArrayList<>(sectionList);
    }

    /**
     * Fetches owned and contributor magazines in parallel, using the uid of FlipboardManager's
     * current user. Nothing happens for users without a "flipboard" account.
     */
    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", pendingMagazineFetches);
        if (!hasNoFlipboardAccount() && pendingMagazineFetches.compareAndSet(0, 2)) {
            FlipboardManager.requireInstance().getFlapClient().getApi().getMagazines(FlipboardManager.requireInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new EditionChangedEvent<MagazineListResult>() {
                @Override
                public void onError(Throwable throwable) {
                    pendingMagazineFetches.decrementAndGet();
                    log.debug("failure fetching magazines: %s", throwable);
                }

                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    // A null result becomes an empty mutable list, so addMagazine can insert
                    // later. Contributor magazines use the immutable Collections.emptyList()
                    // instead.
                    magazines = magazineListResult.magazines;
                    if (magazines == null) {
                        magazines = new ArrayList<>();
                    }
                    saveMagazines(magazines, false);
                    if (pendingMagazineFetches.decrementAndGet() == 0) {
                        eventBus.post(new MagazineTask(User2.this));
                    }
                }
            });
            FlipboardManager.requireInstance().getFlapClient().getApi().getContributorMagazines(FlipboardManager.requireInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new EditionChangedEvent<MagazineListResult>() {
                @Override
                public void onError(Throwable throwable) {
                    pendingMagazineFetches.decrementAndGet();
                    log.debug("failure fetching contributor magazines: %s", throwable);
                }

                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    contributorMagazines = magazineListResult.magazines;
                    if (contributorMagazines == null) {
                        contributorMagazines = Collections.emptyList();
                    }
                    saveMagazines(contributorMagazines, true);
                    if (pendingMagazineFetches.decrementAndGet() == 0) {
                        eventBus.post(new MagazineTask(User2.this));
                    }
                }
            });
        }
    }

    /**
     * The local list is updated before the server edit, so views show the change right away.
     */
    public void updateMagazine(Magazine magazine, final FlapClient.FlapCallback<Map<String, Object>> callback) {
        // Set the new value in the current state
        replaceMagazine(magazine);

        app.getFeedFetcher().editMagazine(this, magazine, callback);
    }

    /**
     * Returns false without a state, which skips the upload.
     */
    public void setProminenceOverride(final String type) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState == null) {
                    return false;
                }
                currentState.state.data.prominenceOverrideType = type;
                return true;
            }
        });
    }

    /**
     * Same pattern: the settings are applied to currentState and uploaded only when a state
     * exists.
     */
    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState == null) {
                    return false;
                }
                currentState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        if (currentState == null) {
            return null;
        }
        return currentState.getPushNotificationSettings();
    }

    /**
     * The reply is stored only when the state, its state part and its data all exist; otherwise
     * nothing is uploaded.
     */
    public void setRateState(final String reply) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean mutated = false;
                if (currentState != null && currentState.state != null && currentState.state.data != null) {
                    mutated = true;
                }
                if (mutated) {
                    currentState.state.data.rateMeReply = reply;
                }
                return mutated;
            }
        });
    }

    public String getRateMeReply() {
        if (currentState != null && currentState.state != null && currentState.state.data != null) {
            return currentState.state.data.rateMeReply;
        }
        return null;
    }

    /**
     * Replaces this user's stored set for the contributor flag: the old rows are deleted, then one
     * row is inserted per magazine. Does nothing but log when the table is missing.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean isContributor) {
        FlipboardManager.requireInstance().queryTable("magazines", new AccountReader() {
            @Override
            protected void execute() {
                if (tableExists("magazines")) {
                    deleteWhere("uid = ? AND contributor = ?", new String[]{uid, isContributor ? "1" : "0"});
                    for (Magazine magazine : magazines) {
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        values.put("contributor", isContributor);
                        values.put("descriptor", JsonUtil.toJson(magazine));
                        insert(values);
                    }
                }
                else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    /**
     * Users with a uid and no loaded list get an empty list while a fetch starts. Users without a
     * uid get the field as is, which may be null.
     */
    public List<Magazine> getMagazines() {
        if (magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return magazines;
    }

    /**
     * Builds both lists from the table and assigns them only after the read ends, so readers never
     * see half-filled lists.
     */
    void loadMagazines() {
        final List<Magazine> magazineList = new ArrayList<>();
        final List<Magazine> contributorList = new ArrayList<>();
        app.queryTable("magazines", new AccountReader() {
            @Override
            protected void execute() {
                if (tableExists("magazines")){
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (hasColumn("contributor")) {
                            contributorList.add(magazine);
                        }
                        else {
                            magazineList.add(magazine);
                        }
                    }
                }
                else {
                    User2.log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        magazines = magazineList;
        contributorMagazines = contributorList;
        log.debug("Loaded " + magazines.size() + " magazines and " + contributorMagazines.size() + " contributor magazines from database");
    }

	/**
	 * The async path posts MagazineTask after loading, and the constructor uses it. The
	 * synchronous path posts nothing.
	 */
	void loadMagazinesAndEvents(boolean async) {
		if (async) {
			FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
				@Override
				public void run() {
					loadMagazines();
					eventBus.post(new MagazineTask(User2.this));
				}
			});
		}
		else {
			loadMagazines();
		}
	}

    /**
     * Safe while contributor magazines are unloaded, and skips entries without a target.
     */
    public boolean isContributorMagazine(String magazineTarget) {
        List<Magazine> magazineList = contributorMagazines;
        if (magazineList != null) {
            for (Magazine magazine : magazineList) {
                if (magazine.magazineTarget != null && magazine.magazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the "auth/" prefix to the section id before comparing: "abc" becomes "auth/abc", and
     * "auth/abc" stays as it is.
     */
    public boolean isContributorSection(Section section) {
        if (contributorMagazines != null) {
            String remoteId = section.getRemoteId();
            if (!remoteId.startsWith("auth/")) {
                remoteId = "auth/" + remoteId;
            }
            for (Magazine magazine : contributorMagazines) {
                if (magazine.remoteid.equals(remoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null without a uid. Otherwise it creates the default sections on first use.
     */
    public Section getTertiarySection() {
        if (!hasUid()) {
            return null;
        }
        if (!defaultsCreated) {
            initDefaultSections();
        }
        return tertiarySection;
    }


    public Section getRightSection() {
        if (!hasUid()) {
            return null;
        }
        if (!defaultsCreated) {
            initDefaultSections();
        }
        return secondarySection;
    }

    public String getAccountUsername(String service) {
        Account a = findAccount(service);
        return (a != null) ? a.getScreenName() : null;
    }

    public String getAccountName(String service) {
        Account a = findAccount(service);
        return (a != null) ? a.getName() : null;
    }

    /**
     * Posts with StringRes.action_hidden; hideItem posts StringRes.muted instead.
     */
    public void notifyItemHidden(FeedItem item) {
        feedEvents.post(new ItemHiddenEvent(item, StringRes.action_hidden));
    }

    /**
     * Items without a source URL cannot be hidden and are ignored. The event is posted only when
     * addHiddenURL reports a change, and it is posted while lock is held.
     */
    public void hideItem(final FeedItem item) {
        final String sourceURL = item.getSourceURL();
        if (sourceURL != null) {
            applyStateChange(new StateChange() {
                @Override
                public boolean run() {
                    boolean hidden = currentState != null && currentState.addHiddenURL(sourceURL);
                    if (hidden) {
                        feedEvents.post(new ItemHiddenEvent(item, StringRes.muted));
                    }
                    return hidden;
                }
            });
        }
    }

    /**
     * The domain is added once, but the mute events are posted on the main thread even when
     * nothing changed.
     */
    public void muteSourceDomain(final String domain) {
    	applyStateChange(new StateChange() {
			@Override
			public boolean run() {
		        boolean mutated = false;
				if (currentState != null && currentState.state != null && currentState.state.data != null) {
                    mutated = true;
                }
				if (mutated && !currentState.state.data.mutedSourceDomains.contains(domain)) {
                    currentState.state.data.mutedSourceDomains.add(domain);
                }
				return mutated;
			}
		});

	    FlipboardManager.requireInstance().runOnMain(new Runnable() {
	    	@Override
	    	public void run() {
	    	    feedEvents.post(new SourceMutedEvent(StringRes.muted));
				eventBus.post(new UserContext(User2.this));
	    	}
	    });
    }

    /**
     * Reports a change whenever state data exists, even if none of the domains was muted, so an
     * upload is always requested in that case.
     */
    public void unmuteSourceDomains(final List<String> domains) {
    	applyStateChange(new StateChange() {
			@Override
			public boolean run() {
				boolean mutated = currentState != null && currentState.state != null && currentState.state.data != null;
                if (mutated) {
                    currentState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return mutated;
			}
		});
    }

    /**
     * Returns HTML only for server-provided subscription services. No account gives the
     * non-authenticated text; an authenticated account that is not metered gives the
     * non-subscriber text; a metered account without a valid subscription gives the non-entitled
     * text. An entitled account gets null.
     */
    public String getServiceStateHtml(String serviceId) {
        ConfigService config = FlipboardManager.requireInstance().getConfigService(serviceId);
        if (!config.fromServer || !config.isSubscriptionService) {
            return null;
        }
        String html = null;

        boolean isSmartphone = FlipboardManager.requireInstance().isPhone();
        final Account account = findAccount(config.id);
        // Subscribing is offered only on standard Android devices, and only when there is no
        // account or the account is allowed to subscribe.
        final boolean canSubscribe = FlipboardManager.isStandardAndroidDevice && (account == null || account.getUserService().getAllowedToSubscribe());

        if (account == null) {
            html = isSmartphone ? config.stateNonAuthenticatedSmartphoneHTML(canSubscribe) : config.stateNonAuthenticatedTabletHTML(canSubscribe);
            // When the device-specific HTML is missing, the generic non-authenticated HTML is
            // used, after any override FlipboardManager has for it.
            if (html == null) {
                html = FlipboardManager.requireInstance().getOverride(config.stateNonAuthenticatedHTML);
            }
        }
        else if (!account.isMetered()) {
            // Authenticated but not a subscriber.
            html = isSmartphone ? config.stateAuthenticatedNonSubscriberSmartphoneHTML(canSubscribe) : config.stateAuthenticatedNonSubscriberTabletHTML(canSubscribe);
        }
        else if (!account.hasValidSubscription()) {
            // Subscriber without a valid entitlement.
            html = isSmartphone ? config.stateAuthenticatedNonEntitledSmartphoneHTML(canSubscribe) : config.stateAuthenticatedNonEntitledTabletHTML(canSubscribe);
        }
        return html;
    }

    /**
     * A valid subscription is checked first, so an account that is both metered and entitled
     * reports "entitled".
     */
    public String getAccountStatus(String service) {
        Account account = findAccount(service);
        if (account != null) {
            if (account.hasValidSubscription()) {
                return "entitled";
            }
            else if (account.isMetered()) {
                return "subscribed";
            }
            else {
                return "authenticated";
            }
        }
        else {
            return "unauthenticated";
        }
    }

    public boolean hasAccountForService(String service) {
        return findAccount(service) != null;
    }

    /**
     * Used as the test for anonymity: no account with service "flipboard" means the user is
     * anonymous.
     */
    public final boolean hasNoFlipboardAccount() {
        return findAccount("flipboard") == null;
    }

    /**
     * Local-only means anonymous on a device that FlipboardManager reports as not a phone. Such
     * users never upload state unless paused is set.
     */
    public final boolean isLocalOnly() {
        return hasNoFlipboardAccount() && FlipboardManager.requireInstance().isNotPhone();
    }

    /**
     * Null for services that are not server-provided subscriptions. Otherwise "needsSubscription"
     * unless a metered account exists, which gives "subscribed" or "needsUpgrade" depending on
     * whether its subscription is valid.
     */
    public String getSubscriptionState(String serviceName) {
        ConfigService config = FlipboardManager.requireInstance().getConfigService(serviceName);
        if (config.fromServer && config.isSubscriptionService) {
            String state = "needsSubscription";
            Account account = findAccount(config.id);

            if (account != null && account.isMetered()) {
                state = account.hasValidSubscription() ? "subscribed" : "needsUpgrade";
            }
            return state;
        }
        return null;
    }

    /**
     * Joins service names with ", " in ConcurrentHashMap iteration order, which is unspecified.
     */
    public String getServiceNames() {
        if (this.accounts == null || this.accounts.isEmpty()) {
            return "";
        }
        StringBuilder nameList = new StringBuilder();
        Iterator<Account> it = this.accounts.values().iterator();
        while (it.hasNext()) {
            nameList.append(it.next().getService());
            if (it.hasNext()) {
                nameList.append(", ");
            }
        }
        return nameList.toString();
    }

    @Override
    public String toString() {
        return MessageFormatter.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size(), this.accounts.size());
    }

    public String toDebugString() {
        return MessageFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", this.uid, this.sections.size(), this.accounts.size(), this.accounts);
    }

    /**
     * Keeps the first section per remote id and removes later ones. Removing while looping is
     * allowed because the copy-on-write iterator keeps walking its snapshot.
     */
    public void removeDuplicateSections() {
        Set<String> sectionIds = new HashSet<>();
        for (Section section: sections) {
            if (!sectionIds.add(section.getRemoteId())) {
                removeSection(section, true, false, null, null);
            }
        }
    }

    /**
     * "0" is rejected outright. The first real uid is adopted, and all section rows, the userstate
     * row, the default sections and the unread count are updated for it. Setting the same uid
     * again does nothing; a different one throws.
     */
    public void setUid(String uid) {
        if (uid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (!hasUid()) {
            this.uid = uid;
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);

            // need to fix sections uid in db
            this.app.runDatabaseOp("sections", true, new AccountReader() {
                @Override
                public void execute() {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    String[] whereArgs = new String[1];
                    for (Section section : sections) {
                        whereArgs[0] = String.valueOf(section.getDbId());
                        if (!update(values, "id = ?", whereArgs)) {
                            log.error("failed to update section uid: %s", uid);
                        }
                        else {
                            log.info("update user for section %s", section.getDisplayTitle());
                        }
                    }
                }
            });

            this.app.setUser(this);
            createUserStateIfMissing();
            saveUserState();
            initDefaultSections();
            refreshUnreadCount();
            // An onboarding state of 0 marks a first launch, which is tracked once the user has an
            // id.
            if (OnboardingStateStore.getOnboardingState() == 0) {
                SignInHelper.trackFirstLaunch("firstlaunch");
            }
		}
        else if (!this.uid.equals(uid)) {
           throw new IllegalArgumentException(MessageFormatter.format("warning new uid doesn't match existing: %s vs %s", uid, this.uid));
        }
    }

    /**
     * Matches the author id only. isHiddenOrMuted also compares names and service through
     * UserState.isAuthorMuted.
     */
    public boolean isMuted(String authorUserId) {
        if (authorUserId != null && this.currentState != null && this.currentState.state != null &&
                this.currentState.state.data != null) {
            for (UserState.MutedAuthor author : this.currentState.state.data.getMutedAuthors()) {
                if (authorUserId.equals(author.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * -1 stands for "no state"; syncFromServer sends the same value.
     */
    public int getRevision() {
        return this.currentState == null ? -1 : this.currentState.getRevision();
    }

    /**
     * Each call makes new instances, marked loading, and drops the old ones. The constructor and
     * setUid both call it.
     */
    private void initDefaultSections() {
        homeSection = new Section(Section.NOTIFICATIONS_REMOTE_ID, null, null, "flipboard", null, false);
        homeSection.setLoading(true);
        secondarySection = new Section(Section.ACTIVITY_TAB_REMOTE_ID, null, null, "flipboard", null, false);
        secondarySection.setLoading(true);
        tertiarySection = new Section(Section.CONTENT_TAB_REMOTE_ID, null, null, "flipboard", null, false);
        tertiarySection.setLoading(true);

        defaultsCreated = true;
    }

    /**
     * No floor is applied, so the stored count can go below zero. Listeners get a SimpleUserHolder
     * after every change.
     */
    public void adjustLocalFlipCount(boolean increment) {
        int flipCount = preferences.getInt("local_flip_count", 0);
        if (increment) {
            ++flipCount;
        }
        else {
            --flipCount;
        }
        preferences.edit().putInt("local_flip_count", flipCount).apply();
        eventBus.post(new SimpleUserHolder(this));
    }

    public void adjustLocalLikeCount(boolean increment) {
        int likeCount = preferences.getInt("local_like_count", 0);
        if (increment) {
            ++likeCount;
        }
        else {
            --likeCount;
        }
        preferences.edit().putInt("local_like_count", likeCount).apply();
        eventBus.post(new SimpleUserHolder(this));
    }

    /**
     * Posts only when the count actually changes, unlike refreshUnreadCount, which posts after
     * every response.
     */
    public void setUnreadCount(int unreadItemCount) {
        if (unreadItemCount != this.unreadCount) {
            this.unreadCount = unreadItemCount;
            eventBus.post(new UserSession(this));
        }
    }

    /**
     * Needs the home section and therefore a uid. The count read from the response is the one for
     * the home section's remote id.
     */
    public void refreshUnreadCount() {
        if (this.getHomeSection() == null) {
            return;
        }

        FlipboardManager.requireInstance().getFlapClient().getClient().getUnreadCount("flipboard")
            .subscribeOn(Schedulers.io())
            .doOnNext(new Consumer<UnreadNotificationsResponse>() {
                @Override
                public void accept(UnreadNotificationsResponse unreadNotifications) {
                    unreadCount = unreadNotifications.getUnreadCount(homeSection.getRemoteId());
                    eventBus.post(new UserSession(User2.this));
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) {
                    DebugLogger.mainLogger.info("Error updating notification count: %s", e.getMessage());
                }
            })
            .subscribe(new EditionChangedEvent<>());
    }

    /**
     * Fails at once while edits wait for upload. The fetch time is stamped before the request, so
     * a failed request also delays the next automatic refresh.
     */
    public void refreshUserInfo(final FlapClient.FlapCallback callback) {
        if (this.pendingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }

        this.lastUserInfoFetch = System.currentTimeMillis();
        FlipboardManager.requireInstance().getFlapClient().getApi().getUserInfo(getRevision()).subscribeOn(Schedulers.io()).subscribe(new EditionChangedEvent<UserInfo>() {
            @Override
            public void onError(Throwable throwable) {
                DebugLogger.mainLogger.debug("failure: %s", throwable.getMessage());
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onNext(UserInfo userInfo) {
                // An empty response changes nothing but still reports success to the callback. A
                // non-empty one updates profile flags, accounts, magazines and the section state,
                // in that order.
                final UserInfo userInfo2 = userInfo.get();
                if (!userInfo2.empty()) {
                    privateProfile = userInfo2.privateProfile;
                    followersCountHidden = userInfo2.hideFollowersCount;
                    commentingDisabled = userInfo2.commentingDisabled;
                    applyServices(userInfo2.myServices);
                    setMagazines(userInfo2.magazines);
                    applyServerState(new UserState(userInfo2));
                    UserStatistics statistics = userInfo2.userState;
                    // Statistics are saved only when they differ from the stored ones, which
                    // avoids a database write on each refresh.
                    if (statistics != null && !statistics.equals(currentState.statistics)) {
                        currentState.statistics = userInfo2.userState;
                        saveUserState();
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Adopts a server state and makes the local section list match its TOC. A missing state, the
     * same revision, an unmodified older reply and an empty TOC are each handled without touching
     * sections.
     */
    void applyServerState(UserState newState) {
        if (newState.state == null) {
            CrashReporter.recordException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }
        final int revision = getRevision();
        if (newState.getRevision() == revision) {
            log.info("sync not required: revision %d", revision);

            updateSectionsForAccount(null);
            return;
        }
        else {
            // An unmodified reply with an older revision only takes over the revision number;
            // local data stays.
            if (newState.state.unmodified && newState.getRevision() < revision) {
                log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", revision,
                        newState.getRevision());
                CrashReporter.recordException(new IllegalStateException("State is unmodified, but the revision is different"), null);
                currentState.state.revision = newState.state.revision;
                return;
            }
        }
        UserState.Data newData = newState.state.data;
        if (newData == null || newData.tocSections == null || newData.tocSections.isEmpty()) {
            CrashReporter.recordException(new IllegalStateException("State from the server is not acceptable"), JsonUtil.toJsonString(newState));
            return;
        }
        // The new state is saved before sections change, and syncNeeded is cleared because the
        // server copy is now current.
        currentState = newState;
        syncNeeded = 0;
        saveUserState();
        final Set<String> serverSections = new HashSet<>();
        for (TocSection section : newState.state.data.tocSections) {
            serverSections.add(section.getRemoteid());
        }
        log.info("sync: server sections: %s", serverSections);
        if (serverSections.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", newState);
            return;
        }
        // Set so nested StateChange runs in the add and remove calls below do not build a pending
        // state; the finally block resets it even on exceptions.
        syncing = true;

        final FlipboardManager app = FlipboardManager.requireInstance();

        try {
            // Walks from the end so removals do not shift the indices still to be visited.
            for (int i = sections.size() - 1; i >= 0; i--) {
                Section section = sections.get(i);
                if (!serverSections.contains(section.getRemoteId()) &&
                        !serverSections.contains(section.getRemoteId())) {
                    removeSection(section, false, false, null, null);
                }
                else {
                    log.info("keep section %s", section);
                }
            }

            boolean resort = false;
            boolean addedSection = false;
            int nextPosition = 1;
            for (TocSection serverSectionState : newState.state.data.tocSections) {
                Section section = new Section(serverSectionState);
                // Re-adds in server order from position 1. An existing equal section is returned
                // as is, so added is false and only its position is fixed. For example, server [X,
                // Y] against local [C, Y, Z]: Z is removed, X goes in at 1, and Y moves from 1 to
                // 2 and is saved.
                Section final_section = addSectionInternal(section, nextPosition, false, false, false, null, null, null, true);
                boolean added = final_section == section;
                addedSection |= added;
                if (final_section.getPosition() != nextPosition) {
                    final_section.setPosition(nextPosition);
                    saveSection(final_section);
                    resort = true;
                }

                if (added) {
                    final_section.setTocPinned(true);
                }
                nextPosition++;
            }
            // A moved section requires a sort before titles update; an added section alone only
            // needs the titles update.
            if (resort) {
                sortSections();
                eventBus.post(new TitlesUpdateTask(this));
            } else if (addedSection) {
                eventBus.post(new TitlesUpdateTask(this));
            }


            if (addedSection) {
                FlipboardManager.requireInstance().promptSectionsToAdd(sections);
            }

            app.applyPushNotificationDefaults(this);
        } finally {
            syncing = false;
        }
    }

    /**
     * The disk cache is cleared first. Removals run inside the outer StateChange; Java locks are
     * reentrant, so the nested applyStateChange calls in removeSection can take lock again. Cover
     * stories survives because removeSection refuses it.
     */
    public void removeAllSections() {
        SectionCache.clearAll();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int i = sections.size();
                while (--i >= 0) {
                    removeSection(sections.get(i), true, false, null, null);
                }
                return true;
            }
        });
    }

    /**
     * Updates the userstate row, or inserts one when no row matched, storing the state JSON and
     * syncNeeded in seconds.
     */
    void saveUserState() {
        if (!hasUid()) {
            return;
        }
        app.runDatabaseOp("userstate", true, new AccountReader() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("state", JsonUtil.toJson(currentState));
                values.put("syncNeeded", syncNeeded / 1000);
                if (update(values, "uid = ?", new String[] {
                        uid})) {
                    log.debug("updated user state in db");
                }
                else {
                    values.put("uid", uid);
                    insert(values);
                    log.debug("inserted user state in db");
                }
            }
        });
    }

    public Section getSectionById(String remoteId) {
        return getOrCreateSectionByRemoteId(remoteId);
    }

    public Magazine getMagazine(String remoteId) {
        // Section asks by its remote id, HeroItemView by the magazine's target
        Magazine magazine = findMagazineByRemoteId(remoteId);
        return magazine != null ? magazine : findMagazine(remoteId);
    }

    public UserState getUserState() {
        return currentState;
    }

    public boolean isAnonymous() {
        return hasNoFlipboardAccount();
    }

    public Account getAccount(String service) {
        return findAccount(service);
    }

    public boolean isLoggedIn() {
        return !hasNoFlipboardAccount();
    }

    public boolean hasPendingChanges() {
        return pendingState != null;
    }

    /**
     * Cancels only the timer; pendingState stays, so resyncState or rescheduleSync can still send
     * it.
     */
    public void close() {
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
                syncTimer = null;
            }
        }
    }

    /**
     * Sends any waiting edits, then refreshes user info when shouldRefreshUserInfo allows it.
     */
    public void refreshOnForeground() {
        rescheduleSync();
        if (shouldRefreshUserInfo(System.currentTimeMillis())) {
            refreshUserInfo(null);
        }
    }

    public void reload() {
        refreshSections();
        if (isLoggedIn()) {
            refreshUserInfo(null);
        }
    }

    /**
     * Returns the first account with the exact service name. With several accounts for one
     * service, which one is first depends on map order.
     */
    public Account findAccount(String serviceName) {
        for (Account account: this.accounts.values()) {
            String service = account.getService();
            if (service != null && service.equals(serviceName)) {
                return account;
            }
        }
        return null;
    }

    private UserService findServiceByName(String service) {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = this.accounts.get(i);
            if (account != null) {
                UserService s = account.getUserService();
                if (s != null && s.getService() != null && s.getService().equalsIgnoreCase(service)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Tries the id as given, then the other form: "auth/x" is retried as "x", and "x" as "auth/x".
     */
    public Section findSectionByRemoteId(String remoteId) {
        if (remoteId != null) {
            Section section = findSection(remoteId);

            if (section == null) {
                // need to check the other variant
                remoteId = remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId;
                section = findSection(remoteId);
            }

            return section;
        }
        return null;
    }

    /**
     * Searched in this order: home, right and tertiary notification sections, followed sections,
     * temp sections, then FavoritesManager. The getters may create the default sections as a side
     * effect.
     */
    public Section findSection(String remoteId) {
        if (remoteId != null) {
            Section section = getHomeSection();
            if (section != null && remoteId.equals(section.getRemoteId())) {
                return section;
            }
            section = getRightSection();
            if (section != null && remoteId.equals(section.getRemoteId())) {
                return section;
            }
            section = getTertiarySection();
            if (section != null && remoteId.equals(section.getRemoteId())) {
                return section;
            }
            for (Section sec: sections) {
                if (remoteId.equals(sec.getRemoteId())) {
                    return sec;
                }
            }
            for (Section sec: tempSections) {
                if (remoteId.equals(sec.getRemoteId())) {
                    return sec;
                }
            }
            return FavoritesManager.findSection(remoteId);
        }
        return null;
    }

    /**
     * Visits private sections of the service in both followed and temp lists.
     */
    private void forEachSectionWithService(String service, ActivityCallback<Section> cb) {
        for (Section section: sections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                cb.call(section);
            }
        }
        for (Section section: tempSections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                cb.call(section);
            }
        }
    }

    /**
     * Collects first and removes afterwards, so the lists are not changed while
     * forEachSectionWithService walks them. Temp sections are just dropped; followed ones go
     * through removeSection with an upload.
     */
    public void removeSectionsForService(String service) {
        final List<Section> toRemove = new ArrayList<>();
        final List<Section> toRemoveTemp = new ArrayList<>();
        forEachSectionWithService(service, new ActivityCallback<Section>() {
            @Override
            public void call(Section section) {
                if (tempSections.contains(section)) {
                    toRemoveTemp.add(section);
                }
                else {
                    toRemove.add(section);
                }
            }
        });
        for (Section section : toRemoveTemp) {
            tempSections.remove(section);
        }
        for (Section section : toRemove) {
            removeSection(section, true, false, null, null);
        }
    }

    /**
     * Falls back to a "flipboard" section with no feed type or title, held as a temp section.
     */
    public Section getOrCreateSectionByRemoteId(String remoteId) {
        return getOrCreateSection(remoteId, null, null, "flipboard", null, false);
    }

    /**
     * Missing sections are created from the link and kept as temp sections, so the same link
     * returns the same instance next time.
     */
    public Section getSectionForLink(FeedSectionLink link) {
        Section section = findSectionByRemoteId(link.remoteid);
        if (section == null) {
            section = new Section(link);
            addTempSection(section);
        }
        return section;
    }

    public Section getSectionByLink(ValidSectionLink link) {
        Section s = findSectionByRemoteId(link.getRemoteId());
        if (s == null) {
            s = new Section(link.getRemoteId(), link.getFeedType(),
                    link.getTitle(), link.getService(), null, false);
            addTempSection(s);
        }
        return s;
    }

    /**
     * Not followed: a section created here lives only in tempSections until something adds it.
     */
    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String image, boolean isTopicGroup) {
        Section s = findSectionByRemoteId(remoteId);
        if (s == null) {
            s = new Section(remoteId, feedType, title, service, image, isTopicGroup);
            addTempSection(s);
        }
        return s;
    }

    /**
     * Sections are refreshed after the state change so muted authors drop out, and the event is
     * posted on the main thread.
     */
    public void muteAuthors(final List<UserState.MutedAuthor> authorIds) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState == null) {
                    DebugLogger.mainLogger.warn("Can't mute user, currentState is null");
                    return false;
                }
                return currentState.muteAuthors(authorIds);
            }
        });
        refreshSections();
        FlipboardManager.requireInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                feedEvents.post(new SourceMutedEvent(StringRes.muted));
            }
        });
    }

    /**
     * Logs the mute usage event, then copies the link's author fields into a MutedAuthor and mutes
     * that single author.
     */
    public void muteAuthorFromLink(FeedSectionLink author) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, author.remoteid)
                .set(UsageEvent.CommonEventData.type, author.feedType)
                .submit();
        UserState.MutedAuthor ma = new UserState.MutedAuthor();
        ma.authorID = author.userID;
        ma.authorUsername = author.username;
        ma.authorDisplayName = author.title;
        ma.serviceName = author.service;
        muteAuthors(Collections.singletonList(ma));
    }

    /**
     * Like muteAuthors, but posts no event; the sections are refreshed so unmuted content returns.
     */
    public void unmuteAuthors(final List<UserState.MutedAuthor> unmuteList) {
        DebugLogger.mainLogger.debug("Usage, unmute authors: %s", unmuteList);
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState == null) {
                    DebugLogger.mainLogger.warn("Can't unmute user, currentState is null");
                    return false;
                }
                return currentState.unmuteAuthors(unmuteList);
            }
        });
        refreshSections();
    }

    /**
     * Returns an empty list for a null name, a missing account or missing links.
     */
    public List<WebLink> getWebLinks(String serviceName) {
        if (serviceName == null) {
            return Collections.emptyList();
        }
        Account a = findAccount(serviceName);
        return (a == null || a.getUserService() == null || a.getUserService().getLinks() == null) ? Collections.<WebLink>emptyList() :
                a.getUserService().getLinks();
    }

    /**
     * With immediately, non-negative indices shift up by one to skip the cover stories slot. Index
     * 0 on either side is refused, so cover stories cannot move. For example, immediately with 2
     * to 4 runs a move from 3 to 5.
     */
    public boolean shiftSectionPositions(int indexToMove, int locationToMoveTo, boolean immediately) {
        if (immediately) {
            if (indexToMove >= 0) {
                indexToMove++;
            }
            if (locationToMoveTo >= 0) {
                locationToMoveTo++;
            }
        }
        if (indexToMove != 0 && locationToMoveTo != 0) {
            FlipboardManager.requireInstance().runOnIoRunnable(new SectionMoveTask(this, indexToMove, locationToMoveTo));
            return true;
        }
        return false;
    }

    /**
     * A null uid or "0" both mean the server has not assigned an id.
     */
    public boolean hasUid() {
        String str = this.uid;
        return str != null && !str.equals("0");
    }

    /**
     * Builds a new list on each call, owned magazines first, so callers can change it freely.
     */
    public List<Magazine> getAllMagazines() {
        List<Magazine> allMagazines = new ArrayList<>();
        if (magazines != null) {
        	allMagazines.addAll(magazines);
        }
        if (contributorMagazines != null) {
        	allMagazines.addAll(contributorMagazines);
        }
    	return allMagazines;
    }


    /**
     * Looks the magazine up by target, drops it from owned magazines, and unfollows its section if
     * one is followed. MagazineTask is posted even when nothing matched.
     */
    public void unsubscribeMagazine(String remoteId) {
        Magazine magazine = findMagazine(remoteId);
        if (magazine != null) {
            magazines.remove(magazine);
            Section section = findSectionByRemoteId(magazine.remoteid);
            if (section != null) {
                if (removeSection(section, true, true, null, null)) {
                    log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                }
            }
        }
        eventBus.post(new MagazineTask(this));
    }
    /**
     * Compares the argument against magazineTarget, not remoteid.
     */
    public Magazine findMagazine(String remoteId) {
        if (this.magazines == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (magazine.magazineTarget.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    /**
     * Follows with defaults: usage event logged, add prompt shown, positions renumbered.
     */
    public Section addSection(Section section) {
        return addSection(section, true, true, null, null, null);
    }

    /**
     * addIfMissing ends up as addSectionInternal's followingAuthor and promptToFollow as its
     * requestSync. allowDirty is always true from this path, so positions are always renumbered.
     */
    public Section addSection(Section section, boolean addIfMissing, boolean promptToFollow, String navFrom, String referringSourceName, String from) {
        return addSectionWithSync(section, addIfMissing, promptToFollow, navFrom, referringSourceName, from, true);
    }

    /**
     * Appends at index -1 (position 1). navFrom and referringSourceName become
     * addSectionInternal's referringSourceName and referringPage.
     */
    public Section addSectionWithSync(Section section, boolean allowDirty, boolean requestSync, String navFrom, String referringSourceName, String from, boolean showCalmAlert) {
        return addSectionInternal(section, -1, true, allowDirty, requestSync, navFrom, referringSourceName, from, showCalmAlert);
    }

    public Section addSectionWithIndex(Section section, int index, boolean allowDirty, boolean requestSync, String navFrom, String referringSourceName, String from) {
        return addSectionInternal(section, index, true, allowDirty, requestSync, navFrom, referringSourceName, from, true);
    }

    /**
     * Runs the follow on an IO thread and delivers the resulting section to the optional callback
     * on the main thread.
     */
    public void addSectionAsync(final Section section, final boolean followAuthor, final boolean hideMuteDialogSourceGone, final String navFrom, final String referringSourceName, final Ad targetAd, final String from, final Function1<Section, kotlin.Unit> callback) {
        User2 user = this;
        Observable.just(section)
            .subscribeOn(Schedulers.io())
            .map(section1 -> user.followSectionInternal(followAuthor, hideMuteDialogSourceGone, navFrom, referringSourceName, targetAd, from, section1))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(section1 -> invokeSectionCallback(callback, section1))
            .subscribe();
    }

    /**
     * For profile sections, the following flag is set and announced at once, before the server
     * answers. On error it goes back to its earlier value and is announced again; on completion
     * usage is logged and the feed refreshed. The section is then added whether or not it is a
     * profile.
     */
    public Section followAuthor(final Section section, boolean allowDirty, boolean requestSync, final String navFrom, final String referringSourceName, final Ad targetAd, String from) {
        if (section != null && section.isProfile()) {
            final boolean wasFollowing = section.getTocSection().isFollowingAuthor();
            if (section.getTocSection().getUserid() != null) {
                List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
                FlipboardManager.requireInstance().getFlapClient().getApi().followUsers(userIds, section.getServiceName(), null).
                        subscribeOn(Schedulers.io()).
                        doOnNext(new Consumer<FlapObjectResult>() {
                            @Override
                            public void accept(FlapObjectResult flapObjectResult) {
                                if (!flapObjectResult.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        })
                        .subscribe(new EditionChangedEvent<FlapObjectResult>() {
                            @Override
                            public void onError(Throwable throwable) {
                                section.getTocSection().setFollowingAuthor(wasFollowing);
                                eventBus.post(new SectionContext(User2.this, section));
                            }

                            @Override
                            public void onComplete() {
                                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social);
                                event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                                event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2());
                                event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                                event.submit();
                                AdManager.logBasicAdMetric(referringSourceName, targetAd, true, false);
                                FeedUpdater.refreshSection(section, false, false);
                            }
                        });
            }
            section.getTocSection().setFollowingAuthor(true);
            eventBus.post(new SectionContext(this, section));
        }
        return addSection(section, allowDirty, requestSync, navFrom, referringSourceName, from);
    }

    public boolean unfollowSection(Section section, boolean addIfMissing, String navFrom, String referringSourceName, Ad targetAd) {
        return unfollowSection(section, addIfMissing, navFrom, referringSourceName, targetAd, null);
    }


    /**
     * Removes the section first, then, if it is followed, unfollows the user on the "flipboard"
     * service with the same optimistic flag change and rollback as followAuthor.
     */
    public boolean unfollowSection(final Section section, boolean addIfMissing, String navFrom, String referringSourceName, Ad targetAd, String from) {
        boolean removedSection = removeSection(section, true, addIfMissing, navFrom, from);
        if (section.isFollowing()) {
            final boolean wasFollowing = section.getTocSection().isFollowingAuthor();
            List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
            FlipboardManager.requireInstance().getFlapClient().getApi().unfollowUsers(userIds, "flipboard", null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult flapObjectResult) {
                            if (!flapObjectResult.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    })
                    .subscribe(new EditionChangedEvent<FlapObjectResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            section.getTocSection().setFollowingAuthor(wasFollowing);
                            eventBus.post(new SectionContext(User2.this, section));
                        }

                        @Override
                        public void onComplete() {
                            FeedUpdater.refreshSection(section, false, false);
                        }
                    });
            section.getTocSection().setFollowingAuthor(false);
            eventBus.post(new SectionContext(this, section));
        }
        // Topic board cleanup and the ad metric run only when a section was actually removed.
        if (removedSection) {
            if (section.isTopicFeed()) {
                BoardActions.removeTopicBoards(section, "follow_button");
            }
            AdManager.logBasicAdMetric(referringSourceName, targetAd, true, false);
        }
        return removedSection;
    }

    /**
     * Cover stories is never removed. The list removal runs as a StateChange so it is uploaded;
     * then the row is deleted, the cache cleared, positions renumbered or titles updated, and dbId
     * reset to 0 to mark the section as unsaved.
     */
    private boolean removeSection(final Section section, boolean requestSync, boolean promptToFollow, String navFrom, String from) {
        if (section == coverStories) {
            return false;
        }
        final boolean fPromptToFollow = promptToFollow;
        final String fNavFrom = navFrom;
        final String fFrom = from;
        boolean removed = applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // A section not in the list makes the change report false, so nothing below runs
                // and nothing is uploaded.
                int i = sections.indexOf(section);
                if (i < 0) {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
                sections.remove(i);
                section.setDirty(false);
                log.debug("removed section: %s", section);
                if (fPromptToFollow) {
                    UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    usageEvent.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    usageEvent.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2());
                    usageEvent.set(UsageEvent.CommonEventData.nav_from, fNavFrom);
                    usageEvent.set(UsageEvent.CommonEventData.type, section.getFeedType());
                    if (section.getNumItems() > 0) {
                        usageEvent.set(UsageEvent.CommonEventData.ad_id, section.getNumItems());
                    }
                    usageEvent.set(UsageEvent.CommonEventData.ad_type, section.getContentKey());
                    usageEvent.set(UsageEvent.CommonEventData.referring_section_id, section.getCursor());
                    if (fFrom != null) {
                        usageEvent.set(UsageEvent.CommonEventData.method, fFrom);
                    }
                    usageEvent.submit();
                }
                return true;
            }
        });
        if (removed) {
            final Section removedSection = section;
            app.runDatabaseOp("sections", true, new AccountReader() {
                public void execute() {
                    delete("id = ?",
                            new String[] {String.valueOf(removedSection.getDbId())});
                }
            });
            SectionCache.clearSection(section);
            if (requestSync) {
                updateSectionPositions(this.sections, true);
            }
            else {
                eventBus.post(new TitlesUpdateTask(this));
            }
            section.setDbId(0);
            eventBus.post(new SectionContext(this, section));
        }
        return removed;
    }

    /**
     * Needs a stored state and an unpaused sync manager, and at least 120000 ms since the last
     * fetch; for example, 90 seconds after the last one gives false.
     */
    public boolean shouldRefreshUserInfo(long ts) {
        return hasUserState() && !FlipboardManager.requireInstance().getSyncManager().isPaused() && ts - lastUserInfoFetch >= 120000L;
    }

    /**
     * With 600000 ms required and the last refresh 5 minutes ago, the call returns false. It also
     * returns false offline or while sync is paused; otherwise it records a new refresh time.
     */
    public boolean refreshCoverStoriesIfStale(long timeBetweenRefreshes) {
        long ts = System.currentTimeMillis();
        if (ts - lastRefresh < timeBetweenRefreshes) {
            log.info("not performing refresh cover stories: only %,d sec since last", (ts - lastRefresh) / 1000L);
            return false;
        }
        if (!FlipboardManager.requireInstance().getSyncManager().isConnected()) {
            log.info("network not connected");
            return false;
        }
        if (FlipboardManager.requireInstance().getSyncManager().isPaused()) {
            return false;
        }
        refreshCoverStories();
        return true;
    }

    /**
     * Records the time in memory and in the userstate row, in seconds. The row must already exist
     * because this only updates.
     */
    public void refreshCoverStories() {
		lastRefresh = System.currentTimeMillis();
        app.runDatabaseOp("userstate", true, new AccountReader() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("lastRefresh", lastRefresh / 1000L);
                update(values, "uid = ?", new String[] {
                    uid
                });
            }
        });
    }

    /**
     * Returns null without a uid; otherwise creates the default sections on first use.
     */
    public Section getHomeSection() {
        if (!hasUid()) {
            return null;
        }
        if (!defaultsCreated) {
            initDefaultSections();
        }
        return homeSection;
    }

    /** The notifications section showing all notifications; a user without an id has it too (empty). */
    public Section getAllSection() {
        if (!defaultsCreated) initDefaultSections();
        return homeSection;
    }

    /** The notifications tab of social activity. */
    public Section getSocialSection() {
        if (!defaultsCreated) initDefaultSections();
        return secondarySection;
    }

    /** The notifications tab of content. */
    public Section getContentSection() {
        if (!defaultsCreated) initDefaultSections();
        return tertiarySection;
    }

    public Section sectionFor(FeedSectionLink link) {
        return getSectionForLink(link);
    }

    /** The user's state; a user the server has given none (no account yet) has an empty one. */
    public UserState getUserSection() {
        UserState state = getUserState();
        return state != null ? state : new UserState(0, null);
    }

    public Map<String, Boolean> getNotificationSettings() {
        return getPushNotificationSettings();
    }

    /** Whether the user went through onboarding (first launch) to its end. */
    public boolean hasCompletedFirstLaunch() {
        return OnboardingStateStore.isOnboardingDone();
    }

    public void onFirstLaunchDone() {
        OnboardingStateStore.setOnboardingState(OnboardingStateStore.STATE_DONE);
    }

    /** Whether the user muted the author with this user id. */
    public boolean isBlockedUser(String userId) {
        return isMuted(userId);
    }

    public Section getCoverStories() {
        return coverStories;
    }

    /**
     * Every account whose key has no matching "service:userid" entry from the server is removed; a
     * null list removes all accounts. The server's accounts are then saved through saveAccount.
     */
    public void applyServices(List<UserService> services) {
        Set<String> serverClientMap = new HashSet<>(30);

        if (services != null) {
            for (UserService svc : services) {
                serverClientMap.add(svc.getService()+":"+svc.getUserid());
            }
        }

        List<Account> toRemove = new ArrayList<>(accounts.size());

        for (Map.Entry<String, Account> entry : this.accounts.entrySet()) {
            if (!serverClientMap.contains(entry.getKey())) {
                toRemove.add(entry.getValue());
            }
        }

        // remove accounts the server no longer reports
        removeAccounts(toRemove);

        // update/add the server accounts to the client list
        if (services != null) {
            for (UserService server: services) {
                UserService client = findServiceByName(server.getService());
                if (client == null || client.equals(server)) {
                    saveAccount(new Account(this, server));
                }
            }
        }
    }

    /**
     * Each removed account deletes its row, leaves the map, clears identity data for the
     * "flipboard" account, and posts its own UserRequest.
     */
    public void removeAccounts(final List<Account> removed) {
        app.runDatabaseOp("accounts", true, new AccountReader() {
            @Override
            public void execute() {
                String[] whereArgs = new String[1];
                for (Account account : removed) {
                    whereArgs[0] = String.valueOf(account.getAccountIndex());
                    log.info("removing account: %s", account);
                    delete("id = ?", whereArgs);
                    accounts.remove(account.getAccountKey());
                    clearUserIdentity(account);
                    eventBus.post(new UserRequest(User2.this));
                }
            }
        });
    }

    /**
     * Returns the cached result when present. Otherwise it fetches, caches only valid results, and
     * still emits invalid ones to the subscriber.
     */
    public Observable<RecommendedBoards> getRecommendedBoards() {
        RecommendedBoards boards = recommendedBoards;
        if (boards == null) {
            return FlipboardManager.requireInstance().getFlapClient().getApi().getRecommendedBoards()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<RecommendedBoards>() {
                        @Override
                        public void accept(RecommendedBoards result) {
                            if (result.isValid()) {
                                recommendedBoards = result;
                            }
                        }
                    });
        }
        return Observable.just(boards);
    }

    /**
     * Any status other than 200 becomes an error that is sent to the crash reporter.
     */
    public void fetchFirstLaunchSections() {
        FlipboardManager.requireInstance().getFlapClient().fetchFileWithEtag("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) {
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                }).map(
                new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(
                            Response<ResponseBody> response) throws java.io.IOException {
                        JsonType<Map<String, ArrayList<DefaultSectionInfo>>> obj = new JsonType<Map<String, ArrayList<DefaultSectionInfo>>>() {
                        };
                        return JsonUtil.fromJsonType(response.body().bytes(), obj);
                    }
                })
                .subscribe(new EditionChangedEvent<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        CrashReporter.recordException(throwable, null);
                    }

                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> sectionListMap) {
                        // Picks the full locale key, then the language alone, then "en": for
                        // example "pt_BR", then "pt", then "en".
                        String userLang = Locale.getDefault().toString();
                        String language = Locale.getDefault().getLanguage();
                        if (!sectionListMap.containsKey(userLang)) {
                            if (sectionListMap.containsKey(language)) {
                                userLang = language;
                            }
                            else {
                                userLang = "en";
                            }
                        }
                        List<DefaultSectionInfo> userLanguageSections = sectionListMap.get(userLang);

                        for (int i = 0; i < userLanguageSections.size(); i++) {
                            DefaultSectionInfo sectionInfo = userLanguageSections.get(i);
                            Section section = new Section(sectionInfo.remoteid, null, sectionInfo.title,
                                    "flipboard", sectionInfo.imageURL, false);
                            // Only the last add gets promptToFollow true, so one add prompt covers
                            // the whole list, while positions are renumbered on every add.
                            addSection(section, true, i == userLanguageSections.size() - 1, "default_toc", null, null);
                        }
                    }
                });
    }

    /**
     * Checks a single item against hidden URLs and, if requested, muted authors and source domains.
     */
    private boolean isHiddenOrMuted(FeedItem item, boolean checkMuted) {
        String sourceURL = item.getSourceURL();
        boolean hidden = false;
        if (sourceURL != null && currentState.isHiddenURL(item.getSourceURL())) {
            hidden = true;
        }
        else if (checkMuted) {
            UserState.MutedAuthor author = classCache.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (author == null) {
                author = new UserState.MutedAuthor();
            }
            author.authorID = item.getUserid();
            author.authorUsername = item.getAuthorUsername();
            author.authorDisplayName = item.getAuthorDisplayName();
            author.serviceName = item.getService();
            // The item's own author fields are tried first; when they do not match, the author
            // section link's fields overwrite them and are checked next.
            if (!currentState.isAuthorMuted(author)) {
                FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
                if (authorSectionLink != null) {
                    author.authorID = authorSectionLink.userID;
                    author.authorUsername = authorSectionLink.authorUsername;
                    author.authorDisplayName = authorSectionLink.authorDisplayName;
                    author.serviceName = authorSectionLink.service;
                }
                if (authorSectionLink == null || !currentState.isAuthorMuted(author)) {
                    if (item.getSourceDomain() != null) {
                        UserState.State state = currentState.state;
                        if (state != null) {
                            UserState.Data data = state.data;
                            if (data != null && data.mutedSourceDomains.contains(item.getSourceDomain())) {
                                hidden = true;
                            }
                        }
                    }
                }
                else {
                    hidden = true;
                }
            }
            else {
                hidden = true;
            }
            classCache.recycle(UserState.MutedAuthor.class, author);
        }
        return hidden;
    }

    /**
     * Returns true if the item, its primary or original item, what it refers to,
     * or all items of a group are hidden or muted.
     */
    public boolean isItemMutedRecursive(FeedItem item, boolean checkMuted) {
        return shouldHideItem(item, checkMuted);
    }

    /**
     * An item is hidden if it, its primary item, its original, or what it refers to is hidden; the
     * referred-to result is returned directly. A group is hidden only when every child is; an
     * empty item list counts as hidden because the loop finds no visible child.
     */
    public boolean shouldHideItem(FeedItem item, boolean checkMuted) {
        if (currentState != null) {
            if (isHiddenOrMuted(item, checkMuted)) {
                return true;
            }
            if (item.getPrimaryItem() != item && isHiddenOrMuted(item.getPrimaryItem(), checkMuted)) {
                return true;
            }
            if (item.findOriginal() != item && isHiddenOrMuted(item.findOriginal(), checkMuted)) {
                return true;
            }
            if (item.getRefersTo() != null) {
                return shouldHideItem(item.getRefersTo(), checkMuted);
            }
        }
        List<FeedItem> items = item.getItems();
        if (item.isGroup() && items != null) {
            for (FeedItem child : items) {
                if (!shouldHideItem(child, checkMuted)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @param applyStateChange You need to return true if the updated state should be synced back to the server
     */
    public boolean applyStateChange(StateChange applyStateChange) {
        return applyStateChangeWithDelay(applyStateChange, 5000L);
    }

    /**
     * Runs the change under lock, then builds and schedules an upload. It returns the change's own
     * result when uploads do not apply (local-only, no uid, or during applyServerState), and false
     * when nothing changed.
     */
    public boolean applyStateChangeWithDelay(StateChange applyStateChange, long delay) {
        boolean useChanges;
        synchronized (this.lock) {
            if (applyStateChange != null) {
                useChanges = applyStateChange.run();
            }
            else {
                useChanges = true;
            }
            if (!this.paused && (isLocalOnly() || !hasUid())) {
                return useChanges;
            }
            if (this.syncing) {
                return useChanges;
            }
            if (!useChanges) {
                return false;
            }
            // With cover stories alone or no sections at all, no upload is built, so a near-empty
            // client list never replaces the server's TOC.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return false;
            }
            // The snapshot holds every section's TOC entry except cover stories, in list order.
            this.pendingState = buildSyncState();
            this.syncNeeded = System.currentTimeMillis();
            for (Section section: this.sections) {
                if (section != this.coverStories) {
                    this.pendingState.addSection(section.getTocSection());
                }
            }

            // Offline, the snapshot waits in memory and true is returned before the database
            // write; rescheduleSync can send it later.
            if (!FlipboardManager.requireInstance().getSyncManager().isConnected()) {
                return true;
            }

			scheduleSync(delay);
        }

        // Stores the pending flag in seconds outside the lock, so loadUserState can resume the
        // upload after a restart.
        this.app.runDatabaseOp("userstate", true, new AccountReader() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("syncNeeded", syncNeeded / 1000);
                update(values, "uid = ?", new String[] {
                    uid
                });
            }
        });

        return true;
    }

    public boolean hasUserState() {
        return this.currentState != null;
    }

    /**
     * On an IO thread, sends any waiting edits right away. With none waiting, it makes this user
     * the app's current user if it is not already.
     */
    public void resyncState() {
        this.app.runOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                UserState toSync = pendingState;
                if (toSync != null) {
                    putUserState(toSync);
                }
                else {
                    if (!uid.equals(app.getCurrentUser().uid)) {
                        app.setUser(User2.this);
                    }
                }
            }
        });
    }
}
