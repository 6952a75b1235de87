/*
 * Keeps fleet data in a local database and mirrors it to a REST server through Retrofit: writes
 * land locally first, then syncPending uploads every pending row and marks it synced only after
 * its upload call returns. Login saves a token and a credential hash in private shared
 * preferences. The HTTP interceptor reads that token for each request, and offlineLogin accepts
 * the same credentials without network for a limited time. startTrip and endTrip share the
 * "active_trip_id" preference and start or stop TripTrackerService. Vehicle reads come from the
 * server (listVehicles) or the local cache (getVehicles), and loadVehicles refreshes the cache
 * from the server.
 */
package com.tormetra.fleet.data

import android.content.Context
import com.tormetra.fleet.ApiConfig
import com.tormetra.fleet.TripTrackerService
import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleIssue
import com.tormetra.fleet.model.VehicleReportEntity
import com.tormetra.fleet.model.VehicleTripEntity
import com.tormetra.fleet.model.VehicleTripPointEntity
import java.net.CookieManager
import java.net.CookiePolicy
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FleetRepository(context: Context) {
    /**
     * Holds the application context rather than the caller's, so keeping the repository does not
     * pin an Activity; it is used for the preferences and to start or stop TripTrackerService.
     */
    private val context = context.applicationContext

    private val db = FleetDatabase.get(context)
    private val vehicleDao = db.vehicleDao()
    private val tripDao = db.tripDao()
    private val pointDao = db.pointDao()
    private val reportDao = db.reportDao()
    private val issueDao = db.issueDao()

    private val api: FleetApiService
    private val prefs = context.getSharedPreferences("fleet_auth", Context.MODE_PRIVATE)
    /**
     * Cached in memory from preferences at construction; userId stays -1 until a login has stored
     * one.
     */
    private var authToken: String? = prefs.getString("token", null)
    private var userId: Int = prefs.getInt("user_id", -1)

    init {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        // Cookies from any host are accepted and kept in this manager's in-memory store for the
        // client's lifetime.
        val cookieManager = CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }
        val client = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .addInterceptor { chain ->
                val reqBuilder = chain.request().newBuilder()
                // Falls back to preferences when the in-memory token is null, and adds the header
                // only for a non-empty token, so requests sent before any login go out without it.
                val currentToken = authToken ?: prefs.getString("token", null)
                if (!currentToken.isNullOrEmpty()) {
                    reqBuilder.addHeader("Authorization", "Bearer $currentToken")
                }
                chain.proceed(reqBuilder.build())
            }
            .addInterceptor(logging)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        api = retrofit.create(FleetApiService::class.java)
    }

    /**
     * Returns true after a server login and saves the token. A 401 or 403 returns false without
     * trying local data; any other HTTP error or exception defers to offlineLogin, which succeeds
     * only for the last email that logged in online within seven days.
     */
    suspend fun login(email: String, password: String): Boolean {
        try {
            val resp = api.login(mapOf("email" to email, "password" to password))
            authToken = resp.token
            userId = resp.user.id
            saveCredentials(email, password, resp.token, resp.user.id)
            return true
        } catch (e: HttpException) {
            // The server rejected these credentials - do not accept them locally
            if (e.code() == 401 || e.code() == 403) return false
            return offlineLogin(email, password)
        } catch (_: Exception) {
            // Request failed - fall back to the locally stored credentials
            return offlineLogin(email, password)
        }
    }


    suspend fun addVehicle(vehicle: VehicleEntity) {
        vehicleDao.insert(vehicle)
        syncPending()
    }

    /**
     * Maps server DTOs to entities already marked synced, with a missing id becoming 0. Any
     * failure, including no network, yields an empty list, so an empty result does not tell "no
     * vehicles" apart from "unreachable".
     */
    suspend fun listVehicles(): List<VehicleEntity> = withContext(Dispatchers.IO) {
        try {
            api.listVehicles().map { dto ->
                VehicleEntity(
                    id = dto.id ?: 0,
                    make = dto.make,
                    model = dto.model,
                    vehicle_number = dto.vehicle_number,
                    vin = dto.vin,
                    engine_number = dto.engine_number,
                    mileage = dto.mileage,
                    type = dto.type,
                    year = dto.year,
                    fitness_expires = dto.fitness_expires,
                    synced = true
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Refresh local cache from the server. */
    suspend fun loadVehicles() {
        withContext(Dispatchers.IO) {
            try {
                val remote = listVehicles()
                // listVehicles also returns an empty list on any failure, so an empty result never
                // clears the local cache. Vehicles not yet uploaded are put back after the server's,
                // under new ids, so they stay pending.
                if (remote.isNotEmpty()) {
                    // Pending rows must be read before clear(), which would otherwise drop them.
                    val pending = vehicleDao.getPending()
                    vehicleDao.clear()
                    remote.forEach { vehicleDao.insert(it) }
                    pending.forEach { vehicleDao.insert(it.copy(id = 0)) }
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Return vehicles currently stored in the local database. */
    suspend fun getVehicles(): List<VehicleEntity> = withContext(Dispatchers.IO) {
        vehicleDao.getAll()
    }

    suspend fun startTrip(trip: VehicleTripEntity): Int {
        // The new row id becomes the active trip id; toInt narrows the Long row id returned by the
        // insert.
        val id = tripDao.insert(trip).toInt()
        // Persisting the id lets endTrip find the open trip even after the app restarts.
        prefs.edit().putInt("active_trip_id", id).apply()
        TripTrackerService.start(context, id)
        return id
    }

    suspend fun endTrip(trip: VehicleTripEntity): Boolean {
        // The stored active trip id is used, not trip.id, so the caller's end fields are written
        // onto the trip that startTrip opened. This returns false when no trip is open.
        val id = prefs.getInt("active_trip_id", -1)
        if (id == -1) return false
        // The caller supplies only the end values and status; the start fields stay as startTrip
        // inserted them.
        tripDao.end(id, trip.end_time, trip.end_latitude, trip.end_longitude, trip.end_mileage, trip.status)
        prefs.edit().remove("active_trip_id").apply()
        TripTrackerService.stop(context)
        syncPending()
        return true
    }

    /** Update a trip in local storage and attempt to sync it. */
    suspend fun updateTrip(trip: VehicleTripEntity) {
        tripDao.update(trip)
        syncPending()
    }

    suspend fun addTripPoint(point: VehicleTripPointEntity) {
        pointDao.insert(point)
        syncPending()
    }

    suspend fun reportIssue(report: VehicleReportEntity) {
        reportDao.insert(report)
        syncPending()
    }

    /**
     * Upload a report immediately if possible otherwise store for later sync.
     */
    suspend fun submitIssue(issue: VehicleIssue) {
        // A null driver_id falls back to the logged-in userId, which is -1 when nobody has logged
        // in.
        val withUser = issue.copy(driver_id = issue.driver_id ?: userId)
        val success = try {
            api.createReport(withUser.toDto())
            true
        } catch (_: Exception) {
            false
        }
        // Only failed uploads are stored; syncPending later sends these issue rows and marks them
        // synced.
        if (!success) {
            issueDao.insert(withUser)
        }
    }

    suspend fun syncPending() = withContext(Dispatchers.IO) {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // Each table is uploaded row by row in this order: vehicles, trips, points, reports,
        // issues. A row whose call throws is skipped and stays pending for the next call, while
        // the remaining rows are still tried.
        vehicleDao.getPending().forEach { vehicle ->
            try {
                api.createVehicle(vehicle.toDto())
                vehicleDao.markSynced(vehicle.id)
            } catch (_: Exception) {
            }
        }

        tripDao.getPending().forEach { trip ->
            try {
                api.createTrip(trip.toDto(formatter))
                tripDao.markSynced(trip.id)
            } catch (_: Exception) {
            }
        }

        pointDao.getPending().forEach { point ->
            try {
                api.createTripPoint(point.toDto(formatter))
                pointDao.markSynced(point.id)
            } catch (_: Exception) {
            }
        }

        reportDao.getPending().forEach { report ->
            try {
                api.createReport(report.toDto())
                reportDao.markSynced(report.id)
            } catch (_: Exception) {
            }
        }

        // Issues go to the same createReport endpoint as reports; their DTO carries a null status.
        issueDao.getPending().forEach { issue ->
            try {
                api.createReport(issue.toDto())
                issueDao.markSynced(issue.id)
            } catch (_: Exception) {
            }
        }
    }

    private fun saveCredentials(email: String, password: String, token: String, userId: Int) {
        // The hash covers the password followed by the email; for example, password "abc" and
        // email "d@e" hash the string "abcd@e".
        val hash = hashPassword(password + email)
        // token_time records the login moment that offlineLogin's seven-day window is measured
        // from.
        prefs.edit()
            .putString("token", token)
            .putLong("token_time", System.currentTimeMillis())
            .putString("email", email)
            .putString("pass_hash", hash)
            .putInt("user_id", userId)
            .apply()
    }

    private fun offlineLogin(email: String, password: String): Boolean {
        val storedEmail = prefs.getString("email", null) ?: return false
        if (storedEmail != email) return false
        val storedHash = prefs.getString("pass_hash", null) ?: return false
        // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
        val timeout = 7L * 24 * 60 * 60 * 1000
        val tokenTime = prefs.getLong("token_time", 0L)
        // A missing token_time defaults to 0, so the elapsed time far exceeds the window and
        // offline login fails.
        if (System.currentTimeMillis() - tokenTime > timeout) return false
        val hash = hashPassword(password + email)
        if (storedHash != hash) return false
        // Restores the token and user id so later requests carry the header again; the result is
        // false if no token was saved.
        authToken = prefs.getString("token", null)
        userId = prefs.getInt("user_id", -1)
        return authToken != null
    }

    private fun hashPassword(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest yields a
        // 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}

/**
 * The id is sent as null, so the server gives the record its own id.
 */
private fun VehicleEntity.toDto() = VehicleDto(
    id = null,
    make = make, model = model, vehicle_number = vehicle_number, vin = vin,
    engine_number = engine_number, mileage = mileage, type = type,
    year = year, fitness_expires = fitness_expires
)

/**
 * The reverse of VehicleEntity.toDto: a missing server id becomes 0, and the entity is marked
 * synced because it came from the server.
 */
private fun VehicleDto.toEntity() = VehicleEntity(
    id = id ?: 0,
    make = make, model = model, vehicle_number = vehicle_number, vin = vin,
    engine_number = engine_number, mileage = mileage, type = type,
    year = year, fitness_expires = fitness_expires, synced = true
)

// The formatter is accepted but not used; dates are already stored as strings.
private fun VehicleTripEntity.toDto(fmt: SimpleDateFormat) = VehicleTripDto(
    id = null,
    vehicle_id = vehicle_id,
    trip_date = trip_date,
    start_time = start_time,
    end_time = end_time,
    start_latitude = start_latitude,
    start_longitude = start_longitude,
    end_latitude = end_latitude,
    end_longitude = end_longitude,
    start_mileage = start_mileage,
    end_mileage = end_mileage,
    status = status
)

/**
 * The id is sent as null, and trip_id and recorded_at are copied exactly as stored locally.
 */
private fun VehicleTripPointEntity.toDto(fmt: SimpleDateFormat) = VehicleTripPointDto(
    id = null,
    trip_id = trip_id,
    latitude = latitude,
    longitude = longitude,
    recorded_at = recorded_at
)

private fun VehicleReportEntity.toDto() = VehicleReportDto(
    id = null,
    vehicle_id = vehicle_id,
    driver_id = driver_id,
    report_type = report_type,
    description = description,
    status = status
)

/**
 * VehicleIssue maps onto the report DTO, with status always sent as null.
 */
private fun VehicleIssue.toDto() = VehicleReportDto(
    id = null,
    vehicle_id = vehicle_id,
    driver_id = driver_id,
    report_type = report_type,
    description = description,
    status = null
)
