/*
 * Room database holding the mirrored project tree, with one lazily opened process-wide instance.
 * getInstance opens it on first use with the application context and points
 * TWXContentItem.filesRoot at the app's files directory. peek lets code without a context reuse
 * the open instance. closeInstance closes it, so the next getInstance opens a fresh one;
 * TWXDatabaseHelper runs all access on its single database thread.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.allalin.articlelibrary.data.room.converter.ColorStyleConverter
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter
import com.allalin.articlelibrary.data.room.converter.ImageListLayerConverter
import com.allalin.articlelibrary.data.room.converter.ListLineLayerConverter
import com.allalin.articlelibrary.data.room.converter.ListTextLayerConverter
import com.allalin.articlelibrary.data.room.converter.StringMapConverter
import com.allalin.articlelibrary.data.room.converter.TocStyleConverter
import com.allalin.articlelibrary.data.room.dao.TWXCollectionStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionsDao
import com.allalin.articlelibrary.data.room.dao.TWXContentItemDao
import com.allalin.articlelibrary.data.room.dao.TWXItemStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXProjectsDao
import com.allalin.articlelibrary.data.room.dao.items.TWXBrowseDao
import com.allalin.articlelibrary.data.room.dao.items.TWXBrowseDao_Impl
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/** The local copy of the project tree ("articles.db"); rebuilt from the server, so no migrations. */
@Database(
    entities = [TWXProject::class, TWXCollection::class, TWXContentItem::class, TWXItemStyle::class, TWXCollectionStyle::class],
    version = 1,
    exportSchema = false
)
/**
 * These converters let the layer lists, colors, string maps, dates and TOC style of the entities
 * be stored in columns.
 */
@TypeConverters(
    ColorStyleConverter::class, DateTypeConverter::class, ImageListLayerConverter::class, ListLineLayerConverter::class,
    ListTextLayerConverter::class, StringMapConverter::class, TocStyleConverter::class
)
abstract class TWXDatabase : RoomDatabase() {
    abstract fun projectsDao(): TWXProjectsDao

    abstract fun collectionsDao(): TWXCollectionsDao

    abstract fun itemDao(): TWXContentItemDao

    abstract fun collectionStyleDao(): TWXCollectionStyleDao

    abstract fun itemStyleDao(): TWXItemStyleDao

    /** Not abstract: its implementation is the kept TWXBrowseDao_Impl, which Room must not generate again. */
    fun browseDao(): TWXBrowseDao = TWXBrowseDao_Impl(this)

    companion object {
        const val NAME = "articles.db"

        // Volatile plus the second null check inside synchronized gives double-checked locking, so
        // concurrent first callers build only one database.
        @Volatile
        private var instance: TWXDatabase? = null

        fun getInstance(context: Context): TWXDatabase = instance ?: synchronized(this) {
            // applicationContext is preferred so the singleton does not hold an Activity;
            // fallbackToDestructiveMigration drops and recreates the tables on a version change,
            // losing local-only fields until the next download.
            instance ?: Room.databaseBuilder(context.applicationContext ?: context, TWXDatabase::class.java, NAME)
                .fallbackToDestructiveMigration()
                .build()
                .also {
                    instance = it
                    // filesRoot is set only when a new instance is built, so each reopen points it
                    // at that context's files directory again.
                    TWXContentItem.filesRoot = (context.applicationContext ?: context).filesDir
                }
        }

        /** The open database, if any. */
        fun peek(): TWXDatabase? = instance

        // Synchronized with getInstance, so an open cannot interleave with the close; after this,
        // peek returns null until getInstance runs again.
        fun closeInstance() = synchronized(this) {
            instance?.close()
            instance = null
        }
    }
}
