/*
 * Room entity for the vehicles table, one row per vehicle with nullable details; snake_case
 * property names become column names unchanged, and synced starts false.
 */
package com.tormetra.fleet.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicles")
data class VehicleEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val make: String?,
    val model: String?,
    val vehicle_number: String?,
    val vin: String?,
    val engine_number: String?,
    val mileage: Int?,
    val type: String?,
    val year: Int?,
    val fitness_expires: String?,
    val synced: Boolean = false
)
