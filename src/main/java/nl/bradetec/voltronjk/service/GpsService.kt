/*
 * Runs a foreground service that streams GPS fixes into DashState. onCreate makes the notification
 * channel, checks ACCESS_FINE_LOCATION, goes foreground and only then registers the listener on
 * the main looper. onDestroy removes the listener and calls DashState.gpsLost. The listener is the
 * only path for data: each fix is converted and passed on, and a disabled provider also calls
 * gpsLost. locationManager is set only after registration succeeds, so onDestroy unregisters only
 * what was registered.
 */
package nl.bradetec.voltronjk.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import nl.bradetec.voltronjk.data.DashState

/**
 * GPS speed and position. Asks the GPS provider for a fix about once a second and hands each
 * one to [DashState.ingestGps]; a disabled provider or a stopped service marks the speed invalid.
 */
class GpsService : Service() {

    companion object {
        private const val TAG = "VoltronJkGps"
        private const val CHANNEL_ID = "voltronjk_gps"
        /**
         * Notification id shared by both startForeground calls, so the permission notice and the
         * active notice use the same id.
         */
        private const val NOTIF_ID = 44
        /**
         * Asks for a fix at most every 1 000 ms. A minimum distance of 0 m means fixes keep coming
         * while the car stands still.
         */
        private const val MIN_TIME_MS = 1_000L
        private const val MIN_DISTANCE_M = 0f
    }

    private var locationManager: LocationManager? = null

    private val listener = object : LocationListener {
        // Runs on the main thread because of the looper given at registration. Without a speed, 0
        // km/h is sent; without an accuracy, null. Example: 12.5 m/s × 3.6 = 45 km/h.
        override fun onLocationChanged(loc: Location) {
            // Location speed is m/s; the dashboard works in km/h.
            DashState.ingestGps(
                loc.latitude, loc.longitude,
                if (loc.hasSpeed()) loc.speed * 3.6f else 0f,
                if (loc.hasAccuracy()) loc.accuracy else null,
            )
        }
        override fun onProviderDisabled(provider: String) {
            Log.w(TAG, "provider $provider disabled")
            DashState.gpsLost()
        }
        override fun onProviderEnabled(provider: String) {}
        @Deprecated("Still called below API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before the first startForeground, since both notifications are
        // built on CHANNEL_ID.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "GPS speed", NotificationManager.IMPORTANCE_LOW
        ))
        // Without the permission it still tries to show the foreground notice that asks for it,
        // ignoring any failure. It then stops and never registers for updates.
        if (!hasLocation()) {
            Log.w(TAG, "no ACCESS_FINE_LOCATION — bailing out cleanly")
            try { startForeground(NOTIF_ID, buildNotification("Location permission required")) }
            catch (_: Exception) {}
            stopSelf()
            return
        }
        try {
            startForeground(NOTIF_ID, buildNotification("GPS speed active"))
        } catch (se: SecurityException) {
            Log.e(TAG, "startForeground rejected", se)
            stopSelf()
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
                listener, Looper.getMainLooper())
            locationManager = lm
        } catch (e: Exception) {
            Log.w(TAG, "location updates refused: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky start lets the system recreate the service after it is killed; without the
        // permission it is not recreated.
        if (!hasLocation()) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        try { locationManager?.removeUpdates(listener) } catch (_: Exception) {}
        locationManager = null
        DashState.gpsLost()
        super.onDestroy()
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("VoltronJK · GPS")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
