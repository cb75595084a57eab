package com.allalin.articlelibrary.data.room.migrations.helper

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

object TWXSQLiteHelper {

    /**
     * SQLite cannot drop columns in place: the table is renamed, made again with [createSql], and
     * every old column that is not in [droppedColumns] is copied across.
     */
    fun alterTable(db: SupportSQLiteDatabase, table: String, createSql: String, droppedColumns: Array<String>) {
        val old = "${table}_old"
        // Renaming first frees the name for the new table.
        db.execSQL("ALTER TABLE `$table` RENAME TO `$old`")
        db.execSQL(createSql)
        val columns = ArrayList<String>()
        // Columns come from the old table, so every kept column must also be in createSql, or the
        // INSERT fails.
        db.query("PRAGMA table_info(`$old`)").use { c ->
            while (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")).let { if (it !in droppedColumns) columns.add("`$it`") }
        }
        val list = columns.joinToString(",")
        // Same list on both sides, so values land in the columns of the same name whatever their
        // order in createSql.
        db.execSQL("INSERT INTO `$table` ($list) SELECT $list FROM `$old`")
        db.execSQL("DROP TABLE `$old`")
    }

    /**
     * Ids of the content items whose title or text holds every word of [query], from a project's
     * search database: a SQLite file with the table search_index(item_id, collection_id, title, text).
     */
    fun search(file: File, query: String): List<String> {
        val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank query matches nothing rather than every item.
        if (!file.exists() || words.isEmpty()) return emptyList()
        val ids = ArrayList<String>()
        // Each word is its own bound parameter, so words need no quoting. "tour guide" gives two
        // ANDed conditions with "%tour%" and "%guide%". SQLite's LIKE ignores case for ASCII
        // letters.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(
                "SELECT DISTINCT item_id FROM search_index WHERE " + words.joinToString(" AND ") { "(title || ' ' || text) LIKE ?" },
                words.map { "%$it%" }.toTypedArray()
            ).use { c -> while (c.moveToNext()) ids.add(c.getString(0)) }
        }
        return ids
    }
}
