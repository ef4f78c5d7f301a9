/*
 * Horizontal ProgressBar whose one colour becomes a single-state ColorStateList, applied as both
 * the progress tint and the indeterminate tint, so the bar looks the same in either mode.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Horizontal progress bar whose bar colour can be set in one call.
 */
class TWXProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    /** Tints the progress and the indeterminate drawables. */
    fun setBarTintColor(color: Int) {
        val tint = ColorStateList.valueOf(color)
        progressTintList = tint
        indeterminateTintList = tint
    }
}
