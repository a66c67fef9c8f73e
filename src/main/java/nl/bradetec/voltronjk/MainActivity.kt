package nl.bradetec.voltronjk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.service.GpsService
import nl.bradetec.voltronjk.service.JkBleService
import nl.bradetec.voltronjk.service.TrackingUploader

/**
 * Entry screen. It asks for Bluetooth, location and notification permissions, starts the BLE and
 * GPS services once allowed, and shows the Compose UI.
 */
class MainActivity : ComponentActivity() {

    /**
     * Launchers are registered as properties because registration must happen before the activity
     * is started.
     */
    private val gpsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startGps(); requestNotifications() }

    private val blePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> if (grants.values.all { it }) maybeStartBle(); requestGps() }

    // The result is ignored, so a refusal changes nothing here.
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialise Prefs
        Prefs.init(this)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Request BLE permissions then start service. Android cancels a permission request made
        // while another one is showing, so the location and notification requests follow it one
        // at a time (requestGps, then requestNotifications).
        requestBleAndStart()

        // Submit the tracking position whenever the latitude changes
        lifecycleScope.launch {
            // Each value from DashState.lat triggers a submit attempt, and submitIfDue decides
            // whether to send. The collector is cancelled with lifecycleScope when the activity is
            // destroyed.
            DashState.lat.collect {
                TrackingUploader.submitIfDue(this@MainActivity)
            }
        }

        // The Compose UI is set after the permission requests are launched. The dialogs appear
        // over it.
        setContent {
            VoltronApp()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attempt BLE service start on every resume
        maybeStartBle()
    }

    private fun requestBleAndStart() {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            emptyArray()

        // Below Android 12 the array is empty, so any() is false and the service starts without a
        // request.
        val missing = needed.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing) {
            blePermissionLauncher.launch(needed)
        } else {
            maybeStartBle()
            requestGps()
        }
    }

    private fun requestGps() {
        // Request location permission then start GPS service
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            startGps()
            requestNotifications()
        } else {
            gpsPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun requestNotifications() {
        // Request POST_NOTIFICATIONS on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun maybeStartBle() {
        // On Android 12+ the BLE service needs BLUETOOTH_CONNECT before it is started
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the service is not started, and the status text tells the
            // user what is missing.
            DashState.setBmsStatus("Bluetooth permission needed — open Settings → BMS")
            return
        }
        startService(Intent(this, JkBleService::class.java))
    }

    private fun startGps() {
        startService(Intent(this, GpsService::class.java))
    }
}
