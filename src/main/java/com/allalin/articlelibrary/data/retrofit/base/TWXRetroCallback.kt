/*
 * Abstract callback that the server calls complete either with an HTTP status and optional body,
 * or with a failure.
 */
package com.allalin.articlelibrary.data.retrofit.base

/**
 * Result of a server call: [onResponse] with the HTTP status and an optional payload, or
 * [onFailure] for network/server errors. Each call documents the thread it answers on.
 */
abstract class TWXRetroCallback<T> {
    abstract fun onResponse(code: Int, body: T?)

    abstract fun onFailure(t: Throwable?)
}
