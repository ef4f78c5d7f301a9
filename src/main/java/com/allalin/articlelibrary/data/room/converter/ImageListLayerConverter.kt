/*
 * Stores a list of TWXImageLayer as a Gson JSON array in a Room column and rebuilds it on read.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.kits.TWXGsonKit

object ImageListLayerConverter {
    @TypeConverter
    fun toJsonString(imageLayers: List<TWXImageLayer>?): String {
        return TWXGsonKit.gson.toJson(imageLayers)

    }

    @TypeConverter
    fun toList(json: String?): List<TWXImageLayer> {
        val listType = object : TypeToken<List<TWXImageLayer>>() {}.type
        // Gson writes a null list as the text "null", so both forms read back as an empty list.
        if (json == null || json == "null") { return listOf() }
        return TWXGsonKit.gson.fromJson(json, listType)
    }
}
