/*
 * A single Robolectric test with native graphics on a 360 by 740 dp screen walks the first-run
 * path using real touch events instead of performClick. touch checks that a control has a size and
 * fits inside its root. It then uses taker to replay how ViewGroup finds the view under the
 * control's centre, asserts that the control is that view, and dispatches a down and an up event
 * to the root. Afterwards StartApp.follow returns the activity that is current. A control that is
 * zero-sized, clipped or covered by another view fails with its name in the message.
 */
package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.gui.TopicTagView;
import flipboard.gui.board.HomeCarouselActivity;

/** A new reader on a phone of 360 by 740 dp walks from the first screen by touch: each control touched has a size, lies on the screen and takes the touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "w360dp-h740dp")
public class PhoneScreensTest extends ContentServer {
    @Test
    public void aNewReaderWalksFromTheCoverToTheTabsAndTheLoginByTouch() {
        Activity cover = StartApp.launch("first");
        Activity picker = touch(cover, cover.findViewById(R.id.continueButton));
        assertEquals(TopicPickerActivity.class, picker.getClass());
        List<View> tags = new ArrayList<>();
        StartApp.findViews(picker.getWindow().getDecorView(), view -> view instanceof TopicTagView, tags);
        // Touches the first three topic tags; subList throws if fewer than three were found.
        for (View tag : tags.subList(0, 3)) {
            touch(picker, tag);
            assertTrue(tag.isSelected());
        }
        Activity home = touch(picker, picker.findViewById(R.id.topic_picker_continue_button));
        assertEquals(HomeCarouselActivity.class, home.getClass());
        // the server's config asks for an update, which the reader puts off
        List<View> cancel = new ArrayList<>();
        // Searches every window that StartApp.windows returns, because the update prompt can sit
        // outside the home window, and then touches the first Cancel found.
        for (View window : StartApp.windows()) StartApp.findViews(window, view -> view instanceof TextView && "Cancel".contentEquals(((TextView) view).getText()), cancel);
        // touch dispatches to control.getRootView, so the events go to the root of the window that
        // holds the Cancel button, even though home is passed.
        touch(home, cancel.get(0));
        touch(home, home.findViewById(R.id.section_action));
        assertTrue(home.findViewById(R.id.topic_customize_picker).isShown());
        touch(home, home.findViewById(R.id.topic_customize_cancel));
        touch(home, shown(home.getWindow().getDecorView(), "Following"));
        assertTrue(home.findViewById(R.id.toc_search_bar).isShown());
        touch(home, home.findViewById(R.id.toc_filter_button));
        touch(home, shown(home.getWindow().getDecorView(), "Settings profile"));
        assertTrue(home.findViewById(R.id.profile_metric_bar).isShown());
        Activity login = touch(home, shown(home.getWindow().getDecorView(), "Login"));
        assertEquals(AccountLoginActivity.class, login.getClass());
        touch(login, login.findViewById(R.id.email_button));
        assertTrue(login.findViewById(R.id.edit_username_email).isShown());
    }

    /** The view on this screen that shows this text. */
    private static View shown(View root, String text) {
        List<View> views = new ArrayList<>();
        StartApp.findViews(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()), views);
        assertTrue(text, !views.isEmpty());
        return views.get(0);
    }

    /** Touches the middle of this control, as a finger would, once it is checked to have a size, to lie on the screen and to be the view that takes a touch there; follows what it starts. */
    private static Activity touch(Activity activity, View control) {
        View root = control.getRootView();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        String name = String.valueOf(control);
        assertTrue("0 px: " + name, control.getWidth() > 0 && control.getHeight() > 0);
        // Uses window coordinates measured against the root's size: a 100 by 80 px control at (20,
        // 700) passes in a root 1080 px wide and 800 px high, but fails in one 760 px high.
        assertTrue("off the screen: " + name, at[0] >= 0 && at[1] >= 0 && at[0] + control.getWidth() <= root.getWidth() && at[1] + control.getHeight() <= root.getHeight());
        // For the control at (20, 700) sized 100 by 80, the centre is x 70, y 740.
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        View taker = taker(root, x, y);
        assertSame("the touch misses " + name + ", " + taker + " takes it", control, taker);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the same down time, the up comes 50 ms later, and the meta state is 0.
        // settle then lets click handlers and any started activity run before follow looks for the
        // current activity.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.settle();
        return StartApp.follow(activity);
    }

    /** The clickable view that a touch at (x, y) of the window reaches: the topmost child under it, as ViewGroup hands touches on. */
    private static View taker(View view, float x, float y) {
        // A view that is not VISIBLE takes no touch, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The right and bottom edges are exclusive, so a point exactly on x + width belongs to the
        // next view.
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            // Children are tried from the highest index down, matching drawing order, where later
            // children are drawn on top.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View taker = taker(((ViewGroup) view).getChildAt(i), x, y);
                if (taker != null) return taker;
            }
        }
        // When no child takes the touch, the view takes it only if it is clickable itself;
        // otherwise null lets the search continue with the siblings below it.
        return view.isClickable() ? view : null;
    }
}
