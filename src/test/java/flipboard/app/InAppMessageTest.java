package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import flipboard.activities.EduFullScreenActivity;

/** In-app messages (v1/users/edu): the server here answers those of its data folder's edu.json, which the sample leaves out, since a message would then show on every test's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class InAppMessageTest extends ContentServer {
    /** The server on a copy of the sample with one message: the view history's, as a full-screen one. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative to the working directory, like the default folder ContentServer
        // starts on.
        Path sample = Paths.get("stubs/server/sample");
        Path folder = Files.createTempDirectory("sample-edu");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk gives each directory before its contents, so Files.copy creates a
            // directory before its files go in. The root itself already exists and is skipped.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(sample)) Files.copy(file, folder.resolve(sample.relativize(file).toString()));
            }
        }
        // Two messages: the view history's, full-screen, and the personalize tip, a tooltip.
        // aLaterStartShowsThePersonalizeTipOnTheHome looks for the second.
        Files.writeString(folder.resolve("edu.json"), "[{\"id\": \"history_tooltip\", \"type\": \"edu\", \"displayStyleType\": \"full_screen\","
                + " \"title\": \"Find it again\", \"acceptButtonTitle\": \"Got it\", \"acceptButtonAction\": {\"type\": \"custom\"},"
                + " \"pages\": [{\"id\": \"history_tooltip\", \"title\": \"Find it again\", \"text\": \"What you read is kept in your view history.\"}]},"
                + " {\"id\": \"personalize_for_you\", \"type\": \"tooltip\", \"displayStyleType\": \"hint\", \"title\": \"Make it yours\", \"closeButtonTitle\": \"OK\", \"orientation\": \"VERTICAL\"}]");
        // This has the same name and signature as ContentServer's, so JUnit runs this one in its
        // place. Only one server starts, on the copy.
        ContentServer.startServer(folder.toString());
    }

    /** Once an article has been read, the profile asks the server for the view history's message, which shows full-screen. */
    @Test
    public void theServersMessageShowsOnTheProfile() {
        Activity home = ItemDetailTest.homeAfterReadingAnArticle();
        StartApp.tap(home, "Settings profile");
        Activity message = StartApp.follow(home);
        assertEquals(EduFullScreenActivity.class, message.getClass());
        assertTrue(ServerStartTest.textsOf(message), ServerStartTest.textsOf(message).contains("find it again\n  what you read is kept in your view history.\n  got it\n"));
    }

    /** On a later start, the home's cover stories page offers the personalize tip, as a tooltip over the page (a window of its own). */
    @Test
    public void aLaterStartShowsThePersonalizeTipOnTheHome() {
        StartApp.launch("later");
        StringBuilder texts = new StringBuilder();
        // the home asks the server for the tip once its cover stories page is on screen
        for (int i = 0; i < 10 && !texts.toString().contains("Make it yours\n"); i++) {
            StartApp.settle();
            // The text is cleared so a round sees only what is on screen now.
            texts.setLength(0);
            for (View root : StartApp.windows()) StartApp.collectTexts(root, texts);
        }
        assertTrue(texts.toString(), texts.toString().contains("Make it yours\n"));
    }
}
