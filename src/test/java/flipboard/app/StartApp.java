package flipboard.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import flipboard.activities.LaunchActivity;
import flipboard.gui.TopicTagView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the app under Robolectric from its launcher intent, as a device would.
 * Run it with {@code mvn -B test -Dtest=StartApp#phone (or #tablet) [-Dstart.launch=first|later]
 * [-Dstart.server=http://127.0.0.1:PORT/] [-Dstart.push=title=...&alert=...&actionURL=...] [-Dstart.referrer=flipit=...]
 * [-Dstart.png=target/screen.png]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class)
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
        if (System.getProperty("start.referrer") != null) installedFromPlayStore(System.getProperty("start.referrer"));
        // launch already follows every start; this outer follow finds no further start and only
        // settles once more.
        Activity shown = follow(launch(System.getProperty("start.launch", "first")));
        if (System.getProperty("start.push") != null) {
            Notification posted = push(System.getProperty("start.push"));
            System.out.println("Notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            // the tap's screen replaces the launched one as the screen that is printed and saved.
            shown = tap(posted);
        }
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
    public static Activity launch(String launch) {
        // the app's statics outlive a test's Application: each start says which it is
        flipboard.service.FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("do_first_launch", !"later".equals(launch)).apply();
        // the same action and category a home-screen launcher sends, aimed straight at
        // LaunchActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        return follow(show(LaunchActivity.class, intent));
    }

    /** Follows each activity that this one starts, as the system would; returns the one that shows. */
    public static Activity follow(Activity activity) {
        Intent next;
        // Robolectric's getNextStartedActivity takes the intent off the queue, so each start is
        // shown once and the loop ends when the newest activity has started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // runs what the current activity posted before the next one is built on top of it.
            settle();
            Activity shownNext = show(activityClass(next), next);
            // the system stops the activity that the new one covers
            ActivityController<? extends Activity> covered = shown.remove(activity);
            if (covered != null) covered.pause().stop();
            activity = shownNext;
        }
        settle();
        return activity;
    }

    /** Starts the activity that the system picks for this intent by the manifest's filters, and follows what it starts. */
    public static Activity open(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT, as startActivity does; an
        // intent that matches no filter has no activity to open.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        // the copy keeps the action, data and extras and only makes the target explicit.
        Intent resolved = new Intent(intent).setClassName(info.packageName, info.name);
        return follow(show(activityClass(resolved), resolved));
    }

    /**
     * Hands the app's push service (picked by the manifest's filter) a message, as the messaging host would: its data
     * keys and values come as a query string (title=...&alert=...&actionURL=...). Returns the notification the app posts.
     */
    @SuppressWarnings("unchecked")
    public static Notification push(String data) {
        Application app = RuntimeEnvironment.getApplication();
        // the package keeps the lookup to the app's own services.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // each pair needs an '='; only the first one splits, so "alert=a=b" gives alert "a=b", and
        // "title=Hi%20there" gives title "Hi there".
        for (String pair : data.split("&")) {
            message.putExtra(Uri.decode(pair.substring(0, pair.indexOf('='))), Uri.decode(pair.substring(pair.indexOf('=') + 1)));
        }
        ServiceInfo info = app.getPackageManager().resolveService(message, 0).serviceInfo;
        try {
            // startCommand is given flags 0 and start id 1, as for a first start of the service.
            Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), message).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // the newest notification is taken to be the push's; a push that posts nothing leaves the
        // list empty and this get throws.
        return posted.get(posted.size() - 1);
    }

    /**
     * Gives the device a Play Store whose install referrer service answers this referrer, the query string the store keeps
     * for an install made from a link (flipit=https://flip.it/...&utm_source=...), as the store does for the app it installed.
     */
    public static void installedFromPlayStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        // the store's package and the service class that its install referrer client binds to.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // in seconds; the click and the install's start get the same time.
        long now = System.currentTimeMillis() / 1000;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    {
                        // the interface's class name is registered as the descriptor, so an
                        // in-process lookup by that name returns this object itself.
                        attachInterface(this, IGetInstallReferrerService.class.getName());
                    }

                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        details.putLong("referrer_click_timestamp_seconds", now);
                        details.putLong("install_begin_timestamp_seconds", now);
                        return details;
                    }
                });
    }

    /** Taps a notification: the system starts its tap intent; follows what that starts. */
    public static Activity tap(Notification notification) {
        // the intent inside the PendingIntent is started directly, not sent through the
        // PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return follow(show(activityClass(intent), intent));
    }

    /**
     * the controllers of the activities built by show, keyed by instance, so that follow and back
     * can drive their lifecycles; an entry goes when its activity is covered or left.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<>();

    private static Activity show(Class<? extends Activity> activityClass, Intent intent) {
        // setup takes the activity through create, start, resume and making it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shown.put(controller.get(), controller);
        return controller.get();
    }

    /** A first start on which the first [count] topics of the topic picker are picked; returns the screen after it. */
    public static Activity pickTopicsAtFirstStart(int count) {
        // this goes through LaunchActivity with do_first_launch set, so the cover shows however
        // the app was started before.
        Activity cover = launch("first");
        // the click only records the start; follow shows the picker.
        cover.findViewById(R.id.continueButton).performClick();
        Activity picker = follow(cover);
        List<View> tags = new ArrayList<>();
        findViews(picker.getWindow().getDecorView(), view -> view instanceof TopicTagView, tags);
        // count must not exceed the number of visible tags, or subList throws.
        for (View tag : tags.subList(0, count)) tag.performClick();
        picker.findViewById(R.id.topic_picker_continue_button).performClick();
        return follow(picker);
    }

    /** Taps the view that shows this text (or the nearest of its parents that takes taps) and follows what it starts. */
    public static Activity tap(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        // && binds before ||: a TextView whose text equals, or any view whose description equals.
        Predicate<View> shows = view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(view.getContentDescription()));
        findViews(activity.getWindow().getDecorView(), shows, views);
        // a busy machine may take longer to bring the server's answer to the screen
        for (int i = 0; views.isEmpty() && i < 10; i++) {
            settle();
            findViews(activity.getWindow().getDecorView(), shows, views);
        }
        // the first match in depth-first order.
        View view = views.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // if the tap starts nothing, this returns the same activity after a settle.
        return follow(activity);
    }

    /** Leaves this activity with the back key, as the system would: it finishes and is destroyed. */
    static void back(Activity activity) {
        // onBackPressed only asks the activity to finish; the controller then takes it through
        // pause, stop and destroy.
        activity.onBackPressed();
        // the activity must have come from show, or there is no controller to remove.
        shown.remove(activity).pause().stop().destroy();
        settle();
    }

    /** The root views of every window on screen: the activities', and those of popups, menus and tooltips. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        // the window manager's private list of root views, read by reflection; the copy stays
        // fixed while windows open and close.
        return new ArrayList<>((List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    static void findViews(View view, Predicate<View> wanted, List<View> found) {
        // a view that is not visible hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (wanted.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findViews(((ViewGroup) view).getChildAt(i), wanted, found);
        }
    }

    /** Gives the app's background work (requests to the content server, the database) a moment to reach the screen. */
    static void settle() {
        // 15 rounds of 100 ms on the looper's clock and 100 ms of real sleep, so 1.5 s of each:
        // the sleep lets work on real threads post its results, and idleFor runs what is due.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // runs what was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // the intent must name its component; one that only has an action has none.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // the app draws much of its text itself, and gives such views the text as their description
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            // each text on its own line with two spaces before it, so a check can match "  tv\n"
            // or "...\n".
            out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View root, File png) throws Exception {
        // createBitmap throws on a zero width or height, as a root that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
