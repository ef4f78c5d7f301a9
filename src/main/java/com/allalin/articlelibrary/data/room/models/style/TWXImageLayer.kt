/*
 * Plain layer description; for example, x 0.5 with width 0.5 in a 300-pixel-wide cell covers
 * pixels 150 to 300.
 */
package com.allalin.articlelibrary.data.room.models.style

/**
 * An image in a cell. Position and size are fractions (0..1) of the cell; [imageKey] names the
 * entry of the item's imageLibrary holding the image URL; [scaleMode] is "fill" or "fit".
 */
class TWXImageLayer {
    var x: Double = 0.0
    var y: Double = 0.0
    var width: Double = 1.0
    var height: Double = 1.0
    var imageKey: String? = null
    var scaleMode: String? = null
}
