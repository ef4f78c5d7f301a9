/*
 * Loads the project's root collection in executeQuery and, in onResult, opens its collection
 * screen at page 0 when an activity is available. TWXUrlNavigator.finish is called in every case,
 * including when no root exists.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * tp-collection://root from a screen without a collection: opens the root collection.
 */
open class TpCollectionRootRoomCallback(private val project: TWXProject,
                                        private val activity: Activity?,
                                        private val launcher: ActivityResultLauncher<Intent>,
                                        private val urlCallback: TWXUrlNavigator.UrlCallback?) : RoomCallback<TWXCollection?> {

    /**
     * The root is looked up by project id alone.
     */
    override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao()!!.getRoot(project.id)

    override fun onResult(result: Any?) {
        // The type check also rejects a null result, so a project without a root opens nothing.
        if (activity != null && result is TWXCollection) {
            TWXNavigator.navigateToViewControllerForCollection(result, null, project, activity, true, 0, launcher)
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}
