/*
 * Room entity for one queued analytics event; the DAO reads rows by event and session_id.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An analytics event waiting to be uploaded (table analytics_data). */
@Entity(tableName = "analytics_data")
class TWXAnalytics {
    /**
     * Left at 0, Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var json: String? = null
    var provider: String? = null
    var event: String? = null
    @ColumnInfo(name = "session_id")
    var sessionId: String? = null
}
