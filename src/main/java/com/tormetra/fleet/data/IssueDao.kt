/*
 * Room access to stored vehicle issues: rows with synced 0 are pending, markSynced sets one row's
 * flag to 1, and clear deletes every row.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tormetra.fleet.model.VehicleIssue

@Dao
interface IssueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(issue: VehicleIssue): Long

    @Query("SELECT * FROM vehicle_issues WHERE synced = 0")
    suspend fun getPending(): List<VehicleIssue>

    @Query("UPDATE vehicle_issues SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    @Query("DELETE FROM vehicle_issues")
    suspend fun clear()
}
