/*
 * Carries one vehicle trip with its times, start and end coordinates and mileage; every field
 * except vehicle_id is nullable, and id defaults to null.
 */
package com.tormetra.fleet.data

data class VehicleTripDto(
    val id: Int? = null,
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
    val status: String?
)
