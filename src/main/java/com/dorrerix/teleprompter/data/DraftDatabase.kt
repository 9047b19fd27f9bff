package com.dorrerix.teleprompter.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Draft::class], version = 1, exportSchema = false)
abstract class DraftDatabase : RoomDatabase() {

    abstract fun draftDao(): DraftDao

    companion object {
        /**
         * Volatile makes a built instance visible to other threads before they take the lock.
         */
        @Volatile
        private var INSTANCE: DraftDatabase? = null

        fun getDatabase(context: Context): DraftDatabase {
            // The lock runs only while INSTANCE is null, and the null check is repeated inside it,
            // so two racing callers build only one database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context keeps an Activity from being held by the singleton.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    DraftDatabase::class.java,
                    "draft_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
