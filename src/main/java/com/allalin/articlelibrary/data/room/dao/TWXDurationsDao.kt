/*
 * Stores per-project duration rows, looked up by product identifier.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXDuration

@Dao
interface TWXDurationsDao {

    @Query("SELECT * FROM durations WHERE project_id = :projectId")
    fun getAllByProjectId(projectId: String): List<TWXDuration>

    /**
     * Both the product and the project must match; with several such rows, LIMIT 1 returns one of
     * them.
     */
    @Query("SELECT * FROM durations WHERE product_identifier = :productIdentifier AND project_id = :projectId LIMIT 1")
    fun getDurationByProductIdentifier(productIdentifier: String, projectId: String): TWXDuration?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(duration: TWXDuration)

    /**
     * Clears a project's durations in one statement; other projects keep theirs.
     */
    @Query("DELETE FROM durations WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String)
}
