/*
 * Main-thread hook for failed database tasks, found by casting the task's context.
 */
package com.allalin.articlelibrary.data.room

/** Implemented by a context that wants to hear about failed database tasks (main thread). */
interface RoomExceptionListener {
    fun onDatabaseError(e: Exception?)
}
