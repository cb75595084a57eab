/*
 * Adds created_on to collections, and rows already present take the default 0.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class TWXMigration20To21 : Migration(20, 21) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `collections` ADD COLUMN `created_on` INTEGER DEFAULT 0");
    }
}
