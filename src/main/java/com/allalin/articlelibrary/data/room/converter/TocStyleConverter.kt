/*
 * Converts a TWXTocStyle to Gson JSON text for a Room column and back.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import com.allalin.articlelibrary.kits.TWXGsonKit

object TocStyleConverter {
    @TypeConverter
    fun toJsonString(tocStyle: TWXTocStyle?): String {
        return TWXGsonKit.gson.toJson(tocStyle)
    }

    @TypeConverter
    fun toTocStyle(json: String?): TWXTocStyle? {
        val objectType = object : TypeToken<TWXTocStyle>() {}.type
        // Unlike the color converter, a null column or stored "null" gives back null, so callers
        // must handle a missing style.
        return TWXGsonKit.gson.fromJson(json, objectType)
    }
}
