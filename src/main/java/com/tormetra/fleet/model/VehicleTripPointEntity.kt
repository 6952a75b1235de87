package com.tormetra.fleet.model

/**
 * Position tied to trip_id; only recorded_at may be null, and synced defaults to false.
 */
data class VehicleTripPointEntity(
    val id: Int = 0,
    val trip_id: Int,
    val latitude: Double,
    val longitude: Double,
    val recorded_at: String?,
    val synced: Boolean = false
)
