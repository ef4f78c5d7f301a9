/*
 * A single stateless helper object; its one function works on plain strings and never touches the
 * file system.
 */
package com.allalin.allalin

object Allalin {
    /** File name of a path or URL without directory, query and extension ("…/report.pdf" → "report"). */
    fun fileBaseName(path: String?): String? {
        if (path == null) return null
        val name = path.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
        // An index above 0 keeps ".env" whole, while "a.tar.gz" gives "a.tar".
        return if (name.lastIndexOf('.') > 0) name.substringBeforeLast('.') else name
    }
}
