/*
 * Forces its RelativeLayout to full width, zero height and zero minimum height at construction, so
 * an undrawable row occupies no space in the list.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders

import android.content.Context
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

/**
 * Cell for a row that cannot be drawn (no item or no style): collapsed to zero height so the
 * list shows no gap.
 */
class TWXErrorViewHolder(view: RelativeLayout, context: Context) : TWXBaseViewHolder<Any>(view) {
    init {
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
        view.minimumHeight = 0
    }
}
