/*
 * Debug list screen that shows the entries RequestLogger returns, one two-line row each. The row
 * title is the URL. The second line joins the method, the status (or "pending" before the request
 * finishes), the duration, the response size and the start time. The log is read once when the
 * view is created, so newer requests appear only when the view is created again.
 */
package requestlog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import flipboard.io.RequestLogger;
import flipboard.model.RequestLogEntry;

/** Debug screen listing the app's most recent network requests, newest first. */
public class RequestLogFragment extends ListFragment {

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final List<RequestLogEntry> entries = RequestLogger.Companion.getLogs();
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        setListAdapter(new ArrayAdapter<RequestLogEntry>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The adapter inflates or reuses the row and puts the item's toString in text1.
                // Both lines are overwritten below.
                View row = super.getView(position, convertView, parent);
                RequestLogEntry entry = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView details = row.findViewById(android.R.id.text2);
                title.setText(entry.url);
                // A request that hasn't finished shows "pending" in place of its status code.
                String status = entry.finished ? String.valueOf(entry.statusCode) : "pending";
                details.setText(entry.httpMethod + " " + status + " - " + entry.timeTakenMillis + " ms, "
                        + entry.responseSizeBytes + " bytes - " + timeFormat.format(new Date(entry.startTimeUTC)));
                return row;
            }
        });
        // ListFragment shows this text when the log has no entries.
        setEmptyText("No requests logged");
    }
}
