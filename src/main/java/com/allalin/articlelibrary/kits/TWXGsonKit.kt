/*
 * A single Gson instance with default settings, shared by the whole process.
 */
package com.allalin.articlelibrary.kits

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object TWXGsonKit {
    val gson: Gson = GsonBuilder().create()
}
