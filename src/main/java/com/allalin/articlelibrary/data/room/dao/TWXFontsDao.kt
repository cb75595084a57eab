/*
 * Custom font rows: read all, read one by id, insert with replace, or delete a project's fonts.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCustomFont

@Dao
interface TWXFontsDao {

    /**
     * Returns the fonts of every project, not of one.
     */
    @get:Query("SELECT * FROM fonts")
    val all: List<TWXCustomFont>

    @Query("SELECT * FROM fonts WHERE id = :id")
    fun getById(id: String?): TWXCustomFont?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(font: TWXCustomFont)

    @Query("DELETE FROM fonts WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String)
}
