// Stand-in for Flipboard bottomsheet's IntentPickerSheetView: a titled list of the activities resolving an intent (plus mixins), filtered and sorted, reporting the tapped one.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike the library, which lays targets out as a grid of icons, this stub shows a one-column list
 * of text rows with the icon on the left.
 */
public class IntentPickerSheetView extends FrameLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One pickable target: a resolved activity, or a mixin the app adds itself. */
    public static class ActivityInfo {
        public Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public final ResolveInfo resolveInfo;
        public Object tag;

        public ActivityInfo(ResolveInfo resolveInfo, CharSequence label, ComponentName componentName) {
            this.resolveInfo = resolveInfo;
            this.label = label == null ? "" : label.toString();
            this.componentName = componentName;
        }

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this.icon = icon;
            this.resolveInfo = null;
            this.label = label == null ? "" : label;
            this.componentName = new ComponentName(context.getPackageName(), clazz.getName());
        }

        public ActivityInfo(Drawable icon, CharSequence label, ComponentName componentName, Object tag) {
            this.icon = icon;
            this.resolveInfo = null;
            this.label = label == null ? "" : label.toString();
            this.componentName = componentName;
            this.tag = tag;
        }

        /** A copy of the intent aimed at this activity. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final TextView titleView;
    private final ListView listView;
    private final Adapter adapter = new Adapter();
    private Filter filter;
    /**
     * When this is null, mixins come first and then activities in PackageManager order, while the
     * library sorts by label unless told otherwise.
     */
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        this(context, intent, context.getString(titleRes), listener);
    }

    public IntentPickerSheetView(Context context, Intent intent, String title, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);
        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(pad, pad, pad, pad / 2);
        column.addView(titleView);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (IntentPickerSheetView.this.listener != null) {
                    IntentPickerSheetView.this.listener.onIntentPicked(adapter.getItem(position));
                }
            }
        });
        column.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        refresh();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        refresh();
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = mixins == null ? new ArrayList<ActivityInfo>() : new ArrayList<>(mixins);
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    private void refresh() {
        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>(mixins);
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        if (resolved != null) {
            for (ResolveInfo ri : resolved) {
                if (ri.activityInfo == null) continue;
                ComponentName name = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                infos.add(new ActivityInfo(ri, ri.loadLabel(pm), name));
            }
        }
        List<ActivityInfo> shown = new ArrayList<>();
        for (ActivityInfo info : infos) {
            if (filter == null || filter.include(info) || mixins.contains(info)) shown.add(info);
        }
        if (sortMethod != null) Collections.sort(shown, sortMethod);
        adapter.items = shown;
        adapter.notifyDataSetChanged();
    }

    private final class Adapter extends BaseAdapter {
        List<ActivityInfo> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            ActivityInfo info = getItem(position);
            float density = parent.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * density);
            int size = (int) (32 * density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(pad);
            row.setText(info.label);
            if (info.icon == null && info.resolveInfo != null) {
                info.icon = info.resolveInfo.loadIcon(parent.getContext().getPackageManager());
            }
            if (info.icon != null) info.icon.setBounds(0, 0, size, size);
            row.setCompoundDrawables(info.icon, null, null, null);
            return row;
        }
    }
}
