package com.tormetra.fleet

/**
 * BASE_URL is const, so its value is inlined into callers at compile time.
 */
object ApiConfig {
    // Centralized API base. Change here if the server URL or scheme changes.
    const val BASE_URL: String = "https://fleet-api.example/"
}
