/*
 * Shows the sections a service offers, either from a folder passed in as JSON or fetched page by
 * page from the service's section list. The items list is the same instance given to
 * ContentDrawerAdapter, so new pages appear by appending to it and calling notifyDataSetChanged.
 * loadMore starts a fetch when scrolling reaches the bottom. nextPageKey, hasMore and loading
 * decide whether another page is requested, and the callbacks reset them before showPage refreshes
 * the view.
 */
package accounts;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import json.JsonUtil;

/** Lists the sections a connected service offers (its subsection lists, page by page), or the entries of one folder of them; tapping an entry opens that section. */
public class ServiceListFragment extends ListFragment {
    /**
     * Shared with the adapter, so it is only appended to and never replaced.
     */
    private final List<ContentDrawerListItem> items = new ArrayList<>();
    private ContentDrawerAdapter adapter;
    private ConfigService service;
    private String nextPageKey;
    /**
     * False once a page arrives without a page key, after an error, or from the start when the
     * list is a fixed folder.
     */
    private boolean hasMore;
    /**
     * Set while a fetch is outstanding, so repeated scroll events do not request the same page
     * twice.
     */
    private boolean loading;

    public static ServiceListFragment newInstance(String accountId, String pageKey, String title, String sectionListItem) {
        ServiceListFragment fragment = new ServiceListFragment();
        Bundle args = new Bundle();
        args.putString("key_account_id", accountId);
        args.putString("key_pagekey", pageKey);
        args.putString("key_title", title);
        args.putString("key_section_list_item", sectionListItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        service = FlipboardManager.requireInstance().getConfigService(args.getString("key_account_id"));
        nextPageKey = args.getString("key_pagekey");
        ConfigFolder folder = JsonUtil.fromJson(args.getString("key_section_list_item"), ConfigFolder.class);
        // A folder with sections is shown as it is and never paged; otherwise paging is on only
        // when the service names a subsection method.
        if (folder != null && folder.sections != null) {
            items.addAll(folder.sections);
        } else {
            hasMore = service.subsectionMethodName != null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = requireActivity();
        String title = requireArguments().getString("key_title");
        // Without a title argument, the service's own name is used.
        activity.setTitle(title != null ? title : service.getName());
        adapter = new ContentDrawerAdapter((FlipboardActivity) activity, items, "service_list", true);
        setListAdapter(adapter);
        setEmptyText("No sections");
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last item is visible, e.g. first 0 plus 10 visible reaches 10
                // total; an empty list also passes, since 0 >= 0. The guards in loadMore make the
                // many calls during a scroll harmless.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        if (hasMore) {
            // Shows the progress state until the first page arrives, because the list starts
            // empty.
            setListShown(false);
            loadMore();
        }
    }

    void loadMore() {
        if (!hasMore || loading) {
            return;
        }
        loading = true;
        FlipboardManager.requireInstance().getFeedFetcher().fetchSectionList(FlipboardManager.requireInstance().getCurrentUser(), service, nextPageKey, new FlapClient.SectionListCallback() {
            @Override
            public void onSuccess(final SectionListResult result) {
                FlipboardManager.requireInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (result != null && result.items != null) {
                            items.addAll(result.items);
                        }
                        // A missing result or a null page key ends paging; any other key is sent
                        // with the next fetch.
                        nextPageKey = result != null ? result.pageKey : null;
                        hasMore = nextPageKey != null;
                        showPage();
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                FlipboardManager.requireInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // Paging stops for good after an error, and further scrolling does not
                        // retry.
                        hasMore = false;
                        showPage();
                    }
                });
            }
        });
    }

    void showPage() {
        // The fetch can finish after the view is gone, and setListShown needs the content view, so
        // the refresh is skipped then.
        if (getView() != null) {
            adapter.notifyDataSetChanged();
            setListShown(true);
        }
    }
}
