/*
 * Pairs a database-thread query with a main-thread result handler, as run by TWXDatabaseHelper.
 */
package com.allalin.articlelibrary.data.room

/**
 * A database task for [TWXDatabaseHelper.executeTask]: [executeQuery] runs on the database thread,
 * [onResult] gets its return value on the main thread.
 */
interface RoomCallback<T> {
    fun executeQuery(database: TWXDatabase): T?

    fun onResult(result: Any?)
}
