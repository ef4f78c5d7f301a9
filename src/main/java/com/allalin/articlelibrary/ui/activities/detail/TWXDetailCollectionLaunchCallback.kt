/*
 * Refreshes a detail collection activity's project, collection and optional content item from the
 * database, then acts on a message code sent back with an activity result. executeQuery writes
 * straight into the activity and returns null, so onResult reads the activity's fields instead of
 * its argument. A missing collection finishes the activity with message 2. An "error" extra ends
 * handling. Otherwise the message and request code choose between a full reload, finishing,
 * navigating up several levels, or a plain reload.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.content.Intent
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.kits.TWXActivityKit

class TWXDetailCollectionLaunchCallback(
    private val activity: TWXDetailCollectionActivity,
    private val data: Intent?,
    private val message: Int,
    private val requestCode: Int?
) : RoomCallback<Any?> {

    override fun executeQuery(database: TWXDatabase): Any? {
        activity.project = database.projectsDao()!!.getProjectById(activity.project?.id)
        activity.collection = database.collectionsDao()!!.getById(activity.collection?.id)
        // Only a content item that is already set is re-read, and the lookup can turn it into
        // null.
        if (activity.contentItem != null) {
            activity.contentItem = database.itemDao()!!.getById(activity.contentItem?.id)
        }
        return null
    }

    override fun onResult(result: Any?) {

        // The row may have been removed, so the collection is null here.
        if (activity.collection == null) {
            TWXActivityKit.finishWithMessage(2, activity.context!!)
            return
        }

        activity.setOptionActionBar(
            activity.showBackButton,
            activity.contentItem?.title
        )

        data?.let {

            val errorMessage = data.getStringExtra("error")

            errorMessage?.let {
                if (!activity.isInvalidAppKeyException(errorMessage)) {
                    activity.displayError(it)
                }
                // Returns whenever an error string exists, even when isInvalidAppKeyException
                // suppresses the display, so no message code is handled.
                return
            }
        }


        if (message == 1) {
            activity.forceFullReloadWithHUD()
        } else if (message == 3 &&
            (requestCode == 8 || requestCode == 7)) {

            // Stays open only when all three hold: an entitlement token, a non-free collection,
            // and a purchase; any one failing finishes.
            if (activity.project!!.hasEntitlementToken() && !activity.collection!!.isFree!! && activity.collection!!.isPurchased(activity.context)) {
                // stay in app
            } else {
                activity.finish()
            }
        } else if (message == 3) {
            activity.finish()
        } else if (message == 5 && !activity.collection!!.isRoot) {
            TWXActivityKit.finishWithMessage(5, activity.context!!)
        } else if (message == 5) {
            activity.forceFullReloadWithHUD()
        } else if (message == 9) {
            activity.reloadData()
        } else if (message == 8) {
            data?.let {
                val popHistoryNumber = data.getIntExtra(TWXActivityKit.EXTRA_NUMBERS_OF_BACK, -1)
                // With 3 levels it navigates up 2 more; the -1 default, 0, 1 or a root collection
                // leave the screen unchanged.
                if (popHistoryNumber > 1 && !activity.collection!!.isRoot) {
                    TWXActivityKit.finishWithNavigateUp(
                        activity,
                        popHistoryNumber - 1
                    )
                }
            } ?: run {
                // Without result data, message 8 just reloads.
                activity.reloadData()
            }
        } else {
            // Any other message code, including unlisted ones, only reloads.
            activity.reloadData()
        }
    }
}
