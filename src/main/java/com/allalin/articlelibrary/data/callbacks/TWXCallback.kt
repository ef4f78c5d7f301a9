/*
 * A no-argument callback contract for signalling that something happened.
 */
package com.allalin.articlelibrary.data.callbacks

/** A parameterless notification. */
interface TWXCallback {
    fun callback()
}
