/*
 * Room queue of recorded trip points: getPending returns unsynced points, oldest recorded_at
 * first, and markSynced flags a single point by id.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tormetra.fleet.model.VehicleTripPointEntity

@Dao
interface TripPointDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: VehicleTripPointEntity): Long

    /**
     * Rows that share a recorded_at value come back in no defined order.
     */
    @Query("SELECT * FROM vehicle_trip_points WHERE synced = 0 ORDER BY recorded_at ASC")
    suspend fun getPending(): List<VehicleTripPointEntity>

    @Query("UPDATE vehicle_trip_points SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    @Query("DELETE FROM vehicle_trip_points")
    suspend fun clear()
}
