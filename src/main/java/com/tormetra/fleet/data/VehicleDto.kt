/*
 * Vehicle record in which every field is nullable and only id may be left out, defaulting to null.
 */
package com.tormetra.fleet.data

data class VehicleDto(
    val id: Int? = null,
    val make: String?,
    val model: String?,
    val vehicle_number: String?,
    val vin: String?,
    val engine_number: String?,
    val mileage: Int?,
    val type: String?,
    val year: Int?,
    val fitness_expires: String?
)
