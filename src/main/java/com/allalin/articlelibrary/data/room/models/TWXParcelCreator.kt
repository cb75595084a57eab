/*
 * Turns any class into a Parcelable by writing it as one Gson JSON string and reading it back as
 * the class given to the creator.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** Entities travel in Intents and Bundles as their JSON form. */
class TWXParcelCreator<T>(private val type: Class<T>) : Parcelable.Creator<T> {

    override fun createFromParcel(source: Parcel): T = GSON.fromJson(source.readString(), type)

    /**
     * The cast holds because Array.newInstance builds an array whose element type is exactly type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>

    companion object {
        private val GSON = Gson()

        @JvmStatic
        fun write(entity: Any, dest: Parcel) = dest.writeString(GSON.toJson(entity))
    }
}
