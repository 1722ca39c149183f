/*
 * Feeds a RecyclerView from the owning FindFriendsFragment2, reading owner.friendLinks and
 * owner.hasMore on every call rather than copying them. The owner must therefore notify this
 * adapter whenever those fields change. There is one user row per link, plus one trailing footer
 * row built from the ad_holder layout while hasMore is true. User rows show the link's name,
 * verified mark, description, avatar and follow button, and tapping one opens that section with
 * `from` as the source.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import app.ads2.ImageManager;
import app.res3.ColorIds;
import res.Ids;
import res.Layouts;
import app.android.util.BottomSheetUtil;

class FollowListAdapter extends RecyclerView.Adapter {

    private static final int USER_ITEM = 0;
    private static final int AD = 1;
    private FindFriendsFragment2 owner;
    /**
     * Navigation source passed both to opened sections and to each follow button.
     */
    private String from;

    public FollowListAdapter(FindFriendsFragment2 owner, String from) {
        this.owner = owner;
        this.from = from;
    }

    private FeedSectionLink getLinkAt(int position) {
        // Returns null beyond the list, but only positions typed USER_ITEM are bound through it.
        if (position < owner.friendLinks.size()) {
            return owner.friendLinks.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int total = owner.friendLinks.size();
        // One extra slot for the footer; e.g. 20 links with hasMore gives 21 items, and position
        // 20 is the footer.
        if (owner.hasMore) {
            total = total + 1;
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Every index past the links is the footer type, which matches the single extra slot
        // counted in getItemCount.
        if (position < owner.friendLinks.size()) {
            return USER_ITEM;
        } else {
            return AD;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        // Footer rows have nothing to bind.
        if (type == USER_ITEM) {
            FeedSectionLink link = getLinkAt(position);
            ((FollowUserViewHolder) holder).bind(link);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they identify slots, not particular links.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(owner.getContext());
        switch (viewType) {
            case USER_ITEM:
                return new FollowUserViewHolder(layoutInflater.inflate(Layouts.section_follow_list_item, parent, false));

            case AD:
                return new FooterViewHolder(layoutInflater.inflate(Layouts.ad_holder, parent, false));
        }
        // Reached only for a view type other than the two that getItemViewType returns.
        return null;
    }

    /**
     * Holds the inflated ad_holder layout as it is; the adapter binds no data to it.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View inflate) {
            super(inflate);
        }
    }

    class FollowUserViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView nameView;
        TextView descriptionView;
        ImageView avatarView;
        FeedSectionLink link;
        FollowButton followButton;

        public FollowUserViewHolder(View item) {
            super(item);
            nameView = item.findViewById(Ids.username);
            descriptionView = item.findViewById(Ids.description);
            avatarView = item.findViewById(Ids.avatar);
            followButton = item.findViewById(Ids.follow_button);
            followButton.setInverted(false);
            // The listener is set once per holder and reads the link field at click time, so it
            // opens whichever link was bound most recently.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (link != null) {
                        SectionLauncher.fromSectionLink(link).open(item.getContext(), from);
                    }
                }
            });
        }

        void bind(FeedSectionLink link) {
            this.link = link;
            nameView.setText(link.title);
            nameView.setVerifiedType(link.verifiedType);
            BottomSheetUtil.setDescriptionOrHide(descriptionView, link.description);

            ImageManager.with(avatarView.getContext())
                    .asBitmap()
                    .placeholder(ColorIds.avatar_placeholder)
                    .load(link.image)
                    .into(avatarView);
            // The button is given the current user's section for this link.
            followButton.setSection(FlipboardManager.requireInstance().getCurrentUser().getSectionForLink(link));
            followButton.setFrom(from);
        }
    }

}
