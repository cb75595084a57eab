/*
 * Queries and writes content_items rows by id, name, owning collection or target collection, with
 * collection lists ordered by sort_order.
 */
package com.allalin.articlelibrary.data.room.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXContentItem

@Dao
interface TWXItemDao {

    /**
     * A null id here, or a null argument in getAllFromCollectionId, matches nothing, because =
     * NULL is never true in SQL.
     */
    @Query("SELECT * FROM content_items WHERE id = :id")
    fun getById(id: String?): TWXContentItem?

    @Query("SELECT * FROM content_items WHERE name = :name LIMIT 1")
    fun findByName(name: String): TWXContentItem?

    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId ORDER BY sort_order ASC")
    fun getAllFromCollectionId(projectId: String?, collectionId: String?): List<TWXContentItem>

    /**
     * Matches on target_collection_id rather than collection_id, so for the same id it returns
     * different rows than getAllFromCollectionId.
     */
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND target_collection_id = :collectionId ORDER BY sort_order ASC")
    fun getByTargetCollectionId(projectId: String, collectionId: String): MutableList<TWXContentItem>

    @Query("SELECT * FROM content_items WHERE project_id = :projectId")
    fun getCursorAllByProjectId(projectId: String): Cursor?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: TWXContentItem)

    @Query("DELETE FROM content_items WHERE id = :id")
    fun delete(id: String)
}
