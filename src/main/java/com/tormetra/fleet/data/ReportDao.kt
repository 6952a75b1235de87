/*
 * Room queue of vehicle reports: rows with synced 0 are pending, markSynced sets one id to 1, and
 * clear deletes every row.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tormetra.fleet.model.VehicleReportEntity

@Dao
interface ReportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(report: VehicleReportEntity): Long

    @Query("SELECT * FROM vehicle_reports WHERE synced = 0")
    suspend fun getPending(): List<VehicleReportEntity>

    @Query("UPDATE vehicle_reports SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    /**
     * Rewrites all columns of the row matched by primary key, so the entity's own synced value is
     * stored too.
     */
    @Update
    suspend fun update(report: VehicleReportEntity)

    @Query("DELETE FROM vehicle_reports")
    suspend fun clear()
}
