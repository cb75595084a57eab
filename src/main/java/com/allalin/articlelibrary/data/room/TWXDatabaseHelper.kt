/*
 * Keeps one Room database for the app and one worker thread on which every submitted task runs,
 * one at a time in submission order. getDatabase builds the database on the first call with a
 * context and builds it again only when the path changes, closing the old one first. Without a
 * context it returns whatever is open, possibly null. RoomCallback results return on the main
 * thread, while RoomExecutor tasks report back themselves.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.Room
import com.allalin.articlelibrary.data.room.migrations.TWXMigration12To16
import com.allalin.articlelibrary.data.room.migrations.TWXMigration16To17
import com.allalin.articlelibrary.data.room.migrations.TWXMigration17To18
import com.allalin.articlelibrary.data.room.migrations.TWXMigration18To19
import com.allalin.articlelibrary.data.room.migrations.TWXMigration19To20
import com.allalin.articlelibrary.data.room.migrations.TWXMigration20To21
import com.allalin.articlelibrary.data.room.migrations.TWXMigration21To22
import com.allalin.articlelibrary.data.room.migrations.TWXMigration22To23
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.File
import java.util.concurrent.Executors

/** Opens the one database of the app and runs tasks against it on a background thread. */
object TWXDatabaseHelper {
    private const val DATABASE_NAME = "twixl.db"
    /**
     * Guarded by getDatabase's lock; databasePath records the file this instance was built for.
     */
    private var database: TWXDatabase? = null
    private var databasePath: String? = null
    /**
     * A single thread, so tasks never overlap and a later task sees the writes of an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // One open database per database file.
    @Synchronized
    fun getDatabase(context: Context?): TWXDatabase? {
        if (context == null) return database
        val path = getDatabasePath(context)
        // databasePath starts null, so the first call with a context always builds.
        if (path != databasePath) {
            database?.close()
            database = Room.databaseBuilder(context.applicationContext, TWXDatabase::class.java, path)
                .addMigrations(
                    TWXMigration12To16(), TWXMigration16To17(), TWXMigration17To18(), TWXMigration18To19(),
                    TWXMigration19To20(), TWXMigration20To21(), TWXMigration21To22(), TWXMigration22To23()
                )
                .build()
            databasePath = path
        }
        return database
    }

    fun getDatabasePath(context: Context): String {
        TWXFileKit.createDirectory(TWXFileKit.databasePath(context))
        return TWXFileKit.databasePath(context) + DATABASE_NAME
    }

    // The search database of a project is downloaded next to the main database.
    fun getSearchDBPath(context: Context, projectId: String): File =
        File(TWXFileKit.databasePath(context) + "search-" + projectId + ".db")

    fun canSearch(context: Context, project: TWXProject): Boolean = getSearchDBPath(context, project.id).exists()

    /**
     * Runs the query off the main thread and hands its result to onResult on the main thread. A
     * failure goes to the context when it is a [RoomExceptionListener].
     */
    fun executeTask(context: Context?, callback: RoomCallback<*>) {
        // Without an open database the task is dropped: neither onResult nor the error listener is
        // called.
        val database = getDatabase(context) ?: return
        executor.execute {
            try {
                val result = callback.executeQuery(database)
                onMainThread { callback.onResult(result) }
            } catch (e: Exception) {
                TWXLogger.error("Database task failed", e)
                // Only a context that implements RoomExceptionListener learns of the failure;
                // otherwise it is only logged.
                if (context is RoomExceptionListener) onMainThread { context.onDatabaseError(e) }
            }
        }
    }

    private fun onMainThread(task: () -> Unit) = Handler(Looper.getMainLooper()).post(task)

    /**
     * Unlike the callback form, this one queues the task even when the database is null, and
     * leaves null handling and result delivery to the executor.
     */
    fun executeTask(context: Context?, roomExecutor: RoomExecutor) {
        val database = getDatabase(context)
        executor.execute { roomExecutor.execute(database) }
    }
}
