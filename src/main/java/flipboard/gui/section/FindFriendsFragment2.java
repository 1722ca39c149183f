/*
 * Shows a paged list of accounts the user might follow, either suggested for a service or matched
 * from email addresses in the device contacts. loadMore starts a fetch whose outcome reaches
 * onSuccess or onError; inside a posted runnable these append to friendLinks or record the
 * failure, then refresh the adapter and the empty state through updateViewState. Paging state
 * lives in hasMore, loading, loadFailed, pageKey and the contacts cursor. View creation, scrolling
 * to the end and a matching account event each call loadMore. After a successful service login,
 * the next fetch outcome is also reported as a usage event.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountRequest;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionContext;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.service.UserHolder;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ads2.SocialHelper;

import app.res3.IdRes;
import app.res3.LayoutIds;
import app.res3.StringIds;

import json.JsonUtil;

public class FindFriendsFragment2 extends LifecycleFragment implements FlapClient.FlapCallback<Map<String, Object>> {
    /**
     * Accumulates every page received so far; onSuccess only appends, so entries are not removed
     * or deduplicated here.
     */
    final ArrayList<FeedSectionLink> friendLinks = new ArrayList<FeedSectionLink>();
    String userId;
    FlapClient.SuggestedFollowsType listType;
    String serviceId;
    FollowListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ViewGroup emptyView;
    private TextView statusText;
    private TextView actionButton;

    private ContentResolver contentResolver;
    private Cursor contactsCursor;
    /**
     * Continuation token from the last response, passed back to followList for the next page; null
     * asks for the first page or, outside the email list, means no pages remain.
     */
    String pageKey;
    /**
     * Cleared when the contacts run out, when a non-email response has no pageKey, on error, or
     * when a service login is still needed; set again by a matching account event.
     */
    boolean hasMore = true;
    /**
     * Set while a fetch is in flight so that scroll-driven loadMore calls do not start a second
     * one; cleared inside the posted runnable of both callbacks.
     */
    boolean loading;
    private boolean awaitingLoginResult = false; // are we waiting for a UsageEvent to be submitted for login completion
    /**
     * Only onError sets this, and nothing here clears it, so the failure text keeps priority in
     * updateViewState from then on.
     */
    boolean loadFailed;
    String sourceName;

    /**
     * Registered in the field initializer so the launcher exists before the fragment is created,
     * as the androidx activity-result API requires.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            this::onLoginResult
    );

    /**
     * Turns the empty-state button into an invite-by-email action. The host activity is looked up
     * at click time, and the click does nothing if there is no host activity then.
     */
    private void showContactsPrompt() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(StringIds.inviteByEmailButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlipboardActivity activity = getHostActivityOrNull();
                if (activity != null) {
                    SocialHelper.shareByEmail(activity, getString(StringIds.inviteEmailSubject), getString(StringIds.inviteEmailBody), null, null);
                }
            }
        });
    }

    /**
     * Only a successful result arms the usage event; a cancelled login leaves the flag unchanged,
     * so no connect event is sent for it.
     */
    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            awaitingLoginResult = true;
        }
    }

    /**
     * Reports the outcome of a find-friends connect: a non-null list counts as success with its
     * size as num_items, and null counts as failure. Clearing the flag afterwards limits this to
     * one event per login.
     */
    private void submitUsageEvent(List<FeedSectionLink> accounts) {
        final UsageEvent managedEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);

        if (accounts != null) {
            managedEvent.set(UsageEvent.CommonEventData.success, 1);
            managedEvent.set(UsageEvent.CommonEventData.num_items, accounts.size());

        } else {
            managedEvent.set(UsageEvent.CommonEventData.success, 0);
        }

        managedEvent.submit();
        awaitingLoginResult = false;
    }

    /**
     * Reads email addresses from the device contacts one contact at a time, until at least
     * maxEmails are collected or the contacts run out. contactsCursor stays open across calls, so
     * each call resumes after the last contact read by the previous one. The limit is checked only
     * between contacts, so all of a contact's addresses are added: with maxEmails 50, 49 collected
     * and a next contact holding three addresses, the list returned has 52.
     */
    public ArrayList<String> loadContactEmails(int maxEmails) {

        ArrayList<String> holder = new ArrayList<String>();
        String[] selectionArgs = new String[1];

        // The resolver and contacts cursor are created on first use and reused afterwards;
        // loadMore calls this from the runnable it passes to runOnIoRunnable.
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }

        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }

        while (holder.size() < maxEmails && hasMore) {
            // A closed cursor, as after onDestroy, is treated like reaching the end; both cases
            // clear hasMore, which stops further contact lookups.
            if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                hasMore = false;
            } else {
                // Each contact needs its own query against the Email table, keyed by the contact's
                // _ID as the bound selection argument.
                selectionArgs[0] = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", selectionArgs, null);
                while (emailCursor.moveToNext()) {
                    String address = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    // Blank addresses are skipped, but duplicates within or across contacts are
                    // kept.
                    if (!CommonUtils.isBlank(address)) {
                        holder.add(address);
                    }
                }
                emailCursor.close();
            }
        }

        return holder;
    }

    /**
     * Handles results for both list types. The raw map is round-tripped through JSON to bind it to
     * UserListResult; a null result is treated like an empty page with no pageKey.
     */
    @Override
    public void onSuccess(final Map<String, Object> result) {
        final UserListResult userListResult = JsonUtil.fromJson(JsonUtil.toJson(result), UserListResult.class);
        final List<FeedSectionLink> followList = userListResult != null ? userListResult.items : null;
        final String pageKey = userListResult != null ? userListResult.pageKey : null;
        // The usage event is submitted on the callback's own thread, before the UI update is
        // posted.
        if (awaitingLoginResult) {
            submitUsageEvent(followList);
        }
        // Paging fields and views are changed only inside the posted runnable, as in onError, so
        // the callback thread itself touches no views.
        FlipboardManager.requireInstance().postRunnable(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (followList != null) {
                    friendLinks.addAll(followList);
                }
                FindFriendsFragment2.this.pageKey = pageKey;
                // The email list pages by contacts, not by pageKey, so a null key ends paging only
                // for the other list types; for email, hasMore is cleared when loadContactEmails
                // exhausts the cursor.
                if (FindFriendsFragment2.this.pageKey == null && listType != FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateViewState();
            }
        });
    }

    /**
     * Starts at most one fetch at a time. The email list first gathers a batch of addresses in an
     * IO runnable and then posts the lookup, while other lists request the next page by pageKey
     * directly. Either way the outcome arrives in onSuccess or onError.
     */
    public void loadMore() {
        if (!hasMore || loading) {
            return; // nothing more to load, or a load is already running
        }
        loading = true;

        if (listType == FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> emails = loadContactEmails(ServiceConfig.get().getMaxNumberEmailsPerLookupRequest());
                    FlipboardManager.requireInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            FlipboardManager.requireInstance().getFeedFetcher().fetchSuggestedFollowsFromEmail(userId, emails, serviceId, FindFriendsFragment2.this);
                        }
                    });
                }
            });
        } else {
            // A null serviceId counts as the flipboard service: null or "flipboard" gives true,
            // and "twitter" gives false.
            final boolean isFlipboard = serviceId == null || serviceId.equals("flipboard");
            FlipboardManager.requireInstance().getFeedFetcher().followList(userId, pageKey, listType, isFlipboard, serviceId, this);
        }
    }

    /**
     * Recomputes empty-state visibility and status text from the current fields; it runs after
     * every fetch outcome and once on view creation.
     */
    void updateViewState() {
        // While a fetch is running, the list stays visible even when empty, so the empty message
        // does not appear before the first page arrives.
        if (friendLinks.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // A failure message overrides every prompt and hides the action button.
        if (loadFailed) {
            if (FlipboardManager.requireInstance().getSyncManager().isOnline()) {
                statusText.setText(StringIds.loadFailedMessage);
            } else {
                statusText.setText(StringIds.offlineMessage);
            }
            actionButton.setVisibility(View.GONE);
        } else {
            // Prompts are set only for the current user's own list; for another uid the status
            // text and button are left as they were.
            boolean isCurrentUser = FlipboardManager.requireInstance().getCurrentUser().uid.equals(userId);

            if (listType == FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS) {
                // Suggested followers
                if (isCurrentUser) {
                    // Example: serviceId "twitter" with no linked twitter account shows the
                    // connect prompt, while "flipboard" or a blank id shows the
                    // suggested-followers message. A linked "twitter" account shows the service
                    // followers message.
                    boolean userNeedsToLogIntoAService = !CommonUtils.isBlank(serviceId) && !"flipboard".equals(serviceId);
                    boolean userHasAService = FlipboardManager.requireInstance().getCurrentUser().hasAccountForService(serviceId);
                    boolean userNeedsToLogIn = userNeedsToLogIntoAService && !userHasAService;

                    if (userNeedsToLogIn) {
                        ConfigService service = FlipboardManager.requireInstance().getConfigService(serviceId);
                        statusText.setText(MessageFormatter.format(getString(StringIds.connectServicePrompt, service.displayName())));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(StringIds.connectButton);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                // The result returns through onLoginResult; the list itself
                                // reloads when the account event for this service arrives on the
                                // event bus.
                                loginLauncher.launch(intent);
                            }
                        });

                    } else if (!userNeedsToLogIntoAService) {
                        statusText.setText(StringIds.suggestedFollowersMessage);
                        showContactsPrompt();

                    } else {
                        ConfigService service = FlipboardManager.requireInstance().getConfigService(serviceId);
                        String message = FlipboardManager.requireInstance().getContext().getString(StringIds.serviceFollowersMessage);
                        statusText.setText(MessageFormatter.format(message, service.displayName()));
                        showContactsPrompt();
                    }
                }
            } else if (listType == FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // People on your email contacts
                if (isCurrentUser) {
                    statusText.setText(StringIds.contactFollowersMessage);
                    showContactsPrompt();
                }
            }
        }
    }

    /**
     * Reads the fragment arguments. listType must be the name of a SuggestedFollowsType constant,
     * because valueOf throws for any other string or for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            listType = FlapClient.SuggestedFollowsType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sourceName is first chosen from listType, then replaced below by a service-specific name
        // whenever serviceId is not blank; the adapter receives the final value.
        super.onCreateView(inflater, container, savedInstanceState);
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sourceName = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sourceName = "find_friends_contacts";
                break;
        }
        final ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.followListFragment, null);
        recyclerView = root.findViewById(IdRes.followList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = root.findViewById(IdRes.emptyContainer);
        statusText = root.findViewById(IdRes.emptyText);
        actionButton = root.findViewById(IdRes.emptyButton);

        boolean hasService = !CommonUtils.isBlank(serviceId);
        if (listType == FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS) {
            boolean userNeedsToLogIntoAService = hasService && !"flipboard".equals(serviceId);
            boolean userHasAService = FlipboardManager.requireInstance().getCurrentUser().hasAccountForService(serviceId);
            boolean userNeedsToLogIn = userNeedsToLogIntoAService && !userHasAService;
            // When a service login is needed, paging is disabled, so the initial loadMore does
            // nothing until an account event enables it again.
            if (userNeedsToLogIn) {
                hasMore = false;
            }
        }
        if (hasService) {
            // A serviceId equal to the email list type's name also maps to the contacts source
            // name.
            if (serviceId.equals(FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sourceName = "find_friends_contacts";
            } else {
                // different services
                switch (serviceId) {
                    case "twitter":
                        sourceName = "find_friends_twitter";
                        break;
                    case "flipboard":
                        sourceName = "find_friends_flipboard";
                        break;
                    case "weibo":
                        sourceName = "find_friends_weibo";
                        break;
                    default:
                        sourceName = "find_friends";
                        break;
                }
            }
        }

        adapter = new FollowListAdapter(this, sourceName);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page when the last fully visible position equals the number of
                // links, which is one past the last link's index: with 20 links that is position
                // 20.
                final int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisibleItem == friendLinks.size()) {
                    loadMore();
                }
            }
        });

        // Listens for user events until the fragment is dismissed, with delivery on the main
        // thread.
        User2.eventBus.events()
                .compose(rx.BindTransformers.bindUntilDismissed(this))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<UserHolder>() {
                    @Override
                    public void accept(UserHolder userHolder) {
                        if (userHolder instanceof SectionContext) {
                            final Section section = ((SectionContext) userHolder).getSection();
                            for (int i = 0; i < friendLinks.size(); i++) {
                                final FeedSectionLink categoryAuthor = friendLinks.get(i);
                                // Keeps each link's follow flag in step with follow changes to
                                // sections, matched by remote id.
                                if (categoryAuthor.remoteid.equals(section.getRemoteId())) {
                                    categoryAuthor.isFollowingAuthor = section.isFollowing();
                                }
                            }
                        } else if (userHolder instanceof AccountRequest) {
                            // A new account for this fragment's service restarts paging, so the
                            // list loads after a login completed through the connect button.
                            if (serviceId != null && serviceId.equals(((AccountRequest) userHolder).getAccount().getService())) {
                                // try to reload with new account
                                hasMore = true;
                                loadMore();
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                })
                .subscribe();

        // The first page is requested as soon as the view exists; updateViewState then sees
        // loading set and keeps the list visible.
        loadMore();
        updateViewState();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the contacts cursor kept across loadContactEmails calls; a later call finds it
        // closed and stops.
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }

    /**
     * Marks the load as failed and stops paging: pageKey is dropped, loading is cleared, and
     * hasMore stays false until a matching account event resets it.
     */
    @Override
    public void onError(String errorMessage) {
        if (awaitingLoginResult) {
            submitUsageEvent(null);
        }
        FlipboardManager.requireInstance().postRunnable(new Runnable() {
            @Override
            public void run() {
                loadFailed = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateViewState();
            }
        });
    }
}
