// Stand-in for the Play services location client, whose host app isn't here: it answers the last
// known location from the platform LocationManager (null when there is none) through a real Task.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    val lastLocation: Task<Location>
        get() = try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val newest = lm.getProviders(false).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            Tasks.forResult<Location>(newest)
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
}
