package com.allalin.articlelibrary.data.room

/** Work that runs against the database off the main thread and reports back on its own. */
interface RoomExecutor {
    /**
     * The database is null when executeTask got a null context before any database was opened.
     */
    fun execute(database: TWXDatabase?)
}
