/*
 * Looks up a string resource in the context's current locale.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import androidx.annotation.StringRes

object TWXTranslationKit {
    fun translate(context: Context, @StringRes id: Int): String = context.getString(id)
}
