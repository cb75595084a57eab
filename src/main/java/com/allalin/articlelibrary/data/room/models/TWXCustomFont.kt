package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.graphics.Typeface
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File

/** A font of the project (table fonts); its file is stored under the fonts folder by its id. */
@Entity(tableName = "fonts")
class TWXCustomFont {
    @PrimaryKey
    var id: String = ""
    @ColumnInfo(name = "project_id")
    var projectId: String? = null

    /**
     * Null while no file named by this font's id exists in the fonts folder; otherwise a new
     * Typeface is built from the file on every call.
     */
    fun getTypeface(context: Context): Typeface? {
        val file = File(TWXFileKit.fontsPath(context), id)
        return if (file.exists()) Typeface.createFromFile(file) else null
    }
}
