/*
 * Room access to collections: lookups by name, id, root flag and hamburger flag, plus the list and
 * bulk writes ApplicationCalls.store uses to replace a project's collections.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollection

/**
 * find and getById are not limited to a project and can return a row of any stored project; the
 * LIMIT 1 queries return an unspecified one of several matches.
 */
@Dao
abstract class TWXCollectionsDao {
    /** By name, ignoring case. */
    @Query("SELECT * FROM collections WHERE lower(name) = lower(:name) LIMIT 1")
    abstract fun find(name: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId AND is_root = 1 LIMIT 1")
    abstract fun getRoot(projectId: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE id = :id")
    abstract fun getById(id: String?): TWXCollection?

    /** The collection shown in the hamburger menu. */
    @Query("SELECT * FROM collections WHERE project_id = :projectId AND is_hamburger_menu = 1 LIMIT 1")
    abstract fun getHamburgerMenuCollection(projectId: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId ORDER BY sort_order")
    abstract fun getAllFromProject(projectId: String?): List<TWXCollection>

    /** Stores (replaces) the row; null is ignored. */
    fun insert(collection: TWXCollection?) {
        if (collection != null) insertRow(collection)
    }

    /**
     * REPLACE overwrites a row with a conflicting key as a whole, so local fields such as
     * isOffline must be copied in first, as store does.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRow(collection: TWXCollection)

    /**
     * Within one list a repeated key keeps the later entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(collections: List<TWXCollection>)

    /**
     * Matches the project_id column; store runs it inside its transaction before insertAll.
     */
    @Query("DELETE FROM collections WHERE project_id = :projectId")
    abstract fun deleteByProject(projectId: String?)
}
