/*
 * Settings screen for one choice: whether the daydream fetches items on Wi-Fi only, always, or
 * never. The choice is stored as the FetchMode constant name under "daydream_fetch_items" and read
 * back by loadFetchMode, which falls back to WIFI_ONLY when nothing is stored. The list shows a
 * header row and one option row; tapping the option opens a single-choice dialog whose selected
 * index is treated as a FetchMode ordinal.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogCallback;

import flipboard.gui.TextIntf;
import flipboard.service.FlipboardManager;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    OptionsAdapter adapter;
    FetchMode fetchMode;

    /**
     * The label order must match the declaration order of FetchMode, because the ordinal indexes
     * both this array and the dialog items.
     */
    final int[] optionLabelIds = defaultOptionLabelIds();

    private static int[] defaultOptionLabelIds() {
        return new int[] {
                Strings.daydream_fetch_wifi_only,
                Strings.daydream_fetch_always,
                Strings.never,
        };
    }


    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    /**
     * Enum.valueOf needs an exact constant name, so the stored string has to be one written by
     * name().
     */
    public static FetchMode loadFetchMode() {
        return FetchMode.valueOf(FlipboardManager.requireInstance().getPrefs()
                .getString("daydream_fetch_items", FetchMode.WIFI_ONLY.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchMode = loadFetchMode();

        setContentView(Layouts.daydream_settings);
        getToolbar().setTitle(getText(Strings.daydream_settings_title));

        ListView list = findViewById(Ids.settings_list);
        list.setAdapter(adapter = new OptionsAdapter());
        list.setOnItemClickListener(this);


        // Opened from outside the app, the visit is credited to "system_settings" as the referrer.
        if (!launchedByFlipboard) {
            FlipboardManager.requireInstance().setReferrer("system_settings");
        }
    }

    @Override
    public String getNavFrom() {
        return "daydream_settings";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Clicks are ignored while the manager reports an ongoing touch.
        if (flipboardManager.isTouchingScreen()) {
            return;
        }
        if (adapter.getItemViewType(position) == OptionsAdapter.VIEW_TYPE_SECTION_HEADER) {
            // ignore section header click
            return;
        }

        AlertDialogFragment fragment = new AlertDialogFragment();

        String[] options = new String[optionLabelIds.length];
        for(int i = 0, length = options.length; i < length; i++) {
            options[i] = getResources().getString(optionLabelIds[i]);
        }
        // The current mode's ordinal preselects its entry in the dialog.
        fragment.setItems(options, fetchMode.ordinal());

        fragment.setCallback(new DialogCallback() {
            @Override
            public void onItemSelected(DialogFragment dialog, int which) {
                // The chosen index maps back to the enum and is saved asynchronously with apply;
                // notifyDataSetChanged redraws the option row with the new label.
                fetchMode = FetchMode.values()[which];
                prefs.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        fragment.show(getSupportFragmentManager(), "daydream_update");
    }

    /**
     * Always two rows: position 0 is the section header and position 1 is the fetch setting.
     */
    class OptionsAdapter extends BaseAdapter {
        public static final int VIEW_TYPE_SECTION_HEADER = 0;
        public static final int VIEW_TYPE_OPTION = 1;

        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_SECTION_HEADER : VIEW_TYPE_OPTION;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // The header row reuses a recycled view, while the option row below is inflated
                // fresh on each call.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(Layouts.settings_section_header, parent, false);
                }
                TextIntf title = (TextIntf) convertView.findViewById(Ids.section_title);
                title.setText("");
            } else if (position == 1) {
                convertView = getLayoutInflater().inflate(Layouts.settings_option_item, parent, false);
                TextIntf title = (TextIntf) convertView.findViewById(Ids.option_title);
                TextIntf value = (TextIntf) convertView.findViewById(Ids.option_value);
                title.setText(getResources().getString(Strings.daydream_fetch_items_title));
                value.setText(getResources().getString(optionLabelIds[fetchMode.ordinal()]));
                value.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
