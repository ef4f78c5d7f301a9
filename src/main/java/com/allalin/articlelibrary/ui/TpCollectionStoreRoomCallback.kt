package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * tp-store://show from a screen without a collection: the store is the root collection.
 */
class TpCollectionStoreRoomCallback(project: TWXProject,
                                    activity: Activity?,
                                    launcher: ActivityResultLauncher<Intent>,
                                    urlCallback: TWXUrlNavigator.UrlCallback?) :
    TpCollectionRootRoomCallback(project, activity, launcher, urlCallback)
