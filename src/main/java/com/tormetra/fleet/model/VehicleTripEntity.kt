package com.tormetra.fleet.model

/**
 * Trip record; id defaults to 0, synced to false, and every field but vehicle_id may be null.
 */
data class VehicleTripEntity(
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
