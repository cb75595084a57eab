/*
 * Adds columns to collections, content_items, collection_styles and projects. Existing rows read
 * published_on as 0 and the new text columns as NULL. ADD COLUMN fails on a column that already
 * exists, so this step cannot run twice on one database.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class TWXMigration19To20 : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `collections` ADD COLUMN `published_on` INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE `content_items` ADD COLUMN `published_on` INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE `collection_styles` ADD COLUMN `background_image` TEXT");

        db.execSQL("ALTER TABLE `projects` ADD COLUMN `downloads_cell_style_id` TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE `projects` ADD COLUMN `downloads_collection_style_id` TEXT DEFAULT NULL");
    }

}
