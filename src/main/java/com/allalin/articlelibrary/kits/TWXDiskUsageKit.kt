/*
 * Formats a byte count with 1024-based units and one decimal place.
 */
package com.allalin.articlelibrary.kits

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

object TWXDiskUsageKit {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /** 0 → "0 B", 1234567 → "1.2 MB". */
    fun readableFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        // group is floor(log1024(size)), capped at TB. For 1234567 that is 2.02, so group 2 and
        // 1234567/1048576 ≈ 1.2 MB.
        val group = (log10(size.toDouble()) / log10(1024.0)).toInt().coerceAtMost(units.size - 1)
        if (group == 0) return "$size B"
        return String.format(Locale.US, "%.1f %s", size / 1024.0.pow(group), units[group])
    }
}
