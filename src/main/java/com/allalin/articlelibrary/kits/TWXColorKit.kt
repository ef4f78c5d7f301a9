/*
 * Colour helpers: parsing hex strings with a black fallback, replacing alpha, judging brightness
 * and building a pressed, disabled and normal tint list.
 */
package com.allalin.articlelibrary.kits

import android.content.res.ColorStateList
import android.graphics.Color

object TWXColorKit {

    /** Parses "#RGB", "#RRGGBB" or "#AARRGGBB"; black when null or invalid. */
    fun parseColor(color: String?): Int {
        var c = color?.trim() ?: return Color.BLACK
        if (!c.startsWith("#")) c = "#$c"
        // The short form is expanded by doubling each digit, so "#f0a" becomes "#ff00aa" before
        // parsing.
        if (c.length == 4) c = "#" + c.substring(1).map { "$it$it" }.joinToString("")
        return try {
            Color.parseColor(c)
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
    }

    /** The colour with its alpha replaced by [alpha] (0..1). */
    fun parseColor(color: Int, alpha: Double): Int =
        Color.argb((alpha.coerceIn(0.0, 1.0) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * Weighted luma 0.299R + 0.587G + 0.114B, scaled to 0..1. Pure red gives 76.2/255 ≈ 0.30, so
     * it counts as dark.
     */
    fun colorIsLight(color: Int): Boolean =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5

    /**
     * ColorStateList takes the first matching state set, so pressed beats disabled and the empty
     * set is the fallback.
     */
    fun setButtonColorTint(pressed: Int, disabled: Int, normal: Int): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(pressed, disabled, normal)
    )
}
