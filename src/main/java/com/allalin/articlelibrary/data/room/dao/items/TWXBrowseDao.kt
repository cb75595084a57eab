/*
 * Room queries on content_items keyed by collection id: getContentItemWithRelation and getItems
 * run identical SQL, returning items with show_in_browse set in ascending sort_order, while
 * getCount counts every item of the collection. Because the match uses LIKE, % or _ inside the id
 * act as wildcards.
 */
package com.allalin.articlelibrary.data.room.dao.items

import androidx.room.Dao
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation

@Dao
interface TWXBrowseDao {

    @Query("SELECT * FROM content_items WHERE collection_id LIKE :collectionId AND show_in_browse == 1 ORDER BY sort_order ASC")
    fun getContentItemWithRelation(collectionId: String): List<TWXContentItemWithRelation>

    @Query("SELECT COUNT(*) FROM content_items WHERE collection_id LIKE :collectionId")
    fun getCount(collectionId: String): Int

    @Query("SELECT * FROM content_items WHERE collection_id LIKE :collectionId AND show_in_browse == 1 ORDER BY sort_order ASC")
    fun getItems(collectionId: String): List<TWXContentItemWithRelation>

}
