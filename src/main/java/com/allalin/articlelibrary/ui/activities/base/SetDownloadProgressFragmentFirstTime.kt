/*
 * Looks up the collection's item with the lowest sortOrder and, on the UI side, adds a
 * TWXDownloadProgressFragment built from that item and the collection to content_frame, tagged
 * with downloadId. Nothing is added while the activity is finishing or while a fragment with that
 * tag already exists, so repeated calls do not stack panels.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment

/**
 * Adds the progress panel (tag [downloadId]) over the list, with the cover of the collection's
 * first item. An existing panel is kept.
 */
class SetDownloadProgressFragmentFirstTime(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val downloadId: String?
) : RoomCallback<TWXContentItem> {

    /**
     * Null items are dropped, and ties keep the first item in list order; a missing DAO or empty
     * list gives null.
     */
    override fun executeQuery(database: TWXDatabase): TWXContentItem? =
        database.itemDao()?.getAllFromCollectionId(project.id, collection.id)
            ?.filterNotNull()?.minByOrNull { it.sortOrder }

    override fun onResult(result: Any?) {
        // The tag lookup is what keeps an existing panel.
        if (activity.isFinishing || activity.supportFragmentManager.findFragmentByTag(downloadId) != null) return
        // The cover item may be null when the collection has no items.
        val bundle = activity.firstBundleProgressFragment(collection, result as? TWXContentItem)
        val fragment = TWXDownloadProgressFragment().apply { arguments = bundle }
        // The tag set here is what the check above finds on a later call.
        activity.addLoadingFragment(R.id.content_frame, fragment, downloadId)
    }
}
