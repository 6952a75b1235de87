/*
 * Runs as a foreground service that reads the fused provider's last known location every two
 * minutes and hands each fix, stamped with the current trip id and local time, to the repository's
 * addTripPoint. The trip id is first read from shared preferences in onCreate. It is then replaced
 * by any valid id in the start intent. The polling coroutine reads the field on every pass, so
 * later points carry the newer id. Destroying the service cancels the scope, which ends the loop.
 */
package com.tormetra.fleet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.tormetra.fleet.data.FleetRepository
import com.tormetra.fleet.model.VehicleTripPointEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TripTrackerService : Service() {
    companion object {
        const val EXTRA_TRIP_ID = "trip_id"
        const val NOTIF_ID = 1

        /**
         * startForegroundService obliges the service to call startForeground shortly after it
         * starts, which onCreate does before tracking begins.
         */
        fun start(context: Context, tripId: Int) {
            val i = Intent(context, TripTrackerService::class.java)
            i.putExtra(EXTRA_TRIP_ID, tripId)
            ContextCompat.startForegroundService(context, i)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TripTrackerService::class.java))
        }
    }

    private lateinit var repo: FleetRepository
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * -1 means no trip; it stays -1 only when neither the preference nor the start intent supplies
     * an id.
     */
    private var tripId: Int = -1
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    override fun onCreate() {
        super.onCreate()
        repo = FleetRepository(this)
        tripId = getSharedPreferences("fleet_auth", Context.MODE_PRIVATE)
            .getInt("active_trip_id", -1)
        startForeground(NOTIF_ID, buildNotification())
        startTracking()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate has already run, so any extra other than -1 overrides the id read from
        // preferences; a null intent, as a START_STICKY restart delivers, keeps that preference
        // id.
        intent?.getIntExtra(EXTRA_TRIP_ID, -1)?.let { if (it != -1) tripId = it }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startTracking() {
        scope.launch {
            // The formatter is created inside the coroutine, so only this loop uses it; it writes
            // local time to the second with no zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            while (isActive) {
                // A null location skips the insert for this pass, and the loop still waits before
                // trying again.
                val loc: Location? = locationClient.lastLocation.awaitResult()
                loc?.let {
                    val pt = VehicleTripPointEntity(
                        trip_id = tripId,
                        latitude = it.latitude,
                        longitude = it.longitude,
                        recorded_at = sdf.format(Date())
                    )
                    repo.addTripPoint(pt)
                }
                // 2 * 60 * 1000 = 120,000 ms; delay is cancellable, so scope.cancel() in onDestroy
                // ends the loop here.
                delay(2 * 60 * 1000)
            }
        }
    }

    private fun buildNotification(): Notification {
        val channelId = "trip_tracker"
        // Channels exist only from API 26, where a foreground notification must name one; creating
        // a channel with an existing id does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Trip Tracking", NotificationManager.IMPORTANCE_LOW)
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Tracking Trip")
            .setContentText("Recording location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
    }
}
