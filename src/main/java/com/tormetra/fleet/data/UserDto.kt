/*
 * A user reduced to a single integer id.
 */
package com.tormetra.fleet.data

data class UserDto(val id: Int)
