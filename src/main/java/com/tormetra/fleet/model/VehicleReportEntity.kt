package com.tormetra.fleet.model

/**
 * Same fields as VehicleIssue, except status replaces photo_path. vehicle_id must always be given.
 */
data class VehicleReportEntity(
    val id: Int = 0,
    val vehicle_id: Int,
    val driver_id: Int?,
    val report_type: String?,
    val description: String?,
    val status: String?,
    val synced: Boolean = false
)
