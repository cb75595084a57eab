/*
 * Declares the app's Room database: eight entity tables at schema version 23, with type converters
 * that store dates as millisecond counts and store maps, colors, layer lists and table-of-contents
 * styles as JSON text. Room generates the subclass that implements each abstract DAO getter.
 * TWXDatabaseHelper builds and holds the instance and registers the migrations that bring older
 * files up to this version. Callers reach the tables only through the DAOs returned here.
 */
package com.allalin.articlelibrary.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.allalin.articlelibrary.data.room.converter.ColorStyleConverter
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter
import com.allalin.articlelibrary.data.room.converter.ImageListLayerConverter
import com.allalin.articlelibrary.data.room.converter.ListLineLayerConverter
import com.allalin.articlelibrary.data.room.converter.ListTextLayerConverter
import com.allalin.articlelibrary.data.room.converter.StringMapConverter
import com.allalin.articlelibrary.data.room.converter.TocStyleConverter
import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionsDao
import com.allalin.articlelibrary.data.room.dao.TWXDurationsDao
import com.allalin.articlelibrary.data.room.dao.TWXFontsDao
import com.allalin.articlelibrary.data.room.dao.TWXItemDao
import com.allalin.articlelibrary.data.room.dao.TWXItemStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXProjectsDao
import com.allalin.articlelibrary.data.room.dao.items.TWXBrowseDao
import com.allalin.articlelibrary.data.room.dao.items.TWXBrowseDao_Impl
import com.allalin.articlelibrary.data.room.models.TWXAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Raising the version means adding a Migration in TWXDatabaseHelper that ends at the new number,
 * or Room refuses to open existing files. With exportSchema false, no schema file is written at
 * build time.
 */
@Database(
    entities = [TWXProject::class, TWXCollection::class, TWXContentItem::class, TWXItemStyle::class,
        TWXCollectionStyle::class, TWXCustomFont::class, TWXDuration::class, TWXAnalytics::class],
    version = 23,
    exportSchema = false
)
/**
 * Room applies these converters to the matching column types of every entity and DAO of this
 * database, not just to one table.
 */
@TypeConverters(
    DateTypeConverter::class, StringMapConverter::class, ColorStyleConverter::class, ImageListLayerConverter::class,
    ListTextLayerConverter::class, ListLineLayerConverter::class, TocStyleConverter::class
)
abstract class TWXDatabase : RoomDatabase() {
    abstract fun projectsDao(): TWXProjectsDao
    abstract fun collectionsDao(): TWXCollectionsDao
    abstract fun itemDao(): TWXItemDao
    abstract fun itemStyleDao(): TWXItemStyleDao
    abstract fun collectionStyleDao(): TWXCollectionStyleDao
    abstract fun fontsDao(): TWXFontsDao
    abstract fun durationsDao(): TWXDurationsDao
    abstract fun analytics(): TWXAnalyticsDao

    /**
     * Returns the same DAO as durationsDao.
     */
    fun durationDao(): TWXDurationsDao = durationsDao()

    // The browse queries are kept in their own implementation; Room does not generate one.
    fun browseDao(): TWXBrowseDao = TWXBrowseDao_Impl(this)
}
