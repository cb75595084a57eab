package com.allalin.articlelibrary.data.room

/** Told when a database task started from it fails. */
interface RoomExceptionListener {
    /**
     * Called on the main thread with what executeQuery threw.
     */
    fun onDatabaseError(e: Exception?)
}
