/*
 * Debug browser for the current user's sections and feed items and their JSON. Each screen is a
 * new instance of this activity, opened with a section id, an optional item id and a DisplayType.
 * TOP offers the views that apply, ALL_SECTIONS lists every section, and SECTION lists a section's
 * items, refreshing the section first when it is empty. ITEM shows pretty-printed JSON for one
 * item, or for the section info when no item is found, with search highlighting and a share
 * action. loadJsonAsync builds the JSON on an IO thread and posts it back to the main thread. The
 * three list adapters share one row layout through ViewHolder.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.ads2.ImageManager;
import res.R;
import app.android.util.CommonUtils;
import app.android.util.Observer;

import flipboard.gui.FLMediaView;
import flipboard.gui.TextIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class JsonExplorerActivity extends FlipboardActivity {

    /**
     * Chooses which screen an instance shows. It travels as a serializable intent extra, and a
     * missing value is treated as TOP.
     */
    public enum DisplayType {
        ITEM,
        SECTION,
        ALL_SECTIONS,
        TOP
    }

    private DisplayType displayType;

    private FLToolbar toolbar;
    private ListView listView;
    /**
     * Holds whichever list adapter the current screen set. onResume refreshes it only on the
     * ALL_SECTIONS screen.
     */
    private BaseItemAdapter adapter;
    ProgressBar progressBar;
    TextView textView;
    /**
     * Looked up from sectionId in onCreate. The id fields are forwarded unchanged in the intents
     * for child screens.
     */
    Section section;
    FeedItem feedItem;
    String sectionId;
    String feedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.debug_json_activity);
        listView = findViewById(R.id.json_item_list);
        textView = findViewById(R.id.json_text);
        progressBar = findViewById(R.id.progress_view);
        toolbar = findViewById(R.id.toolbar);
        SearchView searchView = findViewById(R.id.search_json_text);
        setupToolbar(toolbar);

        // Share sends the text view's current contents as plain text. toString drops any highlight
        // spans.
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.share) {
                    // share
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textView.getText().toString());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");
        // The section is searched only among the current user's sections. If it is not found, the
        // activity finishes before any display type is handled.
        section = FlipboardManager.requireInstance().getCurrentUser().findSection(sectionId);
        if (section == null) {
            finish();
            return;
        }
        // Null when the item id is absent or not in this section. The ITEM branch then falls back
        // to the section info JSON.
        feedItem = section.findItem(feedItemId);


        displayType = (DisplayType) intent.getSerializableExtra("displayType");

        if (displayType == null) {
            displayType = DisplayType.TOP;
        }

        switch (displayType) {
            case ITEM:
                if (feedItem != null) {
                    // A group item lists its child items instead of showing its own JSON.
                    if (feedItem.isGroup()) {
                        showItems(feedItem.getItems(), feedItem.getTitle());
                    } else {
                        // The list is hidden and the progress bar shown until loadJsonAsync posts
                        // the text and hides the bar again.
                        listView.setVisibility(View.GONE);
                        interactive = false;
                        progressBar.setVisibility(View.VISIBLE);
                        loadJsonAsync(feedItem);
                        // A null or empty title is replaced by a fixed placeholder.
                        if (feedItem.getTitle() != null && feedItem.getTitle().length() != 0)
                            toolbar.setTitle(feedItem.getTitle());
                         else
                            toolbar.setTitle("~ No Title Found ~");

                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextChange(String query) {


                                // Highlighting starts at three characters. Each change rebuilds
                                // from the view's plain text, so only the latest query's matches
                                // stay highlighted.
                                if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                    textView.setText(highlightMatches(query, textView.getText().toString()));
                                }
                                return false;
                            }

                            @Override
                            public boolean onQueryTextSubmit(String newText) {
                                return false;
                            }
                        });

                        setupToolbar(toolbar);

                    }
                } else {
                    // No item found: show the section info JSON under the section's display title.
                    listView.setVisibility(View.GONE);
                    interactive = false;
                    progressBar.setVisibility(View.VISIBLE);
                    loadJsonAsync(section.getSectionInfo());
                    toolbar.setTitle(section.getDisplayTitle());
                }
                break;
            case SECTION:
                // Header button opens an ITEM screen with a null item id, which lands in the
                // section-info branch above.
                Button sectionJson = new Button(this);
                sectionJson.setText("Section JSON");
                sectionJson.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(createExplorerIntent(DisplayType.ITEM, sectionId, null));
                    }
                });
                // The header shifts list positions by one. showItems' click handler reads rows
                // through parent.getItemAtPosition, which accounts for that shift.
                listView.addHeaderView(sectionJson);
                List<FeedItem> items = section.ensureItems();
                // if section is empty, download contents
                if (items.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    sectionListener = new Observer<Section, Section.SectionMessage, Object>() {
                        @Override
                        public void update(Section observable, Section.SectionMessage arg1, Object arg2) {
                            if (arg1 == Section.SectionMessage.END_UPDATE) {
                                FlipboardManager.requireInstance().runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        showItems(section.ensureItems(), section.getDisplayTitle());
                                    }
                                });
                            }
                        }
                    };
                    // Kept in sectionListener so that onDestroy can unregister it.
                    section.addObserver(sectionListener);
                    FeedUpdater.refreshSection(section, true, false);
                } else {
                    showItems(items, section.getDisplayTitle());
                }
                break;
            case ALL_SECTIONS:
                toolbar.setTitle("JSON Explorer");
                List<Section> sections = FlipboardManager.requireInstance().getSections();
                // Tapping a row opens a SECTION screen for that section's remote id, without an
                // item id.
                adapter = new SectionAdapter(sections);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        intent.putExtra("sectionId", ((Section) parent.getItemAtPosition(position)).getRemoteId());
                        intent.putExtra("displayType", DisplayType.SECTION);
                        startActivity(intent);
                    }
                });
                break;
            default:
                if (feedItem == null && section == null) {
                    startActivity(createExplorerIntent(DisplayType.ALL_SECTIONS, null, null));
                    return;
                }
                toolbar.setTitle("JSON Explorer");
                // ITEM is offered only when an item was found, SECTION only when a section exists,
                // and ALL_SECTIONS always. A tap opens the chosen type with this screen's ids.
                List<DisplayType> items2 = new ArrayList<>();
                if (feedItem != null) {
                    items2.add(DisplayType.ITEM);
                }
                if (section != null) {
                    items2.add(DisplayType.SECTION);
                }
                items2.add(DisplayType.ALL_SECTIONS);
                DisplayTypeAdapter adapter2 = new DisplayTypeAdapter(items2);
                listView.setAdapter(adapter2);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DisplayType item = (DisplayType) adapter2.getItem(position);
                        startActivity(createExplorerIntent(item, sectionId, feedItemId));
                    }
                });
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SectionAdapter reads each section's item count at bind time, so redrawing on return
        // shows items loaded by a child SECTION screen.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set only by a SECTION screen that is waiting for a refresh; otherwise it stays null.
     */
    private Observer<Section, Section.SectionMessage, Object> sectionListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    @Override
    protected void applyOrientation() {
        // Lets the user's rotation setting decide the orientation for this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Removes diacritics (NFD decomposition, then combining marks stripped) and lowercases the
     * text before searching; the query is used as given. Match offsets from the normalized text
     * are applied to the original. For example, "Café" normalizes to "cafe", and query "caf" spans
     * indices 0 to 3, covering "Caf".
     */
    public static CharSequence highlightMatches(String query, String textIn) {
        String normalizedText = Normalizer.normalize(textIn, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        int start = normalizedText.indexOf(query);
        if (start < 0) {
            // not found, nothing to to
            return textIn;
        } else {
           Spannable highlighted  = new SpannableString(textIn);
            while (start >= 0) {
                // If the text was already decomposed, the normalized copy is shorter than the
                // original, so both ends are clamped to the original length.
                int spanStart = Math.min(start, textIn.length());
                int spanEnd = Math.min(start + query.length(), textIn.length());
                highlighted.setSpan(new BackgroundColorSpan(0xFFFFFF00), spanStart, spanEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes at the end of the previous match, so matches never overlap:
                // "aa" in "aaaa" highlights 0–2 and 2–4.
                start = normalizedText.indexOf(query, spanEnd);
            }
            return  highlighted;
        }
    }

    /**
     * Null ids are stored as null extras; onCreate reads them back as null.
     */
    public Intent createExplorerIntent(DisplayType type, String sectionId, String FeedItemId) {
        Intent intent2 = new Intent(this, JsonExplorerActivity.class);
        intent2.putExtra("sectionId", sectionId);
        intent2.putExtra("feedItemId", FeedItemId);
        intent2.putExtra("displayType", type);
        return intent2;
    }

    /**
     * Caches one row's views in the row's tag so that recycled rows skip the findViewById calls.
     */
    static class ViewHolder {
        FLMediaView mediaView;
        TextIntf titleView;
        TextIntf subtitleView;
    }

    /**
     * A null list becomes an empty one, so getCount returns 0. Each row's id is simply its
     * position.
     */
    private static abstract class BaseItemAdapter<E> extends BaseAdapter {

        List<E> items;

        public BaseItemAdapter(List<E> items) {
            if (items == null) {
                items = new ArrayList<>();
            }
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Describes each offered screen using the activity's feedItem and section fields. An ITEM row
     * exists only when feedItem is non-null, which TOP ensures.
     */
    private class DisplayTypeAdapter extends BaseItemAdapter<DisplayType> {
        public DisplayTypeAdapter(List<DisplayType> displayTypes) {
            super(displayTypes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_inbox_notification, null);
                holder = new ViewHolder();
                holder.mediaView = (FLMediaView) convertView.findViewById(R.id.image_media);
                holder.titleView = (TextIntf) convertView.findViewById(R.id.text_title);
                holder.subtitleView = (TextIntf) convertView.findViewById(R.id.text_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DisplayType item = getItem(position);

            switch (item) {
                case ITEM:
                    Image img = feedItem.getAvailableImage();
                    if (img != null) {
                        ImageManager.with(JsonExplorerActivity.this).load(img).into(holder.mediaView);
                    }
                    holder.titleView.setText(feedItem.getTitle());
                    // Scaled by 1000 into the milliseconds DateUtils expects; for example, 90
                    // becomes 90000 ms.
                    long creationDate = feedItem.getDateCreated() * 1000L;
                    String date = DateUtils.formatDateTime(JsonExplorerActivity.this, creationDate, 0);
                    String time = DateUtils.formatDateTime(JsonExplorerActivity.this, creationDate, DateUtils.FORMAT_SHOW_TIME);
                    holder.subtitleView.setText("created " + date + " at " + time);
                    break;
                case SECTION:
                    FeedItem tocItem = section.getTocItem();
                    if (tocItem != null) {
                        Image img2 = tocItem.getAvailableImage();
                        if (img2 != null) {
                            ImageManager.with(JsonExplorerActivity.this).load(img2).into(holder.mediaView);
                        }
                    } else {
                        if (section.getImageUrl() != null) {
                            ImageManager.with(JsonExplorerActivity.this).load(section.getImageUrl()).into(holder.mediaView);
                        }
                    }
                    holder.titleView.setText(section.getDisplayTitle());
                    // The count is of items already loaded, as returned by ensureItems.
                    holder.subtitleView.setText(section.ensureItems().size() + " items loaded");

                    break;
                case ALL_SECTIONS:
                    holder.titleView.setText("All Sections");
                    int sectionsCount = FlipboardManager.requireInstance().getSections().size();
                    holder.subtitleView.setText(sectionsCount + " Sections");
                    // The all-sections row always shows a plain dark grey tile in place of an
                    // image.
                    holder.mediaView.setImageResource(R.color.gray_dark);
                    break;
            }
            return convertView;
        }
    }

    private class FeedItemAdapter extends BaseItemAdapter<FeedItem> {
        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_inbox_notification, null);
                holder = new ViewHolder();
                holder.mediaView = (FLMediaView) convertView.findViewById(R.id.image_media);
                holder.titleView = (TextIntf) convertView.findViewById(R.id.text_title);
                holder.subtitleView = (TextIntf) convertView.findViewById(R.id.text_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FeedItem item = items.get(position);
            ImageManager.with(JsonExplorerActivity.this).load(item.getAvailableImage()).into(holder.mediaView);
            holder.titleView.setText(item.getTitle());
            long creationDate = item.getDateCreated() * 1000L;
            String date = DateUtils.formatDateTime(JsonExplorerActivity.this, creationDate, 0);
            String time = DateUtils.formatDateTime(JsonExplorerActivity.this, creationDate, DateUtils.FORMAT_SHOW_TIME);
            holder.subtitleView.setText("created " + date + " at " + time);
            return convertView;
        }
    }

    private class SectionAdapter extends BaseItemAdapter<Section> {
        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_inbox_notification, null);
                holder = new ViewHolder();
                holder.mediaView = (FLMediaView) convertView.findViewById(R.id.image_media);
                holder.titleView = (TextIntf) convertView.findViewById(R.id.text_title);
                holder.subtitleView = (TextIntf) convertView.findViewById(R.id.text_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Section item = items.get(position);

            FeedItem tocItem = item.getTocItem();
            if (tocItem != null) {
                ImageManager.with(JsonExplorerActivity.this).load(tocItem.getAvailableImage()).into(holder.mediaView);
            } else {
                ImageManager.with(JsonExplorerActivity.this).load(item.getImageUrl()).into(holder.mediaView);
            }
            holder.titleView.setText(item.getDisplayTitle());
            int itemCount = item.ensureItems().size();
            // Zero items prompts a tap, because the SECTION screen it opens refreshes an empty
            // section.
            if (itemCount == 0) {
                holder.subtitleView.setText("Select to fetch new items");
            } else {
                holder.subtitleView.setText(itemCount + " items loaded");
            }
            return convertView;
        }
    }

    /**
     * Replaces the adapter field, so onResume's refresh does not touch item lists. A tap opens an
     * ITEM screen for the tapped item within this screen's sectionId.
     */
    void showItems(List<FeedItem> items, String title) {
        toolbar.setTitle(title);
        adapter = new FeedItemAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
            }
        });
    }

    /**
     * Serializes on an IO thread and posts the result to the main thread. A null result shows a
     * fallback message.
     */
    private void loadJsonAsync(final Object item) {
        FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                final String json = CommonUtils.toPrettyJson(item);
                FlipboardManager.requireInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(json == null ? "Could not load JSON" : json);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public String getUsageTag() {
        return "json_explorer";
    }

}
