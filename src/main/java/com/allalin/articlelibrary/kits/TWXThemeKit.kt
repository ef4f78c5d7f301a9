/*
 * Returns the style resource used for the app's alert dialogs.
 */
package com.allalin.articlelibrary.kits

import com.allalin.articlelibrary.R

object TWXThemeKit {
    fun dialogTheme(): Int = R.style.TWXAlertDialogTheme
}
