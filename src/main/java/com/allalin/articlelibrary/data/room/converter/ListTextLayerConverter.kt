/*
 * Stores a list of TWXTextLayer as Gson JSON array text for Room and parses it back.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.kits.TWXGsonKit

object ListTextLayerConverter {
    @TypeConverter
    fun toJsonString(textLayers: List<TWXTextLayer>?): String {
        return TWXGsonKit.gson.toJson(textLayers)
    }

    @TypeConverter
    fun toList(json: String?): List<TWXTextLayer> {
        val listType = object : TypeToken<List<TWXTextLayer>>() {}.type
        // A null list is saved as the text "null"; checking it here turns it into an empty list,
        // not null.
        if (json == null || json == "null") { return listOf() }
        return TWXGsonKit.gson.fromJson(json, listType)
    }
}
