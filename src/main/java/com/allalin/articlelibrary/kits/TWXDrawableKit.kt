/*
 * Two ways to recolour a drawable: a DrawableCompat tint that skips null, and a SRC_IN colour
 * filter.
 */
package com.allalin.articlelibrary.kits

import android.graphics.drawable.Drawable
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

object TWXDrawableKit {

    fun setTintColor(drawable: Drawable?, color: Int) {
        if (drawable != null) DrawableCompat.setTint(drawable, color)
    }

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces all of its colour with color.
     */
    fun setTintColorSrcIn(drawable: Drawable, color: Int) {
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)
    }
}
