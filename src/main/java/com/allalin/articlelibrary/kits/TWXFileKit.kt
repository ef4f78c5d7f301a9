/*
 * Returns the app cache directory path and creates directories, including any missing parents.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import java.io.File

object TWXFileKit {
    fun cachePath(context: Context): String = context.cacheDir.absolutePath

    fun createDirectory(path: String) {
        File(path).mkdirs()
    }
}
