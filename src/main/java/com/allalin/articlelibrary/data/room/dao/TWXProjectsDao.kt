/*
 * Reads a project row by id and inserts one, replacing any conflicting row.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXProject

@Dao
interface TWXProjectsDao {

    /**
     * A null id finds no row.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    fun getProjectById(id: String?): TWXProject?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: TWXProject)
}
