/*
 * A RoomCallback in two steps. executeQuery writes the project without its entitlement token.
 * onResult then finishes the URL handling and tells the collection screen that started the logout
 * that it is done.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity

/**
 * tp-entitlements-clear-token: forgets the entitlement token of the project, then lets the
 * collection screen reload.
 */
class LogoutRoomCallback(private val project: TWXProject,
                         collection: TWXCollection?,
                         private val context: Activity,
                         private val urlCallback: TWXUrlNavigator.UrlCallback?) : RoomCallback<Any?> {

    override fun executeQuery(database: TWXDatabase): Any? {
        // The in-memory project is cleared as well, so the caller's object matches the stored row.
        project.entitlementToken = null
        clearToken(database, project)
        return null
    }

    override fun onResult(result: Any?) {
        TWXUrlNavigator.finish(urlCallback)
        // Any other Activity type only has its URL callback finished.
        when (context) {
            is TWXBrowseCollectionActivity -> context.logoutDone()
            is TWXDetailCollectionActivity -> context.logoutDone()
        }
    }

    companion object {
        /** Stores [project] (its stored row when there is one) without entitlement token. */
        fun clearToken(database: TWXDatabase, project: TWXProject) {
            // Starting from the stored row keeps its other stored fields; when there is no stored
            // row, the given project is written instead.
            val stored = database.projectsDao().getProjectById(project.id) ?: project
            stored.entitlementToken = null
            database.projectsDao().insert(stored)
        }
    }
}
