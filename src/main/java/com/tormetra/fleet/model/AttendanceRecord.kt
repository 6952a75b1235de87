package com.tormetra.fleet.model

/**
 * Only type and time are required. lat and lng may be null, id defaults to 0 and synced to false.
 */
data class AttendanceRecord(
    val id: Int = 0,
    val type: String,
    val time: Long,
    val lat: Double?,
    val lng: Double?,
    val photoPath: String? = null,
    val synced: Boolean = false
)
