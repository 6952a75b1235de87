/*
 * Carries one latitude/longitude point tagged with trip_id; only id and recorded_at may be null.
 */
package com.tormetra.fleet.data

data class VehicleTripPointDto(
    val id: Int? = null,
    val trip_id: Int,
    val latitude: Double,
    val longitude: Double,
    val recorded_at: String?
)
