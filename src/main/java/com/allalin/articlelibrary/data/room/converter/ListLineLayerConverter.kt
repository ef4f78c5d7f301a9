/*
 * Stores a list of TWXLineLayer as Gson JSON array text for Room and parses it back.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.kits.TWXGsonKit

object ListLineLayerConverter {
    @TypeConverter
    fun toJsonString(lineLayers: List<TWXLineLayer>?): String {
        return TWXGsonKit.gson.toJson(lineLayers)
    }

    @TypeConverter
    fun toList(json: String?): List<TWXLineLayer> {
        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
        // builds TWXLineLayer objects.
        val listType = object : TypeToken<List<TWXLineLayer>>() {}.type
        if (json == null || json == "null") { return listOf() }
        return TWXGsonKit.gson.fromJson(json, listType)
    }
}
