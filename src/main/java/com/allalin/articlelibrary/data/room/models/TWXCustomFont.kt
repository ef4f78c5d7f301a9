package com.allalin.articlelibrary.data.room.models

/** A font a cell may use: its name as text layers refer to it, and where its file is. */
class TWXCustomFont(val name: String, val path: String?)
