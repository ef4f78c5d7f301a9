/*
 * Merges the query parameters of a custom-vars URI into a per-project JSON map in
 * SharedPreferences and reads that map back. One shared instance serves every caller.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.net.Uri
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import org.json.JSONObject

/**
 * Custom variables set by web content (`tp-set-custom-vars://?k=v…`), kept per project as a JSON
 * object in the shared preferences "custom_vars_<projectId>" and read back by TWXJavaScriptKit.
 */
class TWXCustomVars private constructor() {

    /** Stores every query parameter of [uri] for the project; existing keys are overwritten. */
    fun process(context: Context, uri: Uri, projectId: String) {
        val query = TWXJavaScriptKit.queryUri(uri)
        // Starts from the stored map, so keys that are not in this URI are kept.
        val vars = getCustomVars(context, projectId).toMutableMap()
        for (name in query.queryParameterNames) {
            // A repeated parameter keeps only its first value, as Uri.getQueryParameter returns.
            vars[name] = query.getQueryParameter(name) ?: ""
        }
        prefs(context, projectId).edit().putString(KEY, JSONObject(vars).toString()).apply()
    }

    fun getCustomVars(context: Context, projectId: String): Map<String, String> {
        val json = prefs(context, projectId).getString(KEY, null) ?: return emptyMap()
        return try {
            val jsonObject = JSONObject(json)
            // optString turns stored numbers or booleans into their text form.
            jsonObject.keys().asSequence().associateWith { jsonObject.optString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun prefs(context: Context, projectId: String) =
        context.getSharedPreferences("custom_vars_$projectId", Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "vars"
        private val instance = TWXCustomVars()

        fun getInstance(): TWXCustomVars = instance
    }
}
