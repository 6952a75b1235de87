/*
 * Room access to the vehicles table. getAll lists every vehicle alphabetically by make, while rows
 * with synced 0 are pending changes that markSynced clears one id at a time.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tormetra.fleet.model.VehicleEntity

@Dao
interface VehicleDao {
    @Query("SELECT * FROM vehicles ORDER BY make ASC")
    suspend fun getAll(): List<VehicleEntity>

    @Query("SELECT * FROM vehicles WHERE synced = 0")
    suspend fun getPending(): List<VehicleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vehicle: VehicleEntity): Long

    /**
     * Inserts the whole list, replacing any row whose key already exists; an empty list writes
     * nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(vehicles: List<VehicleEntity>)

    @Query("UPDATE vehicles SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    @Update
    suspend fun update(vehicle: VehicleEntity)

    @Query("DELETE FROM vehicles")
    suspend fun clear()
}
