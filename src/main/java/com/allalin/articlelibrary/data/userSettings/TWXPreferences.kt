/*
 * Reads the preview-publication flag from the app's default SharedPreferences; it stays false
 * until something stores true under PREF_PREVIEW_PUBLICATION.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import androidx.preference.PreferenceManager

object TWXPreferences {
    const val PREF_PREVIEW_PUBLICATION = "twx_preview_publication"

    /** True only when this install runs a preview of the publication (default preference flag). */
    fun isTwixlPreviewPublication(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PREVIEW_PUBLICATION, false)
}
