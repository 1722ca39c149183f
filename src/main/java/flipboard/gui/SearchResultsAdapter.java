/*
 * Backs a people-search list with two row kinds: profile rows showing avatar, name, verified badge
 * and description, and a loading row. Every add or clear first runs checkUiThread and is followed
 * by notifyDataSetChanged. getView picks the row kind through getItemViewType and reuses recycled
 * profile rows through the ViewHolder stored in each row's tag.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

import app.res3.DrawableIds;
import app.res3.IdRes;
import res.LayoutRes;

import app.ads2.ImageManager;
import app.ads2.ShareUtils;

public class SearchResultsAdapter extends BaseAdapter implements Filterable {

    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();

    private LayoutInflater inflater;

    private Context context;

    public SearchResultsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SearchResultItem searchResultItem) {
        ShareUtils.checkUiThread("SearchListAdapter:add_item");
        items.add(searchResultItem);
        notifyDataSetChanged();
    }

    public void addAll(List<SearchResultItem> searchResultsList) {
        ShareUtils.checkUiThread("SearchListAdapter:addAll_items");
        items.addAll(searchResultsList);
        notifyDataSetChanged();
    }

    public void clear() {
        ShareUtils.checkUiThread("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Filter getFilter() {
        return null;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is Adapter.IGNORE_ITEM_VIEW_TYPE. It is returned for out-of-range positions and for
        // feed types other than profile or loading, so the list never recycles those rows.
        int itemViewType = -1;

        if (!((position < items.size())) || items.isEmpty()) {
            return itemViewType;
        }
        SearchResultItem result = items.get(position);
        String feedType = result.feedType;
        // The comparison ignores case, so "Profile" and "profile" both give a profile row.
        if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
            itemViewType = 0;
        } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
            // loading
            itemViewType = 1;
        }

        return itemViewType;
    }

    @Override
    public boolean isEnabled(int position) {
        // don't enable loading row
        return getItemViewType(position) != 1;
    }

    static class ViewHolder {
        FLStaticTextView description;
        ImageView avatar;
        UsernameTextView username;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end returns whatever view was passed in, which may be null.
        if (!((position < items.size())) || items.isEmpty()) {
            return convertView;
        }
        SearchResultItem result = items.get(position);
        ViewHolder holder;

        // The loading row carries no item data, so a recycled loading view is returned unchanged.
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = View.inflate(context, LayoutRes.search_people_list_loading_row, null);
            }
            return convertView;
        }
        // A recycled profile row already holds the ViewHolder stored in its tag when it was first
        // inflated below.
        if (convertView != null) {
            // Load from recycler
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Inflate
            convertView = inflater.inflate(LayoutRes.search_people_list_row, null);
            holder = new ViewHolder();
            // Get references to subviews
            holder.avatar = (ImageView) convertView.findViewById(IdRes.avatar);
            holder.username = (UsernameTextView) convertView.findViewById(IdRes.username);
            holder.description = (FLStaticTextView) convertView.findViewById(IdRes.full_name);
            // Store them for later
            convertView.setTag(holder);
        }

        // Set the profile image.
        if (result.imageURL != null) {
            // Circle-crops the avatar and shows the placeholder while it loads. Items without an
            // image URL get the placeholder directly, so a recycled row never keeps an old avatar.
            ImageManager.with(inflater.getContext()).circleCrop().placeholder(DrawableIds.avatar_placeholder).load(result.imageURL).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(DrawableIds.avatar_placeholder);
        }
        holder.username.setText(result.title);
        holder.username.setVerifiedType(result.verifiedType);
        // A null description becomes an empty string so a recycled row drops the previous text.
        holder.description.setText(result.description != null ? result.description : "");
        return convertView;
    }
}
