/*
 * Keeps the developer-mode flag in memory, read from the default shared preferences by init. Until
 * init has run, both queries return false.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Debug flags kept in memory. Developer mode is loaded from the default preferences
 * ("twx_developer_mode") by [init].
 */
object TWXDebugKit {
    const val PREF_DEVELOPER_MODE = "twx_developer_mode"

    private var developerMode = false

    /**
     * Later changes to the preference are not seen until init is called again.
     */
    fun init(context: Context) {
        developerMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DEVELOPER_MODE, false)
    }

    fun isDeveloperMode(): Boolean = developerMode

    /** Debug info (menu button 4, cell overlays) is offered in developer mode. */
    fun isDebugMode(): Boolean = developerMode
}
