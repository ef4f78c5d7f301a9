/*
 * Room access to collection styles: read by project and id, and written in bulk by
 * ApplicationCalls.store after deleting the project's old rows.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle

@Dao
abstract class TWXCollectionStyleDao {
    /**
     * Both arguments must match, so a style id alone finds nothing in another project.
     */
    @Query("SELECT * FROM collection_styles WHERE project_id = :projectId AND id = :collectionStyleId")
    abstract fun getFromCollectionStyleId(projectId: String?, collectionStyleId: String?): TWXCollectionStyle?

    /** Stores (replaces) the row; null is ignored. */
    fun insert(style: TWXCollectionStyle?) {
        if (style != null) insertRow(style)
    }

    /**
     * REPLACE removes a row with a conflicting key and inserts the new one, so no field of the old
     * row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRow(style: TWXCollectionStyle)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(styles: List<TWXCollectionStyle>)

    /**
     * store runs this inside its transaction before insertAll, so styles the server dropped
     * disappear.
     */
    @Query("DELETE FROM collection_styles WHERE project_id = :projectId")
    abstract fun deleteByProject(projectId: String?)
}
