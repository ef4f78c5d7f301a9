/*
 * A one-method contract reporting the outcome of an asynchronous operation.
 */
package com.allalin.articlelibrary.data.callbacks

/** Completion of an operation; `error` is null on success or a short result/error text. */
interface TWXCallbackCompletion {
    fun complete(error: String?)
}
