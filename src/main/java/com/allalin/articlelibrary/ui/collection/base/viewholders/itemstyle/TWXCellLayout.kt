/*
 * A ViewGroup that measures itself and places every child from the same frame() calculation, so
 * measure and layout always agree. Layers from addLayer carry fractional Params; addCornerIcon
 * uses a fixed pixel size instead. The holder sets cellHeight and rowSpan and the adapter sets
 * columnWidth and spanColumns before the cell is measured.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * The layer container of a style cell. Width: the parent's, or [spanColumns] × [columnWidth] when
 * the parent leaves it open (horizontal lists). Height: [cellHeight] px, or when 0 [rowSpan] ×
 * the column width (square rows). Each child is placed by fractions (x, y, width, height) of the
 * cell, or as a fixed-size square in the top-right corner.
 */
class TWXCellLayout(context: Context) : ViewGroup(context) {

    var cellHeight = 0
    var rowSpan = 1.0
    var columnWidth = 0
    var spanColumns = 1

    class Params(val x: Double, val y: Double, val w: Double, val h: Double, val fixedSize: Int = 0) :
        ViewGroup.LayoutParams(0, 0)

    fun addLayer(view: View, x: Double, y: Double, w: Double, h: Double) = addView(view, Params(x, y, w, h))

    fun addCornerIcon(view: View, size: Int) = addView(view, Params(0.0, 0.0, 0.0, 0.0, size))

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        /**
         * Example: in a horizontal list with columnWidth 360 and spanColumns 2, the cell is 720 px
         * wide.
         */
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) columnWidth * spanColumns
        else MeasureSpec.getSize(widthMeasureSpec)
        /**
         * Square rows use the column width, not the cell width. A cell two columns wide with
         * rowSpan 1 and columnWidth 360 is therefore 360 px high, not 720.
         */
        val h = if (cellHeight > 0) cellHeight else ((if (columnWidth > 0) columnWidth else w) * rowSpan).toInt()
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val r = frame(c, w, h)
            // Children are measured EXACTLY to their frame, whatever size they would ask for.
            c.measure(MeasureSpec.makeMeasureSpec(r[2] - r[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(r[3] - r[1], MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val f = frame(c, r - l, b - t)
            c.layout(f[0], f[1], f[2], f[3])
        }
    }

    /** left, top, right, bottom of a child in a w×h cell; at least 1 px wide and high. */
    private fun frame(c: View, w: Int, h: Int): IntArray {
        val p = c.layoutParams as? Params ?: return intArrayOf(0, 0, w, h)
        if (p.fixedSize > 0) {
            val m = p.fixedSize / 4
            // The margin is a quarter of the size, so an 84 px icon sits 21 px from the top and
            // right edges.
            return intArrayOf(w - m - p.fixedSize, m, w - m, m + p.fixedSize)
        }
        val left = (p.x * w).toInt()
        val top = (p.y * h).toInt()
        // Fractions are truncated: x 0.25 and w 0.5 in a 360 px cell give left 90 and right 270. A
        // width fraction of 0 still yields 1 px.
        return intArrayOf(left, top, left + max(1, (p.w * w).toInt()), top + max(1, (p.h * h).toInt()))
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is Params

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = Params(0.0, 0.0, 1.0, 1.0)

    /**
     * Any other LayoutParams become a full-cell Params, ignoring what they held.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = Params(0.0, 0.0, 1.0, 1.0)

    override fun shouldDelayChildPressedState() = false
}
