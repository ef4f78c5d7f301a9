/*
 * Plain holder for a coloured rectangle's position, size and colour string.
 */
package com.allalin.articlelibrary.data.room.models.style

/** A filled rectangle (line) in a cell, placed like [TWXImageLayer]. */
class TWXLineLayer {
    var x: Double = 0.0
    var y: Double = 0.0
    var width: Double = 1.0
    var height: Double = 1.0
    var color: String? = null
}
