package flipboard.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import flipboard.activities.LaunchActivity;
import flipboard.service.GlobalPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the app under Robolectric from its launcher intent, as a device would.
 * Run it with {@code mvn -B test -Dtest=StartApp#phone (or #tablet) [-Dstart.launch=first|later]
 * [-Dstart.server=http://127.0.0.1:PORT/] [-Dstart.png=target/screen.png]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** A tablet's screen, in Robolectric's qualifiers. */
    public static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land";

    @Test
    public void phone() throws Exception {
        start();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tablet() throws Exception {
        start();
    }

    private void start() throws Exception {
        Activity shown = launch(System.getProperty("start.launch", "first"), System.getProperty("start.server"));
        System.out.println("Showing: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.print(texts);
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        save(root, png);
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** Starts LaunchActivity with the launcher's intent and follows each activity it starts; returns the one that shows. */
    public static Activity launch(String launch, String server) {
        if (server != null) {
            GlobalPrefs.INSTANCE.getGlobalSharedPrefs().edit().putString("pref_key_flap_base_url_override", server).apply();
        }
        if ("later".equals(launch)) {
            flipboard.service.FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("do_first_launch", false).apply();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        return follow(Robolectric.buildActivity(LaunchActivity.class, intent).setup().get());
    }

    /** Follows each activity that this one starts, as the system would; returns the one that shows. */
    public static Activity follow(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            ShadowLooper.idleMainLooper();
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
