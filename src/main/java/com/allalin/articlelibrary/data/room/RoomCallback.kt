package com.allalin.articlelibrary.data.room

/** A database task: [executeQuery] runs off the main thread, [onResult] gets its result on the main thread. */
interface RoomCallback<T> {
    /**
     * May return null; onResult receives the value as Any?, so its type is not checked.
     */
    fun executeQuery(database: TWXDatabase): T?

    fun onResult(result: Any?)
}
