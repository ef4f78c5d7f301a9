/*
 * Creates one Picasso under the companion's lock and tries to make it Picasso's global singleton.
 * If a singleton already exists, it shuts its own build down and adopts that one, so picasso is
 * the singleton either way.
 */
package com.allalin.pdflibrary.handler

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * Owns the Picasso instance of the app, installed once as Picasso's singleton.
 */
class TWXPicassoHandler private constructor(context: Context) {

    val picasso: Picasso = Picasso.Builder(context.applicationContext).build().let {
        try {
            Picasso.setSingletonInstance(it)
            it
        } catch (e: IllegalStateException) {
            // Picasso.get() already created the singleton: use that one.
            it.shutdown()
            Picasso.get()
        }
    }

    /** Shuts the newest instance down (Picasso refuses this for its singleton) and forgets it. */
    fun destroyLast() {
        try {
            picasso.shutdown()
        } catch (ignored: UnsupportedOperationException) {
        }
        // The instance is cleared only while it is still this handler, so an older handler never
        // drops a newer one.
        synchronized(TWXPicassoHandler) { if (instance === this) instance = null }
    }

    companion object {
        private var instance: TWXPicassoHandler? = null

        fun getInstance(context: Context): TWXPicassoHandler? = synchronized(this) {
            instance ?: TWXPicassoHandler(context).also { instance = it }
        }
    }
}
