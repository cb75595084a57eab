/*
 * Upgrades the database from schema 12 straight to 16: item_styles replaces cell_styles,
 * content_items is rebuilt through TWXSQLiteHelper.alterTable against a new definition, and the
 * three content_items indexes are dropped and recreated. The statements run in order, so the
 * indexes are built only after the rebuilt content_items exists.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.allalin.articlelibrary.data.room.migrations.helper.TWXSQLiteHelper

class TWXMigration12To16 : Migration(12, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets this succeed when item_styles is already present; no rows from
        // cell_styles are copied into it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `item_styles` (`id` TEXT NOT NULL, `coll_span` REAL NOT NULL, `project_id` TEXT, `row_span` REAL NOT NULL, `row_height` REAL NOT NULL, `background_color` TEXT, `image_layers` TEXT, `text_layers` TEXT, `line_layers` TEXT, `status_layers` TEXT, `toc_style` TEXT, PRIMARY KEY(`id`))")
        // There is no IF EXISTS here, so a database without cell_styles makes execSQL throw and
        // the migration fail.
        db.execSQL("DROP TABLE cell_styles")


        // None of the names in the array below appear in the new definition; the array goes to
        // alterTable with the CREATE statement, and the new table keeps a foreign key from
        // project_id to projects(id).
        TWXSQLiteHelper.alterTable(db, "content_items", "CREATE TABLE IF NOT EXISTS `content_items` (`id` TEXT NOT NULL, `project_id` TEXT, `collection_id` TEXT, `cell_style_id` TEXT, `target_content_item_id` TEXT, `target_collection_id` TEXT, `name` TEXT, `title` TEXT, `article_url` TEXT, `sharing_text` TEXT, `is_free` INTEGER NOT NULL, `is_most_recent` INTEGER NOT NULL, `product_identifier` TEXT, `content_size` INTEGER NOT NULL, `content_version` INTEGER NOT NULL, `last_visit` INTEGER, `show_in_toc` INTEGER NOT NULL, `show_in_browse` INTEGER NOT NULL, `show_in_detail` INTEGER NOT NULL, `has_content` INTEGER NOT NULL, `content_data` TEXT, `content_url_string` TEXT, `content_type` TEXT, `content_template` TEXT, `text_library` TEXT, `image_library` TEXT, `disk_usage` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `purchase_title` TEXT, `purchase_info` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`project_id`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
            arrayOf(
                "author",
                "category",
                "tagline",
                "cover_image_url",
                "toc_image_url",
                "created_on",
                "published_on",
                "title_text",
                "subtitle_text",
                "toc_title_text",
                "toc_subtitle_text",
                "cover_image_url_offine",
                "search_title_text",
                "search_subitle_text",
                "status"
            ))
        // IF EXISTS makes missing indexes harmless; the CREATE INDEX statements below lack IF NOT
        // EXISTS and rely on these drops.
        db.execSQL("DROP INDEX IF EXISTS collection_item")
        db.execSQL("DROP INDEX IF EXISTS cell_style_item")
        db.execSQL("DROP INDEX IF EXISTS project_item")

        db.execSQL("CREATE INDEX collection_item ON content_items('collection_id');")
        db.execSQL("CREATE INDEX project_item ON content_items('project_id');")
        db.execSQL("CREATE INDEX cell_style_item ON content_items('cell_style_id');")


    }
}
