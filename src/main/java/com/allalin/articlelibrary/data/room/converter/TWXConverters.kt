/*
 * Room type converters for columns that hold types SQLite lacks. Dates become millisecond counts,
 * and string maps, colors, layer lists and table-of-contents styles become JSON through one shared
 * Gson. Each pair passes null through as null, except that a null map column reads back as an
 * empty map.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

// The style and library columns hold their values as JSON text.
private val gson = Gson()

/**
 * The reified TypeToken keeps the full generic type, so a list column comes back as TWXImageLayer,
 * TWXTextLayer or TWXLineLayer objects rather than Gson's generic maps.
 */
private inline fun <reified T> fromJson(json: String?): T? = json?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

object DateTypeConverter {
    /**
     * Null stays null; otherwise the value is milliseconds since the epoch, so 1500 becomes a Date
     * 1.5 seconds after it.
     */
    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time
}

object StringMapConverter {
    // Always a HashMap, since callers write into it (e.g. the price of a product).
    @TypeConverter
    fun toMap(json: String?): Map<String, String> = fromJson<HashMap<String, String>>(json) ?: HashMap()

    /**
     * A map read from a NULL column is empty, so saving it back writes {} rather than NULL.
     */
    @TypeConverter
    fun fromMap(map: Map<String, String>?): String? = map?.let { gson.toJson(it) }
}

object ColorStyleConverter {
    @TypeConverter
    fun toTWXColor(json: String?): TWXColor? = fromJson(json)

    @TypeConverter
    fun fromTWXColor(color: TWXColor?): String? = color?.let { gson.toJson(it) }
}

object ImageListLayerConverter {
    @TypeConverter
    fun toList(json: String?): List<TWXImageLayer>? = fromJson(json)

    @TypeConverter
    fun fromList(layers: List<TWXImageLayer>?): String? = layers?.let { gson.toJson(it) }
}

object ListTextLayerConverter {
    @TypeConverter
    fun toList(json: String?): List<TWXTextLayer>? = fromJson(json)

    @TypeConverter
    fun fromList(layers: List<TWXTextLayer>?): String? = layers?.let { gson.toJson(it) }
}

object ListLineLayerConverter {
    @TypeConverter
    fun toList(json: String?): List<TWXLineLayer>? = fromJson(json)

    @TypeConverter
    fun fromList(layers: List<TWXLineLayer>?): String? = layers?.let { gson.toJson(it) }
}

object TocStyleConverter {
    @TypeConverter
    fun toTocStyle(json: String?): TWXTocStyle? = fromJson(json)

    @TypeConverter
    fun fromTocStyle(style: TWXTocStyle?): String? = style?.let { gson.toJson(it) }
}
