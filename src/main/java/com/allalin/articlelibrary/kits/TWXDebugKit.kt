package com.allalin.articlelibrary.kits

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Debug flags kept in memory. Developer mode is loaded from the default preferences
 * ("twx_developer_mode") by [init]; debug mode can be switched on at run time.
 */
object TWXDebugKit {
    const val PREF_DEVELOPER_MODE = "twx_developer_mode"

    var debugEnabled = false
    private var developerMode = false

    fun init(context: Context) {
        developerMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DEVELOPER_MODE, false)
    }

    fun setDeveloperMode(context: Context, enabled: Boolean) {
        developerMode = enabled
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_DEVELOPER_MODE, enabled).apply()
    }

    fun isDeveloperMode(): Boolean = developerMode

    /** Debug info (menu button 4, cell overlays) is offered in debug or developer mode. */
    fun isDebugMode(): Boolean = debugEnabled || developerMode
}
