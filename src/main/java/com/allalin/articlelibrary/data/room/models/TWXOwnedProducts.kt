/*
 * Keeps the owned product ids in a private SharedPreferences file, which isOwned reads and record
 * writes.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context

/**
 * The store products this device owns. Only the purchase code (data.purchase) records them, from
 * what Play Billing reports; nothing else marks a product as owned.
 */
object TWXOwnedProducts {
    private const val PREFS = "owned_products"
    private const val KEY = "product_ids"

    /**
     * A null context or an empty productId never counts as owned.
     */
    fun isOwned(context: Context?, productId: String?): Boolean =
        context != null && !productId.isNullOrEmpty() &&
            prefs(context).getStringSet(KEY, null)?.contains(productId) == true

    /** Adds [productIds]; with [replace] they become the whole owned set (e.g. after a restore). */
    fun record(context: Context, productIds: Collection<String>, replace: Boolean) {
        // Copies the stored set into a new HashSet, since Android forbids modifying the instance
        // getStringSet returns. The !! holds because the default is emptySet.
        val ids = if (replace) HashSet() else HashSet(prefs(context).getStringSet(KEY, emptySet())!!)
        ids.addAll(productIds)
        // apply writes to disk asynchronously, but isOwned sees the new set at once.
        prefs(context).edit().putStringSet(KEY, ids).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
