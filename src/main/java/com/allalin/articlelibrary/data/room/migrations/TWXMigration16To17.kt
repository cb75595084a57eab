/*
 * Replaces analytics_views and analytics_sessions with a single analytics_data table with
 * autoincrement ids; both drops lack IF EXISTS, so a missing old table makes the migration throw.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class TWXMigration16To17 : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS  `analytics_data` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `json` TEXT, `provider` TEXT, `event` TEXT, `session_id` TEXT)")

        db.execSQL("DROP TABLE `analytics_views`")
        db.execSQL("DROP TABLE `analytics_sessions`")
    }
}
