/*
 * Lists a magazine's owner and contributors and lets the owner remove contributors, with an undo
 * step. onCreate resolves the section from the fragment arguments. onCreateView builds
 * ContributorAdapter from that section, and the options menu uses the adapter's row count to
 * decide whether to offer search. A long press asks for confirmation, removes the row locally and
 * holds it in pendingCommentary. commitPendingRemoval sends it to the server when the undo
 * snackbar is dismissed or the fragment pauses, and it reloads the list if that call fails.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.android.util.MessageFormatter;

import app.res3.ColorIds;
import res.ColorRes;
import app.res3.DrawableIds;
import app.res3.IdRes;
import res.MenuIds;
import app.res3.StringIds;
import app.res3.StringRes;

import flipboard.gui.CustomToast;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.TextIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.MagazineActions;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import snackbar.SnackbarBuilder;
import snackbar.Snackbars;
import snackbarlistener.SnackbarActionListener;
import snackbarlistener.SnackbarCallback;

import app.ads2.ImageManager;

public class ContributorListFragment extends LifecycleFragment {
    private FLToolbar toolbar;
    private ListView listView;

    /**
     * True only when the current user owns the magazine; it controls both the owner menu action
     * and long-press removal.
     */
    boolean canContribute;
    Section section;
    ContributorAdapter adapter;

    /**
     * onCreate reads the section id back from the arguments under this key, so the fragment must
     * be built here or given the same argument.
     */
    public static ContributorListFragment newInstance(String sectionRemoteId) {
        ContributorListFragment frag = new ContributorListFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionRemoteId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The owner row built by loadSection has no section links, so its profile link comes from the
     * section metadata; other rows use their first section link. Nothing opens without a context
     * or a link.
     */
    void openContributorProfile(Commentary commentary) {
        if (commentary == null) {
            return;
        }
        FeedSectionLink link = null;
        if (commentary.type.equals("owner")) {
            link = section.getMeta().getProfileSectionLink();
        } else if(commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
            link = commentary.sectionLinks.get(0);
        }
        Context context = getContext();
        if (context != null && link != null) {
            SectionLauncher.fromSectionLink(link).open(context, "contributor_list");
        }
    }

    /**
     * A contributor removed from the list but not yet sent to the server; only one is held at a
     * time, and null means nothing is waiting.
     */
    Commentary pendingCommentary;

    /**
     * Indefinite snackbar that keeps the removal undoable until it is dismissed.
     */
    void showUndoSnackbar() {
        Snackbars.show(SnackbarBuilder.make(getActivity())
                .setDuration(SnackbarBuilder.Duration.LENGTH_INDEFINITE)
                .setBackgroundColor(ColorRes.snackbar_background)
                .setText(StringRes.contributor_removed)
                .setTextColor(ColorRes.snackbar_text)
                .setTypeface(FlipboardManager.requireInstance().getMediumTypeface())
                .setActionText(StringRes.undo)
                .setActionTextColor(ColorRes.undo_action)
                .setActionTypeface(FlipboardManager.requireInstance().getMediumTypeface())
                .setAction(new SnackbarActionListener() {
                    @Override
                    public void onAction(SnackbarBuilder snackbar) {
                        // Clearing first makes any later commitPendingRemoval call do nothing;
                        // reloading from the section restores the row, because the section was
                        // never told to remove it.
                        pendingCommentary = null;
                        adapter.loadSection(section);
                        adapter.notifyDataSetChanged();
                    }
                })
                .addCallback(new SnackbarCallback() {
                    @Override
                    public void onDismissed(SnackbarBuilder snackbar) {
                        // A dismissal without undo is the point where the removal becomes final.
                        commitPendingRemoval();
                    }

                    @Override
                    public void onShow(SnackbarBuilder snackbar) {
                    }

                    @Override
                    public void onShowing(SnackbarBuilder snackbar) {
                    }

                    @Override
                    public void onShown(SnackbarBuilder snackbar) {
                    }

                    @Override
                    public void onDismiss(SnackbarBuilder snackbar) {
                    }

                    @Override
                    public void onDismissing(SnackbarBuilder snackbar) {
                    }
                })
                .setAnchorView(listView)
                .setSwipeEnabled(false));
    }

    /**
     * First step of removal: a timed confirmation snackbar; if it closes without the action being
     * tapped, nothing changes.
     */
    void removeContributor(final Commentary commentary) {
        Snackbars.show(SnackbarBuilder.make(getActivity())
                .setDuration(SnackbarBuilder.Duration.LENGTH_LONG)
                .setBackgroundColor(ColorRes.snackbar_background)
                .setText(StringRes.remove_contributor_prompt)
                .setTextColor(ColorRes.snackbar_text)
                .setTypeface(FlipboardManager.requireInstance().getMediumTypeface())
                .setActionText(StringRes.remove)
                .setActionTextColor(ColorRes.remove_action)
                .setActionTypeface(FlipboardManager.requireInstance().getMediumTypeface())
                .setAction(new SnackbarActionListener() {
                    @Override
                    public void onAction(SnackbarBuilder snackbar) {
                        // Removes the row locally only; the server call waits in pendingCommentary
                        // until commitPendingRemoval runs.
                        pendingCommentary = commentary;
                        adapter.removeItem(pendingCommentary);
                        adapter.notifyDataSetChanged();
                        showUndoSnackbar();
                    }
                })
                .setAnchorView(listView)
                .setSwipeEnabled(false));
    }

    // Sends the pending removal to the server once it can no longer be undone.
    void commitPendingRemoval() {
        if (pendingCommentary != null) {
            // The field is copied and cleared before the network call, so a second trigger such as
            // onPause after dismissal does not send the same removal again.
            final Commentary pendingCommentary = this.pendingCommentary;
            this.pendingCommentary = null;
            section.removeContributor(pendingCommentary, new FlapClient.FlapCallback<Map<String, ?>>() {
                @Override
                public void onError(String message) {
                    // The toast appears only while the host activity is resumed; the list is
                    // rebuilt from the section either way.
                    FlipboardActivity hostActivity = getHostActivityOrNull();
                    if (hostActivity != null && hostActivity.getResumed()) {
                        CustomToast.postMessage(hostActivity, hostActivity.getString(StringRes.remove_contributor_failed));
                    }
                    adapter.loadSection(section);
                    FlipboardManager.requireInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Nothing to do on success, because the row was already removed locally.
                @Override
                public void onSuccess(Map<String, ?> response) {
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment without a host activity skips the toolbar setup; the toolbar itself comes
        // from onCreateView.
        FlipboardActivity hostActivity = getHostActivityOrNull();
        if (hostActivity != null) {
            hostActivity.setupToolbar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String sectionId = getArguments().getString("extra_section_id");
        // The section is looked up or created on the current user as a magazine; canContribute is
        // set only here.
        section = FlipboardManager.requireInstance().getCurrentUser().getOrCreateSection(sectionId, "magazine", null, null, null, false);
        canContribute = section.isUserOwner(FlipboardManager.requireInstance().getCurrentUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.inflateMenu(MenuIds.contributor_list);
        // Only the owner sees the owner action, which onOptionsItemSelected handles.
        if (!canContribute) {
            menu.removeItem(IdRes.owner_action);
        }

        // The count includes the three fixed rows from loadSection: 7 contributors give 10 rows
        // and keep search, while 6 give 9 rows and search is removed.
        if (adapter.getCount() < 10) {
            menu.removeItem(IdRes.search);
        } else {
            MenuItem searchItem = menu.findItem(IdRes.search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change filters the full list again; an empty query restores all
                    // rows.
                    adapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit handling to the SearchView.
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus collapses the search and empties the query; passing false means
                    // the empty query is not submitted.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreate, because loadSection needs the section set there.
        View view = inflater.inflate(StringIds.contributor_list_fragment, container, false);
        toolbar = (FLToolbar) view.findViewById(IdRes.toolbar);
        listView = (ListView) view.findViewById(IdRes.contributor_list);
        toolbar.setTitle(StringRes.contributors_title);

        adapter = new ContributorAdapter();
        adapter.loadSection(section);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity hostActivity = getHostActivityOrNull();
        if (hostActivity != null) {
            // Only the owner action is handled here; every item is still passed on to the
            // superclass.
            if (item.getItemId() == IdRes.owner_action) {
                MagazineActions.showSectionMagazine(hostActivity, section, null, "magazine_contributors");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also commits a pending removal, so it is sent even if the undo snackbar is never
        // dismissed.
        commitPendingRemoval();
    }

    /**
     * allItems holds every built row and visibleItems holds the rows shown; filtering changes only
     * visibleItems, while loadSection and removeItem change both.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        /**
         * Removing from both lists keeps a later filter or cleared search from bringing the row
         * back.
         */
        public void removeItem(Commentary commentary) {
            visibleItems.remove(commentary);
            allItems.remove(commentary);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when rows are removed or filtered.
            return position;
        }

        /**
         * Builds rows in a fixed order: owner header, owner, contributors header, then the
         * section's contributors. A null contributor list gives just the three fixed rows with a
         * count of 0. Resetting visibleItems to all rows also drops any active filter.
         */
        public void loadSection(Section section) {
            List<Commentary> contributors = section.getContributors();
            visibleItems.clear();
            allItems.clear();

            Commentary contributorHeaderItem = new Commentary();
            contributorHeaderItem.type = "header";
            contributorHeaderItem.authorDisplayName = FlipboardManager.requireInstance()
                    .getContext().getString(StringRes.owner_header);
            allItems.add(contributorHeaderItem);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorName();
            // The owner's image and username come from the cover item's primary item; without a
            // cover they stay unset.
            FeedItem coverItem = section.getCoverItem();
            if (coverItem != null) {
                owner.authorImage = coverItem.getPrimaryItem().getAuthorImage();
                owner.authorUsername = coverItem.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(owner);

            Commentary collaboratorsHeaderItem = new Commentary();
            collaboratorsHeaderItem.type = "header";
            int contributorsCount = (contributors != null) ? contributors.size() : 0;
            // For example, 1 contributor uses the singular header, while 0 or 5 go through the
            // format string with that count.
            if (contributorsCount == 1) {
                collaboratorsHeaderItem.authorDisplayName = FlipboardManager.requireInstance()
                        .getContext().getString(StringRes.one_contributor_header);
            } else {
                collaboratorsHeaderItem.authorDisplayName = MessageFormatter.format(FlipboardManager.requireInstance()
                        .getContext().getString(StringRes.contributors_header_format), contributorsCount);
            }

            allItems.add(collaboratorsHeaderItem);

            if (contributors != null) {
                allItems.addAll(contributors);
            }
            visibleItems.addAll(allItems);
        }

        /**
         * Caches one contributor row's views and wires its listeners once; bind puts in the
         * current row's data each time the row is reused.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextIntf nameView;
            TextIntf usernameView;
            FLMediaView avatarView;
            FollowButton followButton;

            private Commentary commentary;

            ContributorViewHolder(View convertView) {
                nameView = (TextIntf) convertView.findViewById(IdRes.name);
                usernameView = (TextIntf) convertView.findViewById(IdRes.username);
                avatarView = (FLMediaView) convertView.findViewById(IdRes.avatar);
                followButton = (FollowButton) convertView.findViewById(IdRes.follow_button);
                convertView.setBackgroundResource(ColorIds.list_item_background);
                convertView.setOnClickListener(this);
                convertView.setOnLongClickListener(this);

                // Each new row sets the avatar to a fixed pixel size taken from a dimension
                // resource.
                int avatarSize = FlipboardManager.requireInstance().getResources2().getDimensionPixelSize(DrawableIds.avatar_size);
                ViewGroup.LayoutParams params = avatarView.getLayoutParams();
                params.width = avatarSize;
                params.height = avatarSize;
                avatarView.setVisibility(View.VISIBLE);

                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                nameView.setText(commentary.authorDisplayName);
                usernameView.setText(commentary.authorUsername);

                // Clearing first keeps a recycled row from showing the previous avatar while the
                // new one loads.
                avatarView.clear();
                ImageManager.with(getContext()).circleCrop()
                        .placeholder(ColorIds.avatar_placeholder)
                        .load(commentary.authorImage)
                        .into(avatarView);

                // The follow button needs a logged-in user and at least one section link; it
                // follows the user's section for the first link and records this magazine's id as
                // the feed.
                if (!FlipboardManager.requireInstance().getCurrentUser().isLoggedIn() || commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setSection(FlipboardManager.requireInstance().getCurrentUser().getSectionForLink(commentary.sectionLinks.get(0)));
                    followButton.setFeedId(section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                openContributorProfile(this.commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed: only the magazine owner may
                // remove rows, and the owner row can never be removed.
                if (!canContribute) {
                    return false;
                }

                if ("owner".equals(commentary.type)) {
                    return false;
                }

                removeContributor(commentary);
                return true;
            }
        }

        class HeaderViewHolder {
            TextIntf titleView;

            HeaderViewHolder(View convertView) {
                titleView = (TextIntf) convertView.findViewById(IdRes.header_title);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary contributor = getItem(position);
            // Type 0 rows use ContributorViewHolder and type 1 rows use HeaderViewHolder; ListView
            // only passes back a convertView of the same type, which keeps the tag casts valid.
            if (getItemViewType(position) == 0) {
                ContributorViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), StringIds.contributor_list_item, null);
                    holder = new ContributorViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ContributorViewHolder) convertView.getTag();
                }

                holder.bind(contributor);
            } else {
                HeaderViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), StringIds.contributor_list_header, null);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.titleView.setText(contributor.authorDisplayName);
            }
            return convertView;
        }

        /**
         * Headers are disabled, so they cannot be clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            Commentary commentary = getItem(position);
            return !"header".equals(commentary.type);
        }

        @Override
        public int getItemViewType(int position) {
            Commentary commentary = getItem(position);
            return "header".equals(commentary.type) ? 1 : 0;
        }

        /**
         * Must match the two values that getItemViewType returns.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Filter getFilter() {
            // Each call returns a new Filter; as in Android's Filter class, performFiltering runs
            // on a worker thread and publishResults on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredItems = filterItems(constraint);
                    FilterResults results = new FilterResults();
                    results.values = filteredItems;
                    results.count = filteredItems.size();
                    return results;
                }

                private List<Commentary> filterItems(CharSequence constraint) {
                    // An empty query returns allItems itself; publishResults copies it into
                    // visibleItems, so the two lists stay separate.
                    if (constraint.length() == 0) {
                        return allItems;
                    }
                    List<Commentary> filteredItems = new ArrayList<>();
                    for (Commentary item : allItems) {
                        // A case-insensitive substring match on the display name, headers
                        // included: the query "an" keeps "Ann" and "Dan" but drops a header unless
                        // its text contains "an".
                        if (item.authorDisplayName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                    return filteredItems;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleItems.clear();
                    visibleItems.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
