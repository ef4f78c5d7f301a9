/*
 * Room access to project rows: lookup by id and replacing insert.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXProject

/** Nullable arguments are what the callers hold; Room's own methods take non-null rows. */
@Dao
abstract class TWXProjectsDao {
    /**
     * store reads this before a download to keep the stored entitlement token and next reload
     * date.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    abstract fun getProjectById(id: String?): TWXProject?

    /** Stores (replaces) the row; null is ignored. */
    fun insert(project: TWXProject?) {
        if (project != null) insertRow(project)
    }

    /**
     * REPLACE is how store updates a project, since there is no delete for projects here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRow(project: TWXProject)
}
