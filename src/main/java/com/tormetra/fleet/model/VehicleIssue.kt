/*
 * Room entity for the vehicle_issues table: a report against vehicle_id with optional driver,
 * type, description and photo path, unsynced by default.
 */
package com.tormetra.fleet.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicle_issues")
data class VehicleIssue(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val vehicle_id: Int,
    val driver_id: Int?,
    val report_type: String?,
    val description: String?,
    val photo_path: String?,
    val synced: Boolean = false
)
