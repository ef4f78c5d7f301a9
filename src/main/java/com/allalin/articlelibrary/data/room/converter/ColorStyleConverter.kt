/*
 * Converts a TWXColor to Gson JSON text for a Room column and back.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.kits.TWXGsonKit

object ColorStyleConverter {
    @TypeConverter
    fun toJsonString(color: TWXColor?): String {
        return TWXGsonKit.gson.toJson(color)
    }

    @TypeConverter
    fun toTWXColor(json: String?): TWXColor {
        // A null column or stored "null" text yields a default TWXColor instead of null.
        return TWXGsonKit.gson.fromJson(json, TWXColor::class.java) ?: TWXColor()
    }
}
