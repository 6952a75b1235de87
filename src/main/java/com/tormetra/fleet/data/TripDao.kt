/*
 * Room access to stored vehicle trips, where synced 0 marks a trip not yet uploaded. getPending
 * lists those rows and markSynced sets one to 1, while end closes a trip and puts synced back to
 * 0, so the next getPending returns it again.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tormetra.fleet.model.VehicleTripEntity

@Dao
interface TripDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trip: VehicleTripEntity): Long

    @Query("SELECT * FROM vehicle_trips WHERE synced = 0")
    suspend fun getPending(): List<VehicleTripEntity>

    @Query("UPDATE vehicle_trips SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    /**
     * Replaces every column of the row matched by primary key, unlike end, which touches only the
     * closing fields.
     */
    @Update
    suspend fun update(trip: VehicleTripEntity)

    /**
     * Closes a trip: only the end fields and status change, and the trip is pending again.
     */
    @Query("UPDATE vehicle_trips SET end_time = :endTime, end_latitude = :endLatitude, end_longitude = :endLongitude, end_mileage = :endMileage, status = :status, synced = 0 WHERE id = :id")
    suspend fun end(id: Int, endTime: String?, endLatitude: Double?, endLongitude: Double?, endMileage: Int?, status: String?)

    @Query("DELETE FROM vehicle_trips")
    suspend fun clear()
}
