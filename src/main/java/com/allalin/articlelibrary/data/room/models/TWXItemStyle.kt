/*
 * Room entity keyed by id and grouped by project_id; spans and row height are plain REAL columns
 * that default to 0.0, while the color, the layer lists and the toc style are object columns Room
 * can only store through type converters. transformString returns null for null text and the text
 * unchanged for any transform name it does not know; titlecase splits on single spaces, so "hELLO
 * wORLD" becomes "Hello  World" with the empty middle piece kept.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import java.util.Locale

/** How a cell of a content item is drawn, as layers (table item_styles). */
@Entity(tableName = "item_styles")
class TWXItemStyle : TWXIStyle {
    @PrimaryKey
    var id: String = ""
    /**
     * The Kotlin name colSpan maps to the column coll_span, so raw queries must use coll_span.
     */
    @ColumnInfo(name = "coll_span")
    var colSpan: Double = 0.0
    @ColumnInfo(name = "project_id")
    var projectId: String? = null
    @ColumnInfo(name = "row_span")
    var rowSpan: Double = 0.0
    @ColumnInfo(name = "row_height")
    var rowHeight: Double = 0.0
    @ColumnInfo(name = "background_color")
    var backgroundColor: TWXColor? = null
    @ColumnInfo(name = "image_layers")
    var imageLayers: List<TWXImageLayer>? = null
    @ColumnInfo(name = "text_layers")
    var textLayers: List<TWXTextLayer>? = null
    @ColumnInfo(name = "line_layers")
    var lineLayers: List<TWXLineLayer>? = null
    /**
     * Uses the same TWXTextLayer type as textLayers but is kept in its own status_layers column.
     */
    @ColumnInfo(name = "status_layers")
    var statusLayers: List<TWXTextLayer>? = null
    @ColumnInfo(name = "toc_style")
    var tocStyle: TWXTocStyle? = null

    /** Applies a text transform of the style ("lowercase", "uppercase" or "titlecase"). */
    fun transformString(text: String?, transform: String): String? = when (transform) {
        "lowercase" -> text?.lowercase(Locale.getDefault())
        "uppercase" -> text?.uppercase(Locale.getDefault())
        "titlecase" -> text?.split(" ")?.joinToString(" ") { word -> word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) } }
        else -> text
    }
}
