/*
 * Counts the collection's items flagged showInToc off the UI thread, stores the count in the
 * activity and adds the TOC button to the menu only when the count exceeds one.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.view.Menu
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit

/**
 * Counts the collection's table-of-contents items; with more than one the TOC button is installed.
 */
class InstallTocButtonCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseActivity,
    private val menu: Menu?
) : RoomCallback<Int> {

    /**
     * Null items and items whose showInToc is null or false are not counted.
     */
    override fun executeQuery(database: TWXDatabase): Int =
        database.itemDao()!!.getAllFromCollectionId(project.id, collection.id).count { it?.showInToc == true }

    override fun onResult(result: Any?) {
        // A result that is not an Int is treated as 0.
        val count = result as? Int ?: 0
        activity.tocCount = count
        // With exactly one TOC item no button is added. The findItem check keeps a repeated run
        // from adding a second button.
        if (count > 1 && menu != null && menu.findItem(TWXActivityKit.ID_TOC) == null) {
            TWXActivityKit.installTocButton(menu, project)
        }
    }
}
