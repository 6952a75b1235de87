/*
 * Stores attendance clock events locally and signs the user in against the server, falling back to
 * credentials kept on the device. A clock event takes the last known location, is inserted into
 * Room and then goes through sync, which flips each pending row's flag. Online login saves the
 * token, user id, a salted password hash and the authorized locations in the "auth" preferences.
 * offlineLogin later checks against those values for up to seven days. Every API request gets a
 * bearer header from the in-memory token or else the saved one.
 */
package com.tormetra.fleet.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.tormetra.fleet.ApiConfig
import com.tormetra.fleet.model.AttendanceRecord
import java.net.CookieManager
import java.net.CookiePolicy
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Suspend helper for Task<T> (GMS)
private suspend fun <T> Task<T>.await(): T? =
    suspendCancellableCoroutine { cont ->
        addOnCompleteListener { t ->
            if (t.isSuccessful) cont.resume(t.result, null)
            else cont.resume(null, null)
        }
    }

class AttendanceRepository(context: Context) {
    private val db: AttendanceDao = AppDatabase.get(context).attendanceDao()
    private val locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val prefs: SharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    /**
     * Seeded from preferences, so requests made before a fresh login still carry the saved token.
     */
    private var authToken: String? = prefs.getString("token", null)
    private var userId: Int = prefs.getInt("user_id", -1)
    private val gson = Gson()

    // Authorized locations saved at login
    fun getAuthorizedLocations(): List<LocationDto> {
        // A missing key, or JSON that Gson cannot parse, yields an empty list.
        val json = prefs.getString("locations", null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<LocationDto>::class.java).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private val api: ApiService = run {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        val cookieManager = CookieManager()
        // ACCEPT_ALL keeps every cookie the server sets in this manager's in-memory store, and
        // this client reuses them on later requests.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        val client = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                // When authToken is null, as after logout(), the token still stored in preferences
                // is sent.
                val tok = authToken ?: prefs.getString("token", null)
                if (!tok.isNullOrEmpty()) req.addHeader("Authorization", "Bearer $tok")
                chain.proceed(req.build())
            }
            .addInterceptor(logging)
            .build()

        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Any exception from the online call, whether a network failure, a non-2xx status raised by
     * Retrofit or a parse error, sends the same credentials to offlineLogin.
     */
    suspend fun login(email: String, password: String): Boolean =
        try {
            // Intentar login en línea
            val resp = api.login(mapOf("email" to email, "password" to password))
            // The in-memory fields are set before saving, so the interceptor sends the new token
            // on the very next request.
            authToken = resp.token
            userId = resp.user.id

            // Guardar credenciales y token para uso futuro
            saveCredentials(email, password, resp.token, resp.locations, resp.user.id)

            true
        } catch (e: Exception) {
            // Si falla el login en línea, intentar login offline
            offlineLogin(email, password)
        }

    suspend fun clock(type: String, photoPath: String?) {
        val loc = try {
            // The await helper returns null when the task fails; this catch covers exceptions
            // thrown when the request is made, such as a missing location permission.
            locationClient.lastLocation.await()
        } catch (e: Exception) {
            null
        }
        val record = AttendanceRecord(
            type = type,
            time = System.currentTimeMillis(),
            lat = loc?.latitude,
            lng = loc?.longitude,
            photoPath = photoPath
        )
        db.insert(record)
        sync()
    }

    suspend fun history(): List<AttendanceRecord> = db.getAll()

    suspend fun history(start: Long, end: Long): List<AttendanceRecord> =
        db.getRange(start, end)

    suspend fun lastEntrySince(since: Long): AttendanceRecord? =
        db.getLastSince(since)

    // -------------- Nómina --------------------
    suspend fun myPayslips(): List<PayslipDto> = withContext(Dispatchers.IO) {
        // Any failure yields an empty list, the same result as having no payslips.
        try {
            api.myPayslips()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getPayslipHtml(id: Int): String = withContext(Dispatchers.IO) {
        try {
            // string() reads the whole body into memory; any failure gives an empty string.
            api.payslipHtml(id).string()
        } catch (e: Exception) {
            ""
        }
    }

    // Marks every unsynced record as synced
    suspend fun sync() = withContext(Dispatchers.IO) {
        db.getUnsynced().forEach { rec ->
            db.markSynced(rec.id)
        }
    }

    /**
     * Only the in-memory token is cleared; preferences keep the token, hash and email.
     */
    fun logout() {
        authToken = null
    }

    suspend fun currentLocation(): Location? =
        try {
            locationClient.lastLocation.await()
        } catch (e: Exception) {
            null
        }

    private fun saveCredentials(email: String, password: String, token: String, locations: List<LocationDto>?, userId: Int) {
        // Each save draws a fresh salt, so the stored hash changes on every successful online
        // login.
        val hash = hashPassword(password)
        prefs.edit().apply {
            putString("token", token)
            putLong("token_time", System.currentTimeMillis())
            putString("email", email)
            putString("pass_hash", hash)
            putInt("user_id", userId)
            // A null or empty list removes the key, so getAuthorizedLocations then returns an
            // empty list.
            if (!locations.isNullOrEmpty()) putString("locations", gson.toJson(locations)) else remove("locations")
            apply()
        }
    }

    private fun offlineLogin(email: String, password: String): Boolean {
        val storedEmail = prefs.getString("email", null) ?: return false
        if (storedEmail != email) return false
        val storedHash = prefs.getString("pass_hash", null) ?: return false
        // 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms, seven days from the token_time of the last
        // online login.
        val ttl = 7 * 24 * 60 * 60 * 1000L
        val tokenTime = prefs.getLong("token_time", 0L)
        // A missing token_time reads as 0, so the difference exceeds the limit and offline login
        // fails.
        if (System.currentTimeMillis() - tokenTime > ttl) return false
        if (verifyPassword(password, email, storedHash)) {
            // A match against the unsalted SHA-256 format is rewritten as a PBKDF2 hash, so later
            // checks take the salted path.
            if (!storedHash.startsWith("pbkdf2$")) {
                prefs.edit().putString("pass_hash", hashPassword(password)).apply()
            }
            authToken = prefs.getString("token", null)
            userId = prefs.getInt("user_id", -1)
            return authToken != null
        }
        return false
    }

    /**
     * Hex SHA-256 of the input, 64 characters; verifyPassword passes it the password followed by
     * the email.
     */
    private fun hash(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun hashPassword(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iterations = 100_000
        // The result has four $-separated parts: pbkdf2, 100000, 32 hex characters of the 16-byte
        // salt, and 64 hex characters of the 256-bit derived key.
        return "pbkdf2\$$iterations\$${toHex(salt)}\$${toHex(pbkdf2(password, salt, iterations))}"
    }

    private fun verifyPassword(password: String, email: String, stored: String): Boolean {
        // Iterations and salt come from the stored string, so a hash saved with another iteration
        // count still verifies.
        val parts = stored.split("$")
        if (parts.size == 4 && parts[0] == "pbkdf2") {
            val iterations = parts[1].toIntOrNull() ?: return false
            if (iterations < 1) return false
            val salt = fromHex(parts[2]) ?: return false
            val expected = fromHex(parts[3]) ?: return false
            return MessageDigest.isEqual(pbkdf2(password, salt, iterations), expected)
        }
        // Any other shape is treated as the unsalted format: the hex SHA-256 of password + email,
        // compared byte for byte with the stored string.
        return MessageDigest.isEqual(hash(password + email).toByteArray(), stored.toByteArray())
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray {
        // 256 bits gives a 32-byte key; the finally clears the spec's password copy even when key
        // generation throws.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * %02x on a Byte prints two unsigned hex digits, so -1 becomes ff.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun fromHex(s: String): ByteArray? {
        // An odd length cannot form byte pairs, and a non-hex pair throws NumberFormatException;
        // both return null. For example, ff parses to 255 and toByte() gives -1, reversing toHex.
        if (s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (e: NumberFormatException) {
            null
        }
    }
}
