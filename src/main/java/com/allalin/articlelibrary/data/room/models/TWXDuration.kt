/*
 * Room entity row for one duration, tied to its project by project_id, with a product identifier,
 * title and summary that may each be null.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A subscription duration the project sells (table durations). */
@Entity(tableName = "durations")
class TWXDuration {
    @PrimaryKey
    var id: String = ""
    @ColumnInfo(name = "project_id")
    var projectId: String? = null
    @ColumnInfo(name = "product_identifier")
    var productIdentifier: String? = null
    var title: String? = null
    var summary: String? = null
}
