package com.selteria.raceqs.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.facebook.Session;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.services.UploadService;
import com.selteria.raceqs.stubs.TrackerServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in the app as Robolectric hosts it (App_ from the manifest). Static state the app
 * keeps for its process is cleared after each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RaceQsTestBase {

    protected static TrackerServer server;
    protected static File serverData;

    /** The host ends the previous test's app with onTerminate, whose log line finds that app's folders. */
    @Before
    public void forgetPreviousAppsFolders() throws Exception {
        App.dirs = null;
        setStatic(Log.class, "writer", null);
    }

    @After
    public void endProcess() throws Exception {
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        // Background tasks of this test's app, some repeating or minutes away, end with it.
        synchronized (BackgroundExecutor.class) {
            Field executor = BackgroundExecutor.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ExecutorService tasks = (ExecutorService) executor.get(null);
            tasks.shutdownNow();
            tasks.awaitTermination(5, TimeUnit.SECONDS);
            Field queued = BackgroundExecutor.class.getDeclaredField("TASKS");
            queued.setAccessible(true);
            ((List<?>) queued.get(null)).clear();
            BackgroundExecutor.setExecutor(Executors.newScheduledThreadPool(4));
        }
        clearProcessState();
        setStatic(UploadService.class, "pending", false);
    }

    static void clearProcessState() throws Exception {
        App.dirs = null;
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Log.class, "writer", null);
    }

    /** The app's process ends and starts again, its settings and files kept. */
    protected static void restartApp() throws Exception {
        clearProcessState();
        App.context.onCreate();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the stand-in tracker server once and points the app's URL settings at it. */
    protected static TrackerServer useServer() throws Exception {
        if (server == null) {
            serverData = Files.createTempDirectory("tracker").toFile();
            server = TrackerServer.start(0, serverData);
        }
        String url = server.url();
        App.state.edit()
                .CREATE_USER_URL().put(url + "/CreateUser.php")
                .CHECK_USER_URL().put(url + "/CheckUser.php")
                .TRACK_POST_URL().put(url + "/TrackFile.ashx")
                .LOG_URL().put(url + "/Log.ashx")
                .apply();
        App.rest.setRootUrl(url);
        return server;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** App.init runs in the background as the app starts; this lets it finish. */
    protected static void letAppInitFinish() throws InterruptedException {
        Thread.sleep(800);
    }

    /** Runs the main looper for this long, as the app's clock would. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background threads and the main looper run until the condition holds, 30 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
