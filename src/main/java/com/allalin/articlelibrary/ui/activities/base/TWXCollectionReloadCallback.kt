/*
 * Refreshes a collection activity from the Room database, then either keeps the activity with the
 * new data or reopens the collection in another view. executeQuery re-reads the collection,
 * project, root items and style into the activity, resets offline values for the root's items and
 * pushes the project's next full reload five minutes ahead. onResult casts its result back to a
 * collection, marks the shared one-element flag array done, and runs the optional callback last.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import java.util.Date
import java.util.Locale

class TWXCollectionReloadCallback(
    private val activity: TWXBaseCollectionActivity,
    private val projectReloadDone: BooleanArray,
    private val callback: TWXCallback?
) : RoomCallback<TWXCollection> {

    override fun executeQuery(database: TWXDatabase): TWXCollection?
    {
        // The id may match nothing, giving null; the style step below then skips the lookup and
        // onResult gets null.
        val newCollection: TWXCollection? = database.collectionsDao()!!.getById(activity.collection?.id)
        activity.project = database.projectsDao()!!.getProjectById(activity.project!!.id)
        val root = database.collectionsDao()!!.getRoot(activity.project!!.id)
        // Items come from the project's root collection, not the current one, so offline values
        // are reset for the root's items.
        val items = database.itemDao()!!.getAll(activity.project!!.id, root!!.id)

        TWXDownloadManager.getJobManager(activity.context!!)!!.resetCollectionOfflineValues(
                activity.project!!,
                items!!,
                TWXResetCollectionOfflineCallback(activity)
        )

        activity.reloadContentItem(activity.contentItem)

        // save project
        activity.project?.let {
            val fiveMinutesLater = Date()
            // 5 * 60000 ms is 300000 ms, so a reload at 10:00:00 sets the next full reload to
            // 10:05:00.
            fiveMinutesLater.time = fiveMinutesLater.time + 5 * 60000
            activity.project!!.nextFullReload = fiveMinutesLater
            database.projectsDao()!!.insert(activity.project)
        }

        // reload style
        activity.project?.let { project ->
            newCollection?.let { collection ->
                activity.style = database.collectionStyleDao()!!.getFromCollectionStyleId(project.id, collection.collectionStyleId)
            }
        }
        return newCollection
    }

    override fun onResult(result: Any?) {

        val newCollection = result as TWXCollection?
        try {
            // Set before anything that can throw, so the caller's flag reads done even if the code
            // below fails.
            projectReloadDone[0] = true
            // The comparison ignores case, and two null modes count as equal; a null old mode with
            // a non-null new one counts as a change and navigates.
            if (!activity.collection?.openCollectionAs.equals(
                    newCollection?.openCollectionAs?.toLowerCase(Locale.getDefault()), true)) {
                TWXNavigator.navigateToViewControllerForCollection(
                    newCollection,
                    null,
                    activity.project!!,
                    activity,
                    true,
                    0,
                    activity.launcher
                )
                // The new screen replaces this activity, which is why it is closed rather than
                // reloaded.
                activity.finish()
            } else {
                activity.collection = newCollection
                activity.reloadData(activity.launcher)
            }

            // Skipped when a NullPointerException is caught, so a full reload is still flagged as
            // needed.
            activity.isFullReloadNeeded = false
        } catch (e: NullPointerException) {
            TWXLogger.error(e)
        }

        // Runs whether or not the try block threw.
        callback?.callback()
    }
}
