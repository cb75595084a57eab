/*
 * Two DAOs for the style tables, item styles and collection styles. Each is read by project and
 * id, replaced on insert and cleared per project.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

@Dao
interface TWXItemStyleDao {

    @Query("SELECT * FROM item_styles WHERE project_id = :projectId AND id = :id")
    fun getById(projectId: String?, id: String?): TWXItemStyle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(style: TWXItemStyle)

    /**
     * Removes every item style of the project; other projects are untouched.
     */
    @Query("DELETE FROM item_styles WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String)
}

@Dao
interface TWXCollectionStyleDao {

    /**
     * The project id narrows the match, so a style id asked for under another project returns
     * null.
     */
    @Query("SELECT * FROM collection_styles WHERE project_id = :projectId AND id = :collectionStyleId")
    fun getFromCollectionStyleId(projectId: String?, collectionStyleId: String?): TWXCollectionStyle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(style: TWXCollectionStyle)

    @Query("DELETE FROM collection_styles WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String)
}
