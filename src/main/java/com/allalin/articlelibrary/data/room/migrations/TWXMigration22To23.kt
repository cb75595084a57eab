/*
 * Brings a version 22 database to 23 by adding columns. Existing rows get NULL in each new column,
 * except is_hamburger_menu, which gets 0.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class TWXMigration22To23 : Migration(22, 23) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `content_items` ADD COLUMN `preview_image_library` TEXT")
        // NOT NULL DEFAULT 0 must match the entity column, which Room checks after migrating.
        db.execSQL("ALTER TABLE `collections` ADD COLUMN `is_hamburger_menu` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `projects` ADD COLUMN `library_cell_style_id` TEXT")
        db.execSQL("ALTER TABLE `projects` ADD COLUMN `library_collection_style_id` TEXT")
        db.execSQL("ALTER TABLE `projects` ADD COLUMN `blur_when_in_background` INTEGER")
    }
}
