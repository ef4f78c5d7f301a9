/*
 * TimerTask.run executes on the timer's thread, so the banner is hidden through runOnUiThread,
 * because views may only be changed on the UI thread.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import java.util.TimerTask

/**
 * Hides the error banner of displayError on the UI thread.
 */
class DisplayErrorTimerTask(private val activity: Activity, private val infoContainer: LinearLayout) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { infoContainer.visibility = View.GONE }
    }
}
