package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import flipboard.activities.TopicPickerActivity;
import flipboard.gui.TopicTagView;
import flipboard.gui.board.HomeCarouselActivity;

/** The start against the content server stand-in (stubs/server) on the sample data: what the app shows comes from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the server runs from its source, with the Gson jar that the tests use
        String gsonClass = ClassLoader.getSystemResource("com/google/gson/Gson.class").getPath();
        String gson = new File(new java.net.URI(gsonClass.substring(0, gsonClass.indexOf('!')))).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", gson, "stubs/server/FlapServer.java", "stubs/server/sample", String.valueOf(port))
                .redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(ready, ready != null && ready.startsWith("FlapServer listening"));
        System.setProperty("start.server", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("start.server");
        server.destroy();
    }

    /** The texts on the activity's screen, one a line, in lower case. */
    private static String textsOf(Activity activity) {
        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString().toLowerCase();
    }

    /** The topic tags shown on a screen, in order. */
    private static void findTopicTags(View view, List<View> tags) {
        if (view instanceof TopicTagView && view.getVisibility() == View.VISIBLE) {
            tags.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findTopicTags(((ViewGroup) view).getChildAt(i), tags);
        }
    }

    @Test
    public void aFirstStartsTopicPickerShowsTheServersTopics() {
        Activity cover = StartApp.launch("first");
        cover.findViewById(R.id.continueButton).performClick();
        Activity picker = StartApp.follow(cover);
        assertEquals(TopicPickerActivity.class, picker.getClass());
        assertTrue(textsOf(picker), textsOf(picker).contains("# technology\n"));
    }

    @Test
    public void bFirstStartsPickedTopicsMakeTheHomesCoverStories() {
        Activity cover = StartApp.launch("first");
        cover.findViewById(R.id.continueButton).performClick();
        Activity picker = StartApp.follow(cover);
        List<View> tags = new ArrayList<>();
        findTopicTags(picker.getWindow().getDecorView(), tags);
        for (View tag : tags.subList(0, 3)) tag.performClick();   // technology, science, food
        picker.findViewById(R.id.topic_picker_continue_button).performClick();
        Activity home = StartApp.follow(picker);
        assertEquals(HomeCarouselActivity.class, home.getClass());
        String texts = textsOf(home);
        assertTrue(texts, texts.contains("why small phones keep coming back\n"));
        assertFalse(texts, texts.contains("choosing your first gravel bike\n"));
    }

    @Test
    public void cLaterStartsHomeShowsTheServersTopicsAndCoverStories() {
        Activity home = StartApp.launch("later");
        assertEquals(HomeCarouselActivity.class, home.getClass());
        String texts = textsOf(home);
        assertTrue(texts, texts.contains("cycling\n"));
        // the cover stories of the topics picked at the first start
        assertTrue(texts, texts.contains("why small phones keep coming back\n"));
    }
}
