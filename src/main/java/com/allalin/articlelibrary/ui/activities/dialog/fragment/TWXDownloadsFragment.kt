/*
 * Runs a database task that keeps the project's items reporting themselves as downloaded and adds
 * up the file sizes under each one's local folder. It then writes one text row per item, title
 * plus readable size, into a scrolling column. The view is returned at once and filled in when the
 * task ends.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.ui.activities.dialog.column
import com.allalin.articlelibrary.ui.activities.dialog.text
import java.io.File

/** The project's downloaded items with the disk space each one uses. */
class TWXDownloadsFragment : TWXBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().setTitle(R.string.downloads_title)
        val col = column()
        // The application context is used so the background query holds no reference to the
        // activity.
        val context = requireContext().applicationContext
        val projectId = project?.id
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<Pair<String, Long>>> {
            // The size is the sum of the lengths of the files found by walking the folder
            // recursively; directories add nothing, and a folder that does not exist contributes
            // 0.
            override fun executeQuery(database: TWXDatabase): List<Pair<String, Long>> =
                database.itemDao().getAllFromProject(projectId).filter { it.isDownloaded(context) }.map { item ->
                    item.title to File(item.localFolder(context)).walkTopDown().filter { it.isFile }.sumOf { it.length() }
                }

            override fun onResult(result: Any?) {
                // The task can end after the fragment was removed, when getString would throw, so
                // the result is dropped.
                if (!isAdded) return
                @Suppress("UNCHECKED_CAST")
                val rows = result as List<Pair<String, Long>>
                // For example, two downloaded items give two rows, and an empty list gives only
                // the downloads_empty line.
                if (rows.isEmpty()) col.text(getString(R.string.downloads_empty))
                rows.forEach { (title, size) -> col.text(title + " — " + TWXDiskUsageKit.readableFileSize(size)) }
            }
        })
        return col.parent as View
    }
}
