/*
 * Declares Retrofit calls for four fleet resources: vehicles, trips, trip points and reports. Each
 * follows one pattern: GET lists the resource, POST creates one, and PUT and DELETE address a
 * single row by the id in the path. Every write returns an ApiStatus. A login call is included
 * alongside them.
 */
package com.tormetra.fleet.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface FleetApiService {
    /**
     * Only the vehicle list takes a filter; when updatedSince is null Retrofit leaves the query
     * parameter out of the URL.
     */
    @GET("vehicles")
    suspend fun listVehicles(@Query("updatedSince") updatedSince: String? = null): List<VehicleDto>

    @POST("vehicles")
    suspend fun createVehicle(@Body vehicle: VehicleDto): ApiStatus

    @PUT("vehicles/{id}")
    suspend fun updateVehicle(@Path("id") id: Int, @Body vehicle: VehicleDto): ApiStatus

    @DELETE("vehicles/{id}")
    suspend fun deleteVehicle(@Path("id") id: Int): ApiStatus

    // Trips
    @GET("vehicle_trips")
    suspend fun listTrips(): List<VehicleTripDto>

    @POST("vehicle_trips")
    suspend fun createTrip(@Body trip: VehicleTripDto): ApiStatus

    /**
     * Update sends the whole DTO as the body, and the path id selects which row it replaces.
     */
    @PUT("vehicle_trips/{id}")
    suspend fun updateTrip(@Path("id") id: Int, @Body trip: VehicleTripDto): ApiStatus

    @DELETE("vehicle_trips/{id}")
    suspend fun deleteTrip(@Path("id") id: Int): ApiStatus

    // Trip points
    @GET("vehicle_trip_points")
    suspend fun listTripPoints(): List<VehicleTripPointDto>

    @POST("vehicle_trip_points")
    suspend fun createTripPoint(@Body point: VehicleTripPointDto): ApiStatus

    @PUT("vehicle_trip_points/{id}")
    suspend fun updateTripPoint(@Path("id") id: Int, @Body point: VehicleTripPointDto): ApiStatus

    @DELETE("vehicle_trip_points/{id}")
    suspend fun deleteTripPoint(@Path("id") id: Int): ApiStatus

    // Reports
    @GET("vehicle_reports")
    suspend fun listReports(): List<VehicleReportDto>

    @POST("vehicle_reports")
    suspend fun createReport(@Body report: VehicleReportDto): ApiStatus

    @PUT("vehicle_reports/{id}")
    suspend fun updateReport(@Path("id") id: Int, @Body report: VehicleReportDto): ApiStatus

    @DELETE("vehicle_reports/{id}")
    suspend fun deleteReport(@Path("id") id: Int): ApiStatus

    /**
     * Same path, body type and response type as ApiService.login.
     */
    @POST("users/login")
    suspend fun login(@Body creds: Map<String, String>): LoginResponse
}
