/*
 * Converts between device pixels and scaled pixels from the display metrics. Results are truncated
 * to Int, not rounded.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup

object TWXPixelKit {

    fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    /** Device pixels → scaled pixels (sp). */
    fun deviceToScaledPixel(px: Int, context: Context): Int =
        (px / context.resources.displayMetrics.scaledDensity).toInt()

    /** Scaled pixels (sp) → device pixels. */
    fun scaledPixel(value: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.resources.displayMetrics).toInt()

    /**
     * Every margin goes through scaledPixel, so the values are taken as sp; at a scale of 2.0, 8
     * becomes 16 px.
     */
    fun setScaledMargins(params: ViewGroup.MarginLayoutParams, left: Number, top: Number, right: Number, bottom: Number, context: Context) {
        params.setMargins(
            scaledPixel(left.toFloat(), context), scaledPixel(top.toFloat(), context),
            scaledPixel(right.toFloat(), context), scaledPixel(bottom.toFloat(), context)
        )
    }
}
