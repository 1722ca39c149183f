/*
 * Shows a settings list for feed density: a header row, a row for the user-wide density and, when
 * a section is found, a row for that section. loadItems builds the rows into groups, and
 * DensityAdapter flattens those groups into list positions. A tap calls the row's onSelect, which
 * opens a single-choice dialog through showDensityOptions. After a pick, the override is stored on
 * the section or the user, loadItems rebuilds the groups and the adapter is notified. The groups
 * field is shared with the adapter, so loadItems must run before the adapter is attached.
 */
package flipboard.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.gui.dialog.AlertDialogFragment;

import flipboard.gui.dialog.DialogCallback;

import app.android.util.MessageFormatter;

import app.ads2.ImageManager;

import app.res3.IdRes;
import app.res3.StringIds;
import app.res3.StringRes;

import flipboard.gui.FLTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * Opened in onCreate as the private "flipboard_settings" store. Checkbox rows read and write
     * it under each item's prefKey.
     */
    SharedPreferences prefs2;
    DensityAdapter adapter;
    /**
     * Replaced as a whole by each loadItems call. The adapter reads it on every count and item
     * lookup, so swapping it and notifying the adapter refreshes the list.
     */
    ArrayList<DensityGroup> groups;

    /**
     * One list row. Anonymous subclasses override getSubtitle and onSelect, so the subtitle is
     * computed when the row is bound and a tap runs row-specific code.
     */
    private static class DensityItem {
        String label;
        String imageUrl = null;
        String subtitle;

        String getSubtitle() {
            return subtitle;
        }

        String getLabel() {
            return label;
        }

        // whether to show a checkbox for this item
        boolean checkable;
        boolean defaultValue;

        // this item shows a title for the coming items
        boolean header;

        String prefKey;

        /**
         * A plain row with no subtitle and no preference key, not checkable and not a header.
         */
        DensityItem(String label) {
            this(label, null, null, false, false);
        }

        /**
         * Header constructor; subtitle and prefKey stay null.
         */
        DensityItem(String label, boolean header) {
            this.label = label;
            this.checkable = false;
            this.header = header;
        }

        DensityItem(String label, String subtitle, String preferenceKey, boolean checkable, boolean defaultValue) {
            this.label = label;
            this.subtitle = subtitle;
            this.prefKey = preferenceKey;
            this.checkable = checkable;
            this.defaultValue = defaultValue;
        }

        /**
         * Does nothing by default, so taps on header rows have no effect.
         */
        void onSelect() {
        }
    }

    /**
     * The constructor puts the header item at index 0, so every group holds at least one item.
     */
    private static class DensityGroup {
        // first is the header
        ArrayList<DensityItem> items;

        public DensityGroup(String header) {
            items = new ArrayList<>();
            items.add(new DensityItem(header, true));
        }
    }

    /**
     * Maps a stored override to a label. A null value gives Default when global is true and Smart
     * otherwise. "highDensity" and "lowDensity" give High and Low. Any other non-null value keeps
     * the initial label from the line below. For example, ("smartDensity", false) returns the
     * Default text.
     */
    public static String getDensityLabel(String tocSectionProminenceOverride, final boolean global) {
        String textHigh = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_high);
        String textLow = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_low);
        String textDefault = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_default);
        String textSmart = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_smart);

        String textLabel = tocSectionProminenceOverride != null ? textDefault : textSmart;

        if (tocSectionProminenceOverride == null) {
            textLabel = global ? textDefault : textSmart;
        } else if (tocSectionProminenceOverride.equals("highDensity")) {
            textLabel = textHigh;
        } else if (tocSectionProminenceOverride.equals("lowDensity")) {
            textLabel = textLow;
        }
        return textLabel;
    }

    /**
     * Builds parallel arrays in which items[i] is shown and values.get(i) is stored. For a
     * section, the order is Smart→null, Default→"smartDensity", High→"highDensity",
     * Low→"lowDensity". Without a section it is Default→null, High, Low. The fragment is shown
     * under the tag "display_options".
     */
    void showDensityOptions(final Section section, final String tocSectionProminenceOverrideType) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        String textHigh = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_high);
        String textLow = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_low);
        String textDefault = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_default);
        String textSmart = FlipboardManager.requireInstance().getResources2().getString(StringRes.density_smart);

        final String[] items;
        final List<String> values;
        if (section != null) {
            items = new String[]{
                    textSmart,
                    textDefault,
                    textHigh,
                    textLow,
            };
            values = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
        } else {
            items = new String[]{
                    textDefault,
                    textHigh,
                    textLow,
            };
            values = Arrays.asList(null, "highDensity", "lowDensity");
        }

        // indexOf(null) finds the null entry at 0, so a global value of null checks Default. A
        // value missing from the list gives -1 and leaves no row checked.
        final int checkedIndex = values.indexOf(tocSectionProminenceOverrideType);
        fragment.setSingleChoiceItems(items, checkedIndex);
        fragment.setTitle(FlipboardManager.requireInstance().getContext().getString(StringRes.density_title));
        fragment.setCallback(new DialogCallback() {
            @Override
            public void onSelectItem(DialogFragment fragmentLocal, int which) {
                super.onSelectItem(fragmentLocal, which);
                // Picking the row that is already checked skips the write. When checkedIndex is
                // -1, any pick is saved.
                if (which != checkedIndex) {
                    if (section != null) {
                        // A section change is written onto its TOC section and then persisted with
                        // saveSection. A global change goes to the user-level override instead.
                        section.getTocSection().setProminenceOverrideType(values.get(which));
                        FlipboardManager.requireInstance().getCurrentUser().saveSection(section);
                    } else {
                        FlipboardManager.requireInstance().getCurrentUser().setProminenceOverride(values.get(which));
                    }
                }

                // The rows capture their current values as final locals when built. They must be
                // rebuilt, and not just redrawn, to show the new choice.
                loadItems();
                adapter.notifyDataSetChanged();
            }
        });
        fragment.show(SettingsDensityActivity.this, "display_options");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after the base onCreate, no views are set up.
        if (isFinishing()) {
            return;
        }

        setContentView(StringIds.settings_density_screen);

        getToolbar().setTitle(this.getText(StringRes.settings_density_title));

        ListView listView = findViewById(IdRes.settings_list);

        prefs2 = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);

        // Runs before the adapter is created so that groups is non-null when the ListView first
        // asks for its count.
        loadItems();
        adapter = new DensityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Headers fall through to the no-op onSelect.
        adapter.getItem(position).onSelect();
    }

    void loadItems() {
        groups = new ArrayList<>();

        // A single group holds the title header, the global row and, if found, the section row.
        DensityGroup group = new DensityGroup(getString(StringRes.density_title));
        groups.add(group);

        // Read once per load. The row's subtitle and dialog selection use this snapshot until the
        // next loadItems.
        final String currentLegacyDensity = FlipboardManager.requireInstance().getCurrentUser().getUserSection().state.data.prominenceOverrideType;
        DensityItem item = new DensityItem(FlipboardManager.requireInstance().getResources2().getString(StringRes.density_global)) {
            @Override
            String getSubtitle() {
                return getDensityLabel(currentLegacyDensity, true);
            }

            @Override
            public void onSelect() {
                showDensityOptions(null, currentLegacyDensity);
            }
        };
        group.items.add(item);

        String sectionId = getIntent().getStringExtra("extra_section_id");
        // Without the intent extra, a fixed default section id is used.
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }

        // If the user has no section with this id, the section row is left out.
        final Section section = FlipboardManager.requireInstance().getCurrentUser().findSectionByRemoteId(sectionId);
        if (section != null) {
            final String tocSectionProminenceOverride = section.getTocSection().getProminenceOverrideType();
            item = new DensityItem(MessageFormatter.format(
                    FlipboardManager.requireInstance().getResources2().getString(StringRes.density_section_format),
                    section.getDisplayTitle())) {
                @Override
                String getSubtitle() {
                    return getDensityLabel(tocSectionProminenceOverride, false);
                }

                @Override
                public void onSelect() {
                    showDensityOptions(section, tocSectionProminenceOverride);
                }
            };
            group.items.add(item);
        }
    }

    /**
     * Presents all groups as one flat list of their items, headers included.
     */
    class DensityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int cnt = 0;
            for (DensityGroup group : groups) {
                cnt += group.items.size();
            }
            return cnt;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 is a row. Keeping this in step with getItemViewType
            // ensures a recycled view always has the matching layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            DensityItem item = getItem(position);
            if (item.header) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Walks the groups and subtracts each group's size until the position falls inside one.
         * With group sizes [3, 2], position 4 skips 3 and returns the second group's item at index
         * 1. A position past the end returns null.
         */
        @Override
        public DensityItem getItem(int position) {
            DensityItem item = null;
            boolean found = false;
            for (int i = 0; i < SettingsDensityActivity.this.groups.size() && !found; i++) {
                DensityGroup group = SettingsDensityActivity.this.groups.get(i);
                if (group.items.size() > position) {
                    item = group.items.get(position);
                    found = true;
                } else {
                    position -= group.items.size();
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers are reported as enabled, so they receive clicks too; their onSelect does
            // nothing.
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DensityItem item = getItem(position);
            if (item.header) {
                // Inflates only when there is no recycled view. The view-type split guarantees any
                // recycled view is a header layout.
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(StringIds.settings_density_header, null);
                }

                FLStaticTextView headerTextView;
                headerTextView = view.findViewById(IdRes.header_text);
                // If the layout lacks the text view, the view is returned unbound.
                if (headerTextView == null) {
                    return view;
                }
                headerTextView.setText(item.label.toUpperCase());
            } else {
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(StringIds.settings_density_row, null);
                }
                FLTextView titleTextView = view.findViewById(IdRes.row_title);
                if (titleTextView == null) {
                    return view;
                }
                titleTextView.setText(item.getLabel());
                FLTextView subtitleTextView = view.findViewById(IdRes.row_subtitle);
                if (subtitleTextView != null) {
                    String newSubtitle = item.getSubtitle();
                    // A null subtitle hides the line entirely rather than leaving an empty gap.
                    if (newSubtitle != null) {
                        subtitleTextView.setText(newSubtitle);
                        subtitleTextView.setVisibility(View.VISIBLE);
                    } else {
                        subtitleTextView.setVisibility(View.GONE);
                    }
                }

                final CheckBox checkBox = view.findViewById(IdRes.row_checkbox);
                // Only rows built with checkable set show the checkbox. Its state comes from the
                // preference, falling back to defaultValue.
                if (item.checkable) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(prefs2.getBoolean(item.prefKey, item.defaultValue));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // While the manager reports the screen as being touched, the click
                            // returns without writing the preference.
                            if (flipboardManager.isTouchingScreen()) {
                                return;
                            }
                            prefs2.edit().putBoolean(item.prefKey, checkBox.isChecked()).apply();
                        }
                    });
                } else {
                    // Clears any listener left on a recycled view by a checkable row, so a hidden
                    // checkbox cannot write a stale key.
                    checkBox.setOnClickListener(null);
                    checkBox.setVisibility(View.INVISIBLE);
                }

                FLMediaView iconImageView;
                iconImageView = view.findViewById(IdRes.row_icon);
                // Rows without an image URL have the icon removed from the layout with GONE.
                if (item.imageUrl != null) {
                    iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageManager.with(SettingsDensityActivity.this).load(item.imageUrl).into(iconImageView);
                    iconImageView.setVisibility(View.VISIBLE);
                } else {
                    iconImageView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    @Override
    public String getScreenName() {
        // Fixed name this screen reports through getScreenName.
        return "settings_density";
    }
}
