/*
 * Holds one clock event's fields, with nullable latitude and longitude.
 */
package com.tormetra.fleet.data

data class ClockPayload(
    val user_id: Int,
    val clock_type: String,
    val lat: Double?,
    val lng: Double?,
    val security_type: String,
    val clocked_at: String
)
