package app.talravik.mcqs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared single worker thread for background work, plus a main-thread poster. */
public final class Bg {
    /**
     * One thread means tasks run one at a time in the order they are queued, so a slow request
     * delays every later one.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Bg() {}

    public static void io(Runnable task) { IO.execute(task); }

    /**
     * The task is posted, not run directly, so it runs later even when called from the main
     * thread.
     */
    public static void ui(Runnable task) { MAIN.post(task); }
}
