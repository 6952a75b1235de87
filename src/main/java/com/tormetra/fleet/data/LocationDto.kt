/*
 * Holds one coordinate pair and a radius that may be absent.
 */
package com.tormetra.fleet.data

data class LocationDto(val lat: Double, val lng: Double, val radius: Int?)
