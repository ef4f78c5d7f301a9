package com.allalin.articlelibrary.kits.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to Logcat and keeps the last [MAX_LINES] lines in memory (attached to crash reports). */
object TWXLogger {
    private const val TAG = "TWXReader"
    private const val MAX_LINES = 500
    /**
     * This buffer is shared across threads and only touched under the object lock, which also
     * guards the non-thread-safe timeFormat.
     */
    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun error(message: String?) = log(Log.ERROR, message, null)

    fun error(t: Throwable?) = log(Log.ERROR, t?.toString(), t)

    /**
     * A Throwable extra is also handed to Logcat, so its stack trace is printed; any other extra
     * appears only as text.
     */
    fun error(message: String?, extra: Any?) =
        if (extra is Throwable) log(Log.ERROR, "$message: $extra", extra) else log(Log.ERROR, "$message: $extra", null)

    fun info(message: String?) = log(Log.INFO, message, null)

    @Synchronized
    fun getLogText(): String = lines.joinToString("\n")

    private fun log(level: Int, message: String?, t: Throwable?) {
        val text = message ?: "null"
        synchronized(this) {
            lines.addLast("${timeFormat.format(Date())} ${if (level == Log.ERROR) "E" else "I"} $text")
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        try {
            if (level == Log.ERROR) Log.e(TAG, text, t) else Log.i(TAG, text)
        } catch (e: RuntimeException) {
            // android.util.Log is not available in plain JVM runs; the in-memory log still has the line.
        }
    }
}
