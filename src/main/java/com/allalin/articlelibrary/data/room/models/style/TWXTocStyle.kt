/*
 * Plain holder for the title template and case transform of a TOC entry.
 */
package com.allalin.articlelibrary.data.room.models.style

/** How an item is titled in the table of contents; the title is a `{key}` template. */
class TWXTocStyle {
    var tocTitleText: String? = null
    var tocTitleTextTransform: String? = null
}
