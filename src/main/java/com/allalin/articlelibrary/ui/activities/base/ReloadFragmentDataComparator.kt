/*
 * Sorts by ascending sortOrder, and null items always sort after real ones; two nulls compare as
 * equal.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * Orders content items by sortOrder; null items go last.
 */
class ReloadFragmentDataComparator : Comparator<TWXContentItem?> {
    override fun compare(a: TWXContentItem?, b: TWXContentItem?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> a.sortOrder.compareTo(b.sortOrder)
    }
}
