package com.tormetra.fleet.data

// Auth
data class LoginResponse(val token: String, val locations: List<LocationDto>?, val user: UserDto)
