/*
 * Helpers that every screen test uses to drive the app. They start the servers once, give each
 * test a fresh device id, launch the manifest's launcher activity and follow started activities.
 * They also send ChatApi requests and wait for their replies, register an account and bring it to
 * the beach, and simulate clicks, typing, taps and screenshots. Replies come from background
 * threads, so every wait alternates sleeping with running the main looper, which Robolectric runs
 * only when asked. The static fields carry state across tests in one JVM: whether the servers are
 * up, and which Application last got a device id.
 */
package com.meta.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meta.chat.app.MsApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The host's part that Android does and Robolectric leaves undone: the stand-in servers, the launcher
 * from the manifest, waiting for background replies, and screenshots (MsService: HostApplication).
 */
public final class AppHost {
    /**
     * Set once the start script has run, and true for the rest of the JVM, even if a test stops
     * and restarts the servers by script.
     */
    private static boolean standInsUp;
    /**
     * The Application that last got a fresh ANDROID_ID; comparing by identity tells when a new
     * test's Application has appeared.
     */
    private static Application device;

    private AppHost() {
    }

    /** Starts stubs/start.sh once per test JVM and stops the stand-ins when the JVM ends. */
    public static synchronized void startStandIns() throws Exception {
        if (standInsUp) {
            return;
        }
        // The flag is set only after the script succeeds, so a failing script throws here and the
        // next call tries again.
        run("stubs/start.sh");
        // The hook runs when the JVM ends, so the servers outlive every test in the run; a failing
        // stop script is only printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("stubs/stop.sh");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        standInsUp = true;
    }

    /** Where stubs/start.sh keeps the stand-in server's data. */
    public static File dataDir() {
        // APP_DATA_DIR wins; otherwise the data sits in a data folder under APP_RUN_DIR, or in
        // stubs/run/data when that is unset too.
        return new File(System.getenv().getOrDefault("APP_DATA_DIR", System.getenv().getOrDefault("APP_RUN_DIR", "stubs/run") + "/data"));
    }

    /** What the stand-in server holds (its state file, where stubs/start.sh puts it). */
    public static JSONObject serverState() throws Exception {
        // Reads state.json whole as UTF-8 and parses it as one JSON object; a missing file throws.
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir(), "state.json").toPath()), StandardCharsets.UTF_8));
    }

    static void run(String script) throws Exception {
        // bash runs the script with the test's own output streams, and waitFor blocks until it
        // exits; any non-zero exit code fails the caller.
        Process p = new ProcessBuilder("bash", script).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(script + " failed");
        }
    }

    /** Each test runs on a device of its own: a new ANDROID_ID, which the app sends as its device key. */
    private static Application newDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Several calls within one test, such as register and then launch, keep one id; only the
        // first call with a new Application replaces it.
        if (device != app) {
            device = app;
            Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        }
        return app;
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public static ActivityController<Activity> launch() throws Exception {
        Application app = newDevice();
        // The package manager answers with the manifest's launcher entry, whose class is loaded by
        // name and built with that same intent, as the home screen would start it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist and it
        // is visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Starts the activity that the given activity started last. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start can be
        // followed once; a missing or different start fails with the intent in the message.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Sends one request through the app's own ChatApi and waits for its reply: {status, body}. */
    public static Object[] request(String action, Object... params) throws Exception {
        final Object[] reply = new Object[2];
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), (status, data, tag) -> {
            reply[0] = status;
            reply[1] = data;
        }, action);
        // params alternate key and value, such as ("mob", mob, "sex", sex); keys must be Strings,
        // and an odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            request.put((String) params[i], params[i + 1]);
        }
        ChatApi.getInstance().dispatch(request);
        // The callback sets reply[0] from a background thread, and polling stops once a status is
        // in.
        waitFor(() -> reply[0] != null);
        return reply;
    }

    /** Registers a new phone account (password 123456) the way RegistActivity does; returns the phone number. */
    public static String register(String sex) throws Exception {
        newDevice();
        // "13" and nine zero-padded random digits make an eleven-digit number, such as 13000012345
        // for 12345.
        String mob = String.format("13%09d", (long) (Math.random() * 1e9));
        // The code is the SendCode reply's body after its first five characters.
        String code = ((String) request("SendCode", "mob", mob, "sex", sex)[1]).substring(5);
        Object[] reply = request("regist", "mob", mob, "accpw", "123456", "code", code, "sex", sex, "age", 22);
        // Any status but 1 ends the setup, with that status in the message.
        if ((Integer) reply[0] != 1) {
            throw new AssertionError("regist answered " + reply[0]);
        }
        return mob;
    }

    /** A user who registered and accepted the terms starts the app again: the splash leads to the beach. */
    public static BeachActivity atBeach(String sex) throws Exception {
        startStandIns();
        register(sex);
        // Marks the terms as accepted, so the splash goes on to the beach.
        new Preferences(RuntimeEnvironment.getApplication()).setInt("agreeprivacy", 1);
        Activity splash = launch().get();
        // Moves the main looper's clock three seconds on, so the splash's delayed work runs and it
        // starts the beach.
        idleFor(3000);
        return follow(splash, BeachActivity.class).get();
    }

    /** The chat server's admin notice of a paid package (the only way the account becomes VIP). */
    public static void paidVip() {
        // Hands the chat listener an admin notice with pay and vip options, as if the chat server
        // had sent it; idle then runs what that posted to the main thread.
        MsApplication.getInstance().getMsService().chatListener.onMessage("{'msgtype':0,'taname':'admin','name':'系统消息',"
                + "'msg':'VIP','sendtime':'2026/12/15 20:00:00','sex':'0','options':{'pay':'2','vip':'1'}}");
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the looper's clock by the given time and runs every task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: replies come from background threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is real time, not the looper's clock: after 20 s the wait fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeping first gives background threads time to answer, and the main looper then
            // runs what they posted before the next check.
            Thread.sleep(20);
            idle();
        }
    }

    /** Writes what the activity shows, with its latest dialog on top, to a PNG file. */
    public static File screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a width and height of at least 1, so a decor not laid out yet still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Only the newest dialog is drawn, centred over the activity: an 800-pixel dialog on a
        // 1080-pixel decor is shifted 140 pixels right.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        // The path must have a parent directory part, which is created if missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** From the beach, the Me tab's 设置: returns the SettingsActivity it opens. */
    public static SettingsActivity settings(BeachActivity beach) {
        // The Me icon starts MainActivity, and idle runs its pending work before the settings
        // entry is clicked.
        beach.findViewById(com.driftbottle.app.R.id.view_icon_my).performClick();
        MainActivity main = follow(beach, MainActivity.class).get();
        idle();
        main.findViewById(com.driftbottle.app.R.id.tv_setting).performClick();
        return follow(main, SettingsActivity.class).get();
    }

    /**
     * Sets the text directly, without key events and without running the looper, unlike click,
     * which idles afterwards so its effects show at once.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Whether the whole view lies on the activity's screen, with a size. */
    public static boolean onScreen(Activity activity, int id) {
        View view = activity.findViewById(id);
        View decor = activity.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // True only when the view is shown, wider than zero, and has all four edges inside the
        // decor; a view partly off the screen fails.
        return view.isShown() && view.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= decor.getWidth() && at[1] + view.getHeight() <= decor.getHeight();
    }

    /** A finger's tap on the middle of the view, where it lies on the screen. */
    public static void tap(Activity activity, int id) {
        // Unlike performClick, the touch goes to the decor view and reaches the target only by hit
        // testing, so a view that is off the screen or covered cannot receive it. The check fails
        // early with the view's resource name.
        if (!onScreen(activity, id)) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not on the screen");
        }
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, the up 50 ms later in event time, make a click; the
        // last argument is the meta state 0.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The first view of the given type in the tree under root. */
    public static <T extends View> T find(View root, Class<T> cls) {
        // Searches depth first in child order, root first, and returns null when no view of the
        // type exists.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
