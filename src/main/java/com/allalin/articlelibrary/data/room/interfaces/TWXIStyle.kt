package com.allalin.articlelibrary.data.room.interfaces

/** Marker for the styles a collection cell can be drawn with. */
interface TWXIStyle
