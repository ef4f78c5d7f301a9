/*
 * Clears cached web data and a project's files. clearWebCache runs synchronously and logs any
 * failure. cleanupProjectDirectory deletes on a new thread and always reports back on the main
 * looper, even after an error.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.File

object TWXCacheKit {

    /** Drops web storage and all cookies of the app's web views. */
    fun clearWebCache() {
        try {
            WebStorage.getInstance().deleteAllData()
            CookieManager.getInstance().removeAllCookies(null)
            // flush writes the cookie removal to persistent storage now instead of later.
            CookieManager.getInstance().flush()
        } catch (e: Throwable) {
            TWXLogger.error(e)
        }
    }

    /** Deletes `<files>/<projectId>` off the main thread, then runs the callback on the main thread. */
    fun cleanupProjectDirectory(context: Context?, project: TWXProject, callback: TWXCallback) {
        // The path is resolved before the thread starts. A null context leaves dir null, so
        // nothing is deleted, but the callback still runs.
        val dir = context?.let { File(it.filesDir, project.id) }
        Thread {
            try {
                dir?.deleteRecursively()
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
            Handler(Looper.getMainLooper()).post { callback.callback() }
        }.start()
    }
}
