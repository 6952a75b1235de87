/*
 * Holds the status string the fleet API returns from its write calls.
 */
package com.tormetra.fleet.data

data class ApiStatus(val status: String)
