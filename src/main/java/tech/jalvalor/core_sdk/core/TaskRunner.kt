package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs the adapters' work off or on the main thread. Background tasks run one after another on
 * one worker thread.
 */
object TaskRunner {

    private val background = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "crackle-task").apply { isDaemon = true }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun runBackgroundTask(task: () -> Unit) {
        background.execute(task)
    }

    /** Runs at once when called on the main thread, else posts to it. */
    fun runOnMainThread(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post(task)
        }
    }

    /** Posts to the main thread, to run after delayMs. */
    fun runOnMainThreadWithDelayed(task: () -> Unit, delayMs: Long) {
        mainHandler.postDelayed(task, delayMs)
    }
}
