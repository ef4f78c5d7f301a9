/*
 * Receives the reload and detail-page TOC actions that the menu handling delegates to the screen.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Receives the menu actions that TWXActivityKit.onOptionsItemSelected does not handle itself.
 */
interface TWXMenuItemsClickListener {
    fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>)
    fun onDetailPageToggleTOC()
    fun onDetailPageHideTOC()
}
