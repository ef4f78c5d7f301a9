/*
 * Stores a String-to-String map as org.json object text for Room and parses it into a HashMap.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.allalin.articlelibrary.kits.core.TWXLogger
import org.json.JSONException
import org.json.JSONObject

object StringMapConverter {

    @TypeConverter
    fun toMap(value: String?): Map<String, String> {
        val map = HashMap<String, String>()
        try {
            val jsonObject = JSONObject(value ?: "{}")
            for (key in jsonObject.keys()) {
                map[key] = jsonObject.getString(key)
            }
        } catch (e: JSONException) {
            // Malformed text is logged, not thrown; the entries gathered so far are returned,
            // empty if parsing failed.
            TWXLogger.error(e)
        }
        return map
    }

    @TypeConverter
    fun toString(value: Map<String, String>?): String {
        // A null map is stored as "{}", the same text toMap assumes for a null column.
        return (if (value == null) JSONObject() else JSONObject(value)).toString()
    }
}
