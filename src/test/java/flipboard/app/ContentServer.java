package flipboard.app;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The content server stand-in (stubs/server) on the sample data, started for each test class that extends this; the start is pointed at it. */
public abstract class ContentServer {
    private static Process server;
    /** The requests the server has answered, one a line. */
    static final StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void startServer() throws Exception {
        startServer("stubs/server/sample");
    }

    /** Starts the server on this data folder. */
    static void startServer(String folder) throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the server runs from its source, with the Gson jar that the tests use
        String gsonClass = ClassLoader.getSystemResource("com/google/gson/Gson.class").getPath();
        String gson = new File(new java.net.URI(gsonClass.substring(0, gsonClass.indexOf('!')))).getPath();
        // The test JVM's own java runs FlapServer.java straight from its source.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", gson, "stubs/server/FlapServer.java", folder, String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // This blocks until the server's first line, so no test runs before the server listens.
        String ready = out.readLine();
        assertTrue(ready, ready != null && ready.startsWith("FlapServer listening"));
        // The rest of the output drains into log. As a daemon, the reader does not keep the JVM
        // alive.
        Thread reader = new Thread(() -> out.lines().forEach(line -> log.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        System.setProperty("start.server", "http://127.0.0.1:" + port + "/");
    }

    /** Robolectric's media player plays only what it is told of: the sample's videos (a section's video ad, an inline video), two seconds long. */
    @Before
    public void knowTheSampleVideos() {
        for (String video : new String[] {"tide-pools-1.mp4", "tide-pools-2.mp4"}) {
            Uri uri = Uri.parse(System.getProperty("start.server") + "articles/" + video);
            // Each video is 2000 ms long and ready with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("start.server");
        server.destroy();
    }
}
