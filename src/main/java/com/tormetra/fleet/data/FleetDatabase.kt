/*
 * Opens the fleet Room database, a file separate from the attendance one, with five entity tables,
 * each reached through its own DAO. One instance is shared across the process.
 */
package com.tormetra.fleet.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleIssue
import com.tormetra.fleet.model.VehicleReportEntity
import com.tormetra.fleet.model.VehicleTripEntity
import com.tormetra.fleet.model.VehicleTripPointEntity

/**
 * At version 1 with fallbackToDestructiveMigration, raising the version without migrations drops
 * and recreates all five tables, losing local data.
 */
@Database(entities = [VehicleEntity::class, VehicleIssue::class, VehicleTripEntity::class, VehicleTripPointEntity::class, VehicleReportEntity::class], version = 1)
abstract class FleetDatabase : RoomDatabase() {
    abstract fun vehicleDao(): VehicleDao
    abstract fun issueDao(): IssueDao
    abstract fun tripDao(): TripDao
    abstract fun pointDao(): TripPointDao
    abstract fun reportDao(): ReportDao

    companion object {
        @Volatile private var INSTANCE: FleetDatabase? = null
        /**
         * Same double-checked singleton as AppDatabase, built from the application context.
         */
        fun get(context: Context): FleetDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, FleetDatabase::class.java, "fleet.db")
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
        }
    }
}
