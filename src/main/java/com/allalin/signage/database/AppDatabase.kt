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
            // Inside the lock INSTANCE is not read again, so two threads that both saw null will
            // each build an instance and the later one is stored.
            synchronized(this) {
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
