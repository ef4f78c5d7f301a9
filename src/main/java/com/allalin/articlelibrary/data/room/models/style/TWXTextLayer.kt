/*
 * Plain holder for one text layer. By default it fills the whole cell at 14 sp with no line limit,
 * and sets no colour, font, transform or alignment.
 */
package com.allalin.articlelibrary.data.room.models.style

/**
 * A text in a cell, placed like [TWXImageLayer]. [text] is a template whose `{key}` placeholders
 * are filled from the item's textLibrary; [fontSize] is in sp; [maxLines] 0 means unlimited.
 */
class TWXTextLayer {
    var x: Double = 0.0
    var y: Double = 0.0
    var width: Double = 1.0
    var height: Double = 1.0
    var text: String? = null
    var textColor: String? = null
    var fontSize: Double = 14.0
    var fontName: String? = null
    /** "uppercase", "lowercase", "capitalize" or "none". */
    var textTransform: String? = null
    /** "left", "center" or "right". */
    var alignment: String? = null
    var maxLines: Int = 0
}
