package com.tormetra.fleet.data

import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleIssue
import com.tormetra.fleet.model.VehicleReportEntity
import com.tormetra.fleet.model.VehicleTripEntity
import com.tormetra.fleet.model.VehicleTripPointEntity

import java.text.SimpleDateFormat

/**
 * The local id is never sent; the outgoing copy always carries a null id.
 */
private fun VehicleEntity.toDto() = VehicleDto(
    id = null,
    make = make, model = model, vehicle_number = vehicle_number, vin = vin,
    engine_number = engine_number, mileage = mileage, type = type,
    year = year, fitness_expires = fitness_expires
)

/**
 * Rows built from server data are marked synced, so getPending never queues them again; a null id
 * becomes 0.
 */
private fun VehicleDto.toEntity() = VehicleEntity(
    id = id ?: 0,
    make = make, model = model, vehicle_number = vehicle_number, vin = vin,
    engine_number = engine_number, mileage = mileage, type = type,
    year = year, fitness_expires = fitness_expires, synced = true
)

// The formatter is accepted but not used; dates are already stored as strings.
private fun VehicleTripEntity.toDto(fmt: SimpleDateFormat) = VehicleTripDto(
    id = null,
    vehicle_id = vehicle_id,
    trip_date = trip_date,
    start_time = start_time,
    end_time = end_time,
    start_latitude = start_latitude,
    start_longitude = start_longitude,
    end_latitude = end_latitude,
    end_longitude = end_longitude,
    start_mileage = start_mileage,
    end_mileage = end_mileage,
    status = status
)

private fun VehicleTripPointEntity.toDto(fmt: SimpleDateFormat) = VehicleTripPointDto(
    id = null,
    trip_id = trip_id,
    latitude = latitude,
    longitude = longitude,
    recorded_at = recorded_at
)

private fun VehicleReportEntity.toDto() = VehicleReportDto(
    id = null,
    vehicle_id = vehicle_id,
    driver_id = driver_id,
    report_type = report_type,
    description = description,
    status = status
)

/**
 * Issues go out as the same report DTO as reports, with status always null.
 */
private fun VehicleIssue.toDto() = VehicleReportDto(
    id = null,
    vehicle_id = vehicle_id,
    driver_id = driver_id,
    report_type = report_type,
    description = description,
    status = null
)
