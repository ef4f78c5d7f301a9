/*
 * A generic one-method contract that delivers a single value to its caller.
 */
package com.allalin.articlelibrary.data.callbacks

/** Receives one result; `in` so a callback for `T?` is accepted where one for `T` is expected. */
interface TWXCallbackWithResult<in T> {
    fun callback(result: T)
}
