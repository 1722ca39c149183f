package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import flipboard.jira.ReportIssueActivity;

/** Reporting an issue (ReportIssueActivity) to the Jira stand-in that the sample's config names (FlapServer's jira/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the screenshot is a real PNG, which the report shows
@Config(application = StartApplication.class)
public class ReportIssueTest extends ContentServer {
    /** A three-finger press and hold on the home screen captures it and opens the issue report; the filled-in report and its attachments reach the Jira stand-in. */
    @Test
    public void aThreeFingerPressAndHoldReportsAnIssue() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        // The whole window gets the touches, so the layout that waits for three fingers sees them.
        pressAndHoldWithThreeFingers(home.getWindow().getDecorView());
        // The capture opens the report as a new activity, which follow picks up.
        Activity report = StartApp.follow(home);
        assertEquals(ReportIssueActivity.class, report.getClass());
        AutoCompleteTextView reporter = report.findViewById(R.id.report_issue_reporter_text);
        reporter.setText("dana");
        // Typing "dana" loads reporter suggestions; they must arrive before the drop-down row is
        // picked.
        StartApp.settle();
        pick(reporter, 0);
        // The area must be picked as well; row 0 is the first area offered.
        pick(report.findViewById(R.id.report_issue_area_text), 0);
        ((EditText) report.findViewById(R.id.report_issue_summary_text)).setText("Cover stories repeat");
        ((EditText) report.findViewById(R.id.report_issue_description_text)).setText("The same story shows twice.");
        // The log's length here marks where this report's requests start; only what follows it is
        // checked.
        int logged = ContentServer.log.length();
        report.findViewById(R.id.report_issue_send_button).performClick();
        StartApp.settle();
        String requests = ContentServer.log.substring(logged);
        assertTrue(requests, requests.contains("Jira issue FL-1: Cover stories repeat"));
        // Both attachments, the crash info and the screenshot, are filed on the issue the server
        // created (FL-1).
        assertTrue(requests, requests.contains("Jira attachments FL-1: crash_info.json") && requests.contains("screenshot.png"));
    }

    /** Three fingers put down and held, as Telescope (the content's TelescopeLayout) waits for. */
    private static void pressAndHoldWithThreeFingers(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            // The fingers sit 50 px apart, at x = 100, 150 and 200, so each pointer is distinct.
            at[i].x = 100 + 50 * i;
            at[i].y = 300;
            // The first finger sends ACTION_DOWN. Later ones send ACTION_POINTER_DOWN with their
            // index in the index bits, e.g. finger 2 gives POINTER_DOWN | (2 << 8).
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // The pointer count is i + 1, so each event carries only the fingers down so far out
            // of the three-slot arrays. Down time equals event time.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, i + 1, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // No ACTION_UP is sent, so the fingers stay down while the settle lets the hold's wait run
        // out.
        StartApp.settle();
    }

    /** Taps a row of the field's drop-down list. */
    private static void pick(AutoCompleteTextView field, int position) {
        // The row list exists only while the drop-down is showing.
        if (!field.isPopupShowing()) field.showDropDown();
        // The popup is AutoCompleteTextView's private field mPopup, reached by reflection.
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // A row not yet laid out is built from the adapter, so the click still gets a view for
        // that position.
        View row = rows.getChildAt(position) != null ? rows.getChildAt(position) : rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
    }
}
