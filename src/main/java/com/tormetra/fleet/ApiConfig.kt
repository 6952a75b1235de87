package com.tormetra.fleet

/**
 * BASE_URL is read when a repository builds its client, so the JVM system property fleet.api.url
 * can point the app at another server.
 */
object ApiConfig {
    // Centralized API base. Change here if the server URL or scheme changes.
    val BASE_URL: String get() = System.getProperty("fleet.api.url") ?: "https://fleet-api.example/"
}
