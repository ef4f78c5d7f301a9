package com.allalin.articlelibrary.data.room.dao.items

import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation

/**
 * The collection lists with their styles. Implemented by the kept Room output TWXBrowseDao_Impl
 * (no `@Dao` here, so Room does not generate a second one).
 */
interface TWXBrowseDao {
    /** Number of browsable items of the collection (the size of [getItems]). */
    fun getCount(collectionId: String?): Int

    /** Browsable items that open the collection (their target_collection_id). */
    fun getContentItemWithRelation(collectionId: String?): List<TWXContentItemWithRelation>

    /** Browsable items of the collection, by sort_order. */
    fun getItems(collectionId: String?): List<TWXContentItemWithRelation>
}
