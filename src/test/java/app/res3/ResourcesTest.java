package app.res3;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyNameOfTheAppsRLeadsToTheSameResource() {
        // Every alias class must give the same int id as the app's R, so any of them loads the
        // same string.
        assertEquals(flipboard.app.R.string.ok_button, StringRes.ok_button);
        assertEquals(flipboard.app.R.string.ok_button, res.R.string.ok_button);
        assertEquals(flipboard.app.R.layout.home_carousel_cover, res.Layouts.home_carousel_cover);
        assertEquals("OK", context.getString(StringRes.ok_button));
        assertEquals("Cancel", context.getString(resources.R.string.cancel_button));
    }

    @Test
    public void theLibrariesResourcesAreLinkedWithTheApps() {
        // A library's string has the same id under the app's R, so either name loads it.
        assertEquals(androidx.appcompat.R.string.abc_action_mode_done, flipboard.app.R.string.abc_action_mode_done);
        assertEquals("Done", context.getString(androidx.appcompat.R.string.abc_action_mode_done));
    }
}
