package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXAnalytics

/** The analytics rows; every row still in the table is waiting to be uploaded. */
@Dao
interface TWXAnalyticsDao {

    @Insert
    fun insert(analytics: TWXAnalytics)

    @get:Query("SELECT DISTINCT event FROM analytics_data WHERE event IS NOT NULL")
    val eventKeys: List<String>

    // Stamps every waiting row with the id of the upload about to start.
    @Query("UPDATE analytics_data SET session_id = :sessionId")
    fun updateSessionId(sessionId: String)

    /**
     * Counts only rows stamped by updateSessionId with this id; rows inserted after the stamp are
     * not counted.
     */
    @Query("SELECT COUNT(*) FROM analytics_data WHERE session_id = :sessionId")
    fun getCountForSessionID(sessionId: String): Int

    /**
     * Oldest first, since ids grow with each insert.
     */
    @Query("SELECT * FROM analytics_data WHERE event = :event AND session_id = :sessionId ORDER BY id ASC")
    fun getAnalyticsByEvent(event: String, sessionId: String): List<TWXAnalytics>
}
