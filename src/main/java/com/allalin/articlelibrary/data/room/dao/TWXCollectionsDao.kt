/*
 * Reads and writes rows of the collections table, plus one sum over content_items that gives a
 * collection's size.
 */
package com.allalin.articlelibrary.data.room.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollection

@Dao
interface TWXCollectionsDao {

    /**
     * A null id matches no row, since = NULL is never true in SQL, so the result is null.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    fun getById(id: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId AND is_root = 1 LIMIT 1")
    fun getRoot(projectId: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId ORDER BY sort_order ASC")
    fun getByProjectId(projectId: String): List<TWXCollection>

    /**
     * Matches the title across all projects. With duplicates, SQLite decides which row LIMIT 1
     * returns.
     */
    @Query("SELECT * FROM collections WHERE title = :title LIMIT 1")
    fun find(title: String): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId")
    fun getCursorAllByProjectId(projectId: String): Cursor?

    // The size of a collection is the sum of the sizes of its items' content.
    @Query("SELECT SUM(content_size) FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId")
    fun getCollectionSize(projectId: String, collectionId: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(collection: TWXCollection)

    /**
     * Removes only the collection row; its content_items rows stay in place.
     */
    @Query("DELETE FROM collections WHERE id = :id")
    fun delete(id: String)
}
