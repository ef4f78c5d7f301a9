/*
 * Funnels database work onto one named background thread and delivers results or errors on the
 * main thread. executeTask queues a RoomCallback, canSearch blocks for a count and closeDatabase
 * queues the close. All three share the same single-thread executor, so they run in submission
 * order.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs database work on one background thread and hands the results to the main thread. */
object TWXDatabaseHelper {
    /**
     * The thread name doubles as the marker canSearch uses to tell whether it is already on the
     * database thread.
     */
    private const val THREAD_NAME = "twx-database"

    /**
     * With a single thread, tasks never overlap and each sees the writes of earlier ones.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, THREAD_NAME) }
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The database; [context] may be null once it is open. */
    fun database(context: Context?): TWXDatabase =
        if (context != null) TWXDatabase.getInstance(context)
        else TWXDatabase.peek() ?: throw IllegalStateException("The database is not open")

    /**
     * Runs [RoomCallback.executeQuery] on the database thread and [RoomCallback.onResult] on the main
     * thread. A failure goes to the context's [RoomExceptionListener.onDatabaseError] on the main thread.
     */
    fun <T> executeTask(context: Context?, callback: RoomCallback<T>) {
        // Returns immediately; nothing runs on the caller's thread.
        executor.execute {
            try {
                val result = callback.executeQuery(database(context))
                mainHandler.post { callback.onResult(result) }
            } catch (e: Exception) {
                TWXLogger.error(e)
                // On failure onResult is not called; only a context implementing
                // RoomExceptionListener hears of it, otherwise the error is only logged.
                mainHandler.post { (context as? RoomExceptionListener)?.onDatabaseError(e) }
            }
        }
    }

    /** The local database holds browsable items of the project, so a search can run offline. Blocking. */
    fun canSearch(context: Context, project: TWXProject): Boolean {
        val query = Callable { database(context).itemDao().countBrowsable(project.id) > 0 }
        return try {
            // On the database thread the query runs inline, since submit().get() from there would
            // wait forever for a task queued behind itself.
            if (Thread.currentThread().name == THREAD_NAME) query.call() else executor.submit(query).get()
        } catch (e: Exception) {
            TWXLogger.error(e)
            // Any error, including an interrupted wait, reads as not searchable.
            false
        }
    }

    fun closeDatabase() {
        // Queued like any task, so work submitted earlier still finishes on the open database.
        executor.execute { TWXDatabase.closeInstance() }
    }
}
