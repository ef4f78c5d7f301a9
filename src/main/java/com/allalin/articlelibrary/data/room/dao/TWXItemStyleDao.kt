/*
 * Room access to item styles, looked up by project and id and rewritten in bulk when a project is
 * downloaded.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

@Dao
abstract class TWXItemStyleDao {
    @Query("SELECT * FROM item_styles WHERE project_id = :projectId AND id = :id")
    abstract fun getById(projectId: String?, id: String?): TWXItemStyle?

    /** Stores (replaces) the row; null is ignored. */
    fun insert(style: TWXItemStyle?) {
        if (style != null) insertRow(style)
    }

    /**
     * A style with a conflicting key is replaced as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRow(style: TWXItemStyle)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(styles: List<TWXItemStyle>)

    /**
     * Paired with insertAll inside store's transaction to swap a project's styles.
     */
    @Query("DELETE FROM item_styles WHERE project_id = :projectId")
    abstract fun deleteByProject(projectId: String?)
}
