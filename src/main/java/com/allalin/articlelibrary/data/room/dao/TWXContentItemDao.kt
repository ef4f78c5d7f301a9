/*
 * Room access to content items: single lookups, per-collection and per-project lists,
 * table-of-contents and browse queries, an in-memory text search, and the bulk writes used when a
 * project is replaced.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation

/**
 * getById and findByName are not limited to a project, and findByName's LIMIT 1 picks one row when
 * names repeat.
 */
@Dao
abstract class TWXContentItemDao {
    @Query("SELECT * FROM content_items WHERE id = :id")
    abstract fun getById(id: String?): TWXContentItem?

    /** By name, ignoring case. */
    @Query("SELECT * FROM content_items WHERE lower(name) = lower(:name) LIMIT 1")
    abstract fun findByName(name: String?): TWXContentItem?

    /** Items of the collection. */
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId")
    abstract fun getAll(projectId: String?, collectionId: String?): List<TWXContentItem>?

    /** Items of the collection by sort_order. */
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId ORDER BY sort_order")
    abstract fun getAllFromCollectionId(projectId: String?, collectionId: String?): List<TWXContentItem?>

    /** Items that open the collection. */
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND target_collection_id = :collectionId")
    abstract fun getByTargetCollectionId(projectId: String?, collectionId: String?): List<TWXContentItem?>?

    @Query("SELECT * FROM content_items WHERE project_id = :projectId ORDER BY collection_id, sort_order")
    abstract fun getAllFromProject(projectId: String?): List<TWXContentItem>

    /** The table of contents of a collection. */
    @Query("SELECT * FROM content_items WHERE collection_id = :collectionId AND show_in_toc = 1 ORDER BY sort_order")
    abstract fun getTocItems(collectionId: String?): List<TWXContentItem>

    /** Browsable items of the project whose title, name or one of its text values contain [query] (case-insensitive). */
    fun searchItems(projectId: String?, query: String?): List<TWXContentItemWithRelation> = getBrowsable(projectId).filter { row ->
        val item = row.item ?: return@filter false
        (listOf(item.title, item.name) + item.textLibrary.orEmpty().values).any { it?.contains(query.orEmpty(), ignoreCase = true) == true }
    }

    @Transaction
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND show_in_browse = 1 ORDER BY sort_order")
    abstract fun getBrowsable(projectId: String?): List<TWXContentItemWithRelation>

    /**
     * canSearch treats any count above zero as searchable.
     */
    @Query("SELECT count(id) FROM content_items WHERE project_id = :projectId AND show_in_browse = 1")
    abstract fun countBrowsable(projectId: String?): Int

    /** Stores (replaces) the row; null is ignored. */
    fun insert(item: TWXContentItem?) {
        if (item != null) insertRow(item)
    }

    /**
     * REPLACE overwrites a row with a conflicting key as a whole, so local fields such as
     * lastVisit must be copied in before inserting, as store does.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRow(item: TWXContentItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(items: List<TWXContentItem>)

    /**
     * store runs this before insertAll, so items the server no longer lists disappear.
     */
    @Query("DELETE FROM content_items WHERE project_id = :projectId")
    abstract fun deleteByProject(projectId: String?)
}
