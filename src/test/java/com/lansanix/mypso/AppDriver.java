package com.lansanix.mypso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lansanix.mypso.accesslayer.DbRemindersDataUtils;
import com.lansanix.mypso.preferences.UserPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric as Android would: the launcher activity from the manifest, the
 * main looper task by task while background threads (loopj, AsyncTask, the services' threads)
 * work for real, bound services bound for real, started services created and started, the
 * activities the app starts opened in turn, and, when one finishes, the one below it resumed with
 * its result. Shared by the tests and the start runner.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** The activities open, the one on screen first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int boundConnections;
    private int startId;

    public AppDriver() {
        // Robolectric then creates each bound service and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        // as on a phone, external storage (where the camera writes) is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a static outlives a test in this JVM: the reminders' singleton holds the first test's Context
        ReflectionHelpers.setStaticField(DbRemindersDataUtils.class, "instance", null);
    }

    /** The stand-in server on its port, started; stop() it after the test. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer();
        server.start();
        return server;
    }

    /**
     * The app's first start (a new user on the server, the catalog synced), then the terms
     * accepted as the welcome screen stores them; returns the intent of the screen it opened.
     */
    public Intent firstStartTermsAccepted() {
        launch();
        Intent next = runUntilActivityStarts(30000);
        UserPreferences.getInstance().termsOfUseDone(app);
        return next;
    }

    /** Opens the manifest's launcher activity, as tapping the app's icon does. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity the intent names: created, started, resumed and laid out. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (current() != null && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
            } else if (current() != null) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
            return current();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * As Android does when the activity on screen has finished and started none: the previous one
     * restarts, gets the result if it asked for one, and resumes; the finished one is destroyed.
     */
    private void resumePrevious() {
        ActivityController<? extends Activity> finished = stack.pop().pause();
        ActivityController<? extends Activity> previous = stack.peek().restart();
        Intent intent = finished.get().getIntent();
        Object request = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        if (ReflectionHelpers.<Integer>getField(request, "requestCode") >= 0) {
            ShadowActivity result = shadowOf(finished.get());
            shadowOf(previous.get()).receiveResult(intent, result.getResultCode(), result.getResultIntent());
        }
        previous.resume().visible();
        finished.stop().destroy();
    }

    /**
     * Answers a camera intent (ACTION_IMAGE_CAPTURE) as the camera app does: writes a picture of
     * the given size to the intent's EXTRA_OUTPUT file and returns RESULT_OK to the activity.
     */
    public void answerCamera(Intent camera, int width, int height) throws IOException {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()), width, height);
        shadowOf(current()).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Writes a JPEG picture of that size to the file, as a camera does; returns the file. */
    public static File writePicture(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The views of that type in the tree under root, root first. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Runs the app until it starts an activity, and returns that activity's intent without
     * opening it; null when none started within timeoutMs of real time.
     */
    public Intent runUntilActivityStarts(long timeoutMs) {
        return runUntil(() -> shadowApp.peekNextStartedActivity() != null, timeoutMs)
                ? shadowApp.getNextStartedActivity() : null;
    }

    /**
     * Runs the app, opening each of its activities that it starts, until for quietMs of real time
     * it has started none and shows no wait dialog, and then until no task is due; returns the
     * intents of the activities started, in order. An intent for another app (a browser, the store)
     * is returned, not opened.
     */
    public List<Intent> settle(long quietMs) {
        List<Intent> started = new ArrayList<>();
        while (true) {
            long[] quietSince = {System.currentTimeMillis()};
            runUntil(() -> {
                if (current() instanceof FragmentActivity && ((FragmentActivity) current())
                        .getSupportFragmentManager().findFragmentByTag(AbstractActivity.WAIT) != null) {
                    quietSince[0] = System.currentTimeMillis();
                }
                return shadowApp.peekNextStartedActivity() != null
                        || mainLooper.isIdle() && System.currentTimeMillis() - quietSince[0] > quietMs;
            }, 10 * 60 * 1000L);
            Intent next = shadowApp.getNextStartedActivity();
            if (next == null) {
                return started;
            }
            started.add(next);
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                return started;
            }
            open(next);
        }
    }

    /**
     * Runs main looper tasks one at a time until done holds; between tasks it hands started
     * services their start, and when nothing is due it lets background threads work, then moves
     * the clock on to the next delayed task. False when timeoutMs of real time passed first.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            startServices();
            if (stack.size() > 1 && current().isFinishing() && shadowApp.peekNextStartedActivity() == null) {
                resumePrevious();
                continue;
            }
            if (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (mainLooper.isIdle() && !mainLooper.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                mainLooper.runToNextTask();
            } else if (mainLooper.isIdle()) {
                // nothing due here: the clock goes on as on a device, for background loopers' delayed work
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            }
        }
        return true;
    }

    /**
     * A bind is recorded as a started service too; a task that binds is taken to start nothing,
     * since the real binding already created that service. Binds are counted as the connections
     * bound plus those unbound since, so an unbind in the same task does not hide a bind.
     */
    private void startServices() {
        int bound = shadowApp.getBoundServiceConnections().size() + shadowApp.getUnboundServiceConnections().size();
        int binds = bound - boundConnections;
        boundConnections = bound;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (binds-- > 0) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
