/*
 * Plain holder for one colour value stored with an item style.
 */
package com.allalin.articlelibrary.data.room.models.style

/** A colour as "#RRGGBB" or "#AARRGGBB"; null means transparent. */
class TWXColor {
    var hex: String? = null
}
