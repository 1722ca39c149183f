package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.SectionActivity;

/** Links into the app, handed to it as the system would, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinksTest extends ContentServer {
    /** A flipboard://showSection link starts the app's link handler, which opens the section it names with the server's items. */
    @Test
    public void aShowSectionLinkOpensTheAppAtThatSection() {
        Activity section = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard/topic%252Fscience"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(SectionActivity.class, section.getClass());
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("a new map of the ocean floor\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("sections=flipboard/topic%2Fscience"));
    }
}
