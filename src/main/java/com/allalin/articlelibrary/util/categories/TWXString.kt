/*
 * Two string helpers: repeated trimming of a possibly multi-character affix, and {key} placeholder
 * substitution from a map.
 */
package com.allalin.articlelibrary.util.categories

object TWXString {
    /** Strips every leading and trailing occurrence of [trim] ("/a/b/" by "/" → "a/b"). */
    fun trimStringByString(text: String, trim: String): String {
        // An empty trim would match forever at both ends, so the text comes back unchanged.
        if (trim.isEmpty()) return text
        var result = text
        while (result.startsWith(trim)) result = result.substring(trim.length)
        while (result.endsWith(trim)) result = result.substring(0, result.length - trim.length)
        return result
    }

    /** Replaces each `{key}` of [template] with `library[key]`; unknown keys stay as they are. */
    fun remapString(template: String?, library: Map<String, String>?): String {
        if (template == null) return ""
        if (library.isNullOrEmpty()) return template
        // The pattern only takes braces with no brace inside, so in "{{a}}" only the inner "{a}"
        // is replaced.
        return Regex("\\{([^{}]+)\\}").replace(template) { m -> library[m.groupValues[1]] ?: m.value }
    }
}
