/*
 * True only when the given date is strictly after the current moment.
 */
package com.allalin.articlelibrary.kits

import java.util.Date

object TWXDateKit {
    fun isDatetimeGreaterThanCurrentDatetime(date: Date): Boolean = date.after(Date())
}
