/*
 * Room table row for one vehicle trip: start and end times, coordinates, mileage and status.
 */
package com.tormetra.fleet.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, an id of 0 counts as unset, so Room assigns the key on insert.
 */
@Entity(tableName = "vehicle_trips")
data class VehicleTripEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val vehicle_id: Int,
    val trip_date: String?,
    val start_time: String?,
    val end_time: String?,
    val start_latitude: Double?,
    val start_longitude: Double?,
    val end_latitude: Double?,
    val end_longitude: Double?,
    val start_mileage: Int?,
    val end_mileage: Int?,
    val status: String?,
    val synced: Boolean = false
)
