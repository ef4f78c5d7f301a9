/*
 * Runs on every global layout. It searches the decor view for a view whose content description is
 * overflowDescription and, if that view is an ImageView, tints it with the project's
 * navBarTintColor or the reader setting. The listener unregisters itself after tinting, or after
 * MAX_ATTEMPTS layouts in which no button turned up.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit

/**
 * Tints the action bar's overflow button with the navigation bar tint once it has been laid out,
 * then removes itself (also after a few layouts without an overflow button).
 */
class OverflowButtonColorListener(
    private val decorView: ViewGroup,
    private val overflowDescription: String,
    private val activity: TWXBaseActivity,
    private val viewTreeObserver: ViewTreeObserver
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Counts only the layouts in which no button was found.
     */
    private var attempts = 0

    override fun onGlobalLayout() {
        val views = ArrayList<View>()
        decorView.findViewsWithText(views, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // A match that is not an ImageView counts as not found.
        val button = views.firstOrNull() as? ImageView
        if (button != null) {
            val tint = activity.project?.navBarTintColor
            button.setColorFilter(if (tint != null) TWXColorKit.parseColor(tint) else TWXReaderSettings.navBarTintColor())
        }
        // Short-circuiting means attempts grows only when the button is missing, so the tenth miss
        // removes the listener.
        if (button != null || ++attempts >= MAX_ATTEMPTS) {
            // A ViewTreeObserver that is no longer alive throws when listeners are removed from
            // it, so the decor view's current observer is used instead.
            val observer = if (viewTreeObserver.isAlive) viewTreeObserver else decorView.viewTreeObserver
            observer.removeOnGlobalLayoutListener(this)
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 10
    }
}
