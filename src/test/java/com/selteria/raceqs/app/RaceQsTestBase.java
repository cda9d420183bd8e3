/*
 * A JUnit base class that makes each Robolectric test behave like a fresh app process. Before a
 * test, it waits for the previous executor to finish the init started when the app was created. It
 * then swaps in a Tasks executor so that pending background work can be seen. After a test, it
 * closes any Facebook session, kills all background tasks and clears static singletons. The
 * helpers drive time in two ways: idle advances the main looper's clock, while
 * letBackgroundTasksRun and waitFor poll real threads and spin the looper until a condition holds.
 * It also offers small view helpers, reflection on private static fields, and a simulated restart
 * that keeps settings and files.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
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
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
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

    /**
     * Static so that one server serves every test in the JVM. It is started on first use and never
     * stopped here.
     */
    protected static TrackerServer server;
    protected static File serverData;

    /**
     * The app's init, started in the background as the host made the app, finishes first. The host
     * ended the previous test's app with onTerminate, whose log line found that app's folders.
     */
    @Before
    public void letAppInitFinishThenForgetPreviousAppsFolders() throws Exception {
        // The field is read by reflection because it holds the executor that AndroidAnnotations
        // ran the app's init on.
        ExecutorService started = (ExecutorService) getStatic(BackgroundExecutor.class, "executor");
        started.shutdown();
        // The wait is capped at 30 s. If init runs longer, the test goes on without it.
        started.awaitTermination(30, TimeUnit.SECONDS);
        // Later background work runs on a Tasks executor. That way quiet() can tell when due work
        // has finished. The tasks field must be set before any test helper uses it.
        BackgroundExecutor.setExecutor(tasks = new Tasks());
        App.dirs = null;
        setStatic(Log.class, "writer", null);
    }

    @After
    public void endProcess() throws Exception {
        // Clears any session and its token that a test left open, so the next test starts with
        // none.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        // Background tasks of this test's app, some repeating or minutes away, end with it.
        synchronized (BackgroundExecutor.class) {
            // shutdownNow interrupts tasks that are running and drops those still waiting,
            // including repeating ones. Awaiting up to 5 s lets the interrupted ones stop.
            tasks.shutdownNow();
            tasks.awaitTermination(5, TimeUnit.SECONDS);
            ((List<?>) getStatic(BackgroundExecutor.class, "TASKS")).clear();
            // Installs a fresh executor so code that schedules work after the test, such as
            // teardown callbacks, does not hit a shut-down pool.
            BackgroundExecutor.setExecutor(new Tasks());
        }
        clearProcessState();
        // Reset here because this flag is static and would otherwise carry over to the next test.
        setStatic(UploadService.class, "pending", false);
    }

    /**
     * Drops the static singletons tied to the previous Application. Their next use then builds
     * them anew for the current one.
     */
    static void clearProcessState() throws Exception {
        App.dirs = null;
        // With mInstance null, LocalBroadcastManager.getInstance builds a new manager, so
        // receivers registered in the previous run are gone.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Log.class, "writer", null);
    }

    /** The app's process ends and starts again, its settings and files kept; its init finishes. */
    protected static void restartApp() throws Exception {
        clearProcessState();
        // onCreate runs again on the same Application object. Shared preferences and files on disk
        // survive, while the statics cleared above are rebuilt.
        App.context.onCreate();
        // Waits for the background init that onCreate starts, so the test sees its result.
        letBackgroundTasksRun();
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works only because the field is static.
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the stand-in tracker server once and points the app's URL settings at it. */
    protected static TrackerServer useServer() throws Exception {
        // The server and its temp data folder are made only on first use. Later calls reuse them
        // and only point the app at them again.
        if (server == null) {
            serverData = Files.createTempDirectory("tracker").toFile();
            server = TrackerServer.start(0, serverData);
        }
        String url = server.url();
        // All four endpoint settings point at the same server, each with its own path.
        App.state.edit()
                .CREATE_USER_URL().put(url + "/CreateUser.php")
                .CHECK_USER_URL().put(url + "/CheckUser.php")
                .TRACK_POST_URL().put(url + "/TrackFile.ashx")
                .LOG_URL().put(url + "/Log.ashx")
                .apply();
        // The REST client's root is changed separately from the stored URLs.
        App.rest.setRootUrl(url);
        return server;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Calls the view's click handler directly, skipping touch dispatch. A missing id throws
     * NullPointerException.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Each view is drawn some pixels wide, and all of it lies in the window. */
    protected static void assertDrawn(View root, int... ids) {
        // Only the vertical fit is checked. A view wider than the window, or one starting above
        // the top, would still pass.
        for (int id : ids) {
            View view = root.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String name = view.getResources().getResourceEntryName(id);
            // A width above zero shows that layout has run and the view is not collapsed.
            assertTrue(name + " is drawn", view.getWidth() > 0);
            assertTrue(name + " is on the screen", at[1] + view.getHeight() <= view.getRootView().getHeight());
        }
    }

    /** The app's background tasks, as AndroidAnnotations runs them, each kept in view until it has run. */
    static class Tasks extends ScheduledThreadPoolExecutor {
        /**
         * A concurrent set, because worker threads add to it while the test thread reads it and
         * removes finished tasks.
         */
        final Set<RunnableScheduledFuture<?>> scheduled = ConcurrentHashMap.newKeySet();

        Tasks() {
            // Four core threads, so up to four background tasks run at once.
            super(4);
        }

        /**
         * ScheduledThreadPoolExecutor calls this for every execute, submit and schedule. Recording
         * each task here lets quiet() see work queued before it starts.
         */
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
            scheduled.add(task);
            return task;
        }

        /** No task is running or due within half a second; later ones, minutes away some, may wait. */
        boolean quiet() {
            // Finished tasks are removed. A repeating task is never done until it is cancelled, so
            // it stays in the set.
            scheduled.removeIf(Future::isDone);
            // A task that is running or overdue has a delay of 0 or less, which blocks quiet. A
            // repeating task counts as quiet between runs if its next run is more than 500 ms
            // away. An empty set is quiet.
            return scheduled.stream().allMatch(task -> task.getDelay(TimeUnit.MILLISECONDS) > 500);
        }
    }

    static Tasks tasks;

    /** Lets the background tasks that are due now or soon, such as a screen's Bus bindings, run. */
    protected static void letBackgroundTasksRun() throws Exception {
        // The condition is checked at least every 20 ms and the main looper is spun between
        // checks. This lets background tasks that post to the main thread finish.
        waitFor(tasks::quiet);
    }

    /** Runs the main looper for this long, as the app's clock would. */
    protected static void idle(long millis) {
        // Runs main-looper messages due within this span and moves its clock forward by it.
        // Background threads and System.currentTimeMillis do not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background threads and the main looper run until the condition holds, 30 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // idle() runs only messages due now. It does not move the clock, so delayed
            // main-thread work still needs idle(millis).
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
