package com.allalin.signage.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.allalin.signage.model.LogModel
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.TimeData

/**
 * Raising version with no migration wipes every table, because of the destructive fallback below.
 */
@Database(
    entities = [LogModel::class,
               PlaylistData::class,
               TimeData::class], version = 7,
    exportSchema = false
)

abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked singleton: the volatile read skips the lock once an instance exists.
         */
        fun getDatabase(context: Context): AppDatabase {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            // INSTANCE is read again inside the lock, so two threads that both saw null share the
            // instance that the first one built.
            synchronized(this) {
                INSTANCE?.let { return it }
                // The application context is passed so the database never holds on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                )
                    .fallbackToDestructiveMigration() // Recreate the database when no migration exists
                    .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
