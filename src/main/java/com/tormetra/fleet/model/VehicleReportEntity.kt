/*
 * Room entity for the vehicle_reports table, shaped like VehicleIssue but holding a status string
 * instead of a photo path; synced defaults to false.
 */
package com.tormetra.fleet.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicle_reports")
data class VehicleReportEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val vehicle_id: Int,
    val driver_id: Int?,
    val report_type: String?,
    val description: String?,
    val status: String?,
    val synced: Boolean = false
)
