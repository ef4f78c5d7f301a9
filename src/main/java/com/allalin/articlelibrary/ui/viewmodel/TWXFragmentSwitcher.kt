package com.allalin.articlelibrary.ui.viewmodel

import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXBaseFragment

/** Implemented by the activity that hosts TWXBaseFragment screens. */
interface TWXFragmentSwitcher {
    /** Replaces the shown screen with [fragment] (its arguments must already be set). */
    fun switchTo(fragment: TWXBaseFragment)
}
