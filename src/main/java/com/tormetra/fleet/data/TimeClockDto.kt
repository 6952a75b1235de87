package com.tormetra.fleet.data

// Attendance
data class TimeClockDto(
    val clock_type: String,
    val clocked_at: String,
    val lat: Double?,
    val lng: Double?
)
