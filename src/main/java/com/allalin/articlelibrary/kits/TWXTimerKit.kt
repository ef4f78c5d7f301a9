/*
 * One stopwatch for the whole process on the elapsed-realtime clock. Every startTimer resets it
 * for all callers.
 */
package com.allalin.articlelibrary.kits

import android.os.SystemClock
import com.allalin.articlelibrary.kits.core.TWXLogger

object TWXTimerKit {
    private var start = 0L

    fun startTimer() {
        start = SystemClock.elapsedRealtime()
    }

    /** Logs the milliseconds since [startTimer]. */
    fun printElapsed(label: String) {
        TWXLogger.info("$label: ${SystemClock.elapsedRealtime() - start} ms")
    }
}
