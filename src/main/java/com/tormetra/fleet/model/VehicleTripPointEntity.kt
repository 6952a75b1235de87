/*
 * Room table row for one recorded position, tied to a trip by trip_id.
 */
package com.tormetra.fleet.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate it.
 */
@Entity(tableName = "vehicle_trip_points")
data class VehicleTripPointEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val trip_id: Int,
    val latitude: Double,
    val longitude: Double,
    val recorded_at: String?,
    val synced: Boolean = false
)
