package com.tormetra.fleet.model

/**
 * vehicle_id is the only field without a default that cannot be null. driver_id may be null.
 */
data class VehicleIssue(
    val id: Int = 0,
    val vehicle_id: Int,
    val driver_id: Int?,
    val report_type: String?,
    val description: String?,
    val photo_path: String?,
    val synced: Boolean = false
)
