/*
 * Opens the Room database file that holds attendance records, exposes its DAO, and shares one
 * instance across the process.
 */
package com.tormetra.fleet.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.tormetra.fleet.model.AttendanceRecord

/**
 * Raising the version without a migration makes fallbackToDestructiveMigration drop the table and
 * its records.
 */
@Database(entities = [AttendanceRecord::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun attendanceDao(): AttendanceDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two racing threads from both building an
         * instance; applicationContext keeps no Activity alive.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "attendance.db"
            ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
        }
    }
}
