/*
 * Carries one vehicle report; vehicle_id is required, while id defaults to null.
 */
package com.tormetra.fleet.data

data class VehicleReportDto(
    val id: Int? = null,
    val vehicle_id: Int,
    val driver_id: Int?,
    val report_type: String?,
    val description: String?,
    val status: String?
)
