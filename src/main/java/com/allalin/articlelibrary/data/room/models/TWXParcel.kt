/*
 * Lets each entity implement Parcelable by listing its constructor values once: writeToParcel
 * writes that array, and parcelCreator reads it back for the entity's CREATOR to cast by index.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable for the entities: the primary-constructor values travel as one array
 * (String, Int, Long, Boolean, Date as Serializable, Map read back as HashMap, null).
 */
interface TWXParcel : Parcelable {
    fun parcelValues(): Array<Any?>

    /**
     * 0: the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeArray(parcelValues())
}

/** A CREATOR that rebuilds the entity from the array written by [TWXParcel.writeToParcel]. */
inline fun <reified T> parcelCreator(crossinline create: (Array<Any?>) -> T): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        // readArray with a class loader is deprecated on newer APIs but still works; the !! holds
        // because writeToParcel always writes an array.
        @Suppress("DEPRECATION")
        override fun createFromParcel(source: Parcel): T = create(source.readArray(T::class.java.classLoader)!!)

        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
