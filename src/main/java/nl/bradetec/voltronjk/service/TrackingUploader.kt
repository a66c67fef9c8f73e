package nl.bradetec.voltronjk.service

import android.content.Context
import android.util.Log
import nl.bradetec.voltronjk.BuildConfig
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.Prefs
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends the car name and GPS position to the tracking server while tracking is on, at most once
 * per [MIN_INTERVAL_MS].
 */
object TrackingUploader {
    private const val TAG = "TrackingUploader"

    /** Shortest time between two uploads. */
    const val MIN_INTERVAL_MS = 15_000L
    private const val TIMEOUT_MS = 5_000

    @Volatile private var lastSentMs = 0L

    /** Posts the current position off the main thread when tracking is on, a fix is known and
     *  the interval has passed. A failed post is only logged; the next due fix tries again. */
    fun submitIfDue(ctx: Context) {
        if (!Prefs.trackingEnabled.value) return
        val lat = DashState.lat.value ?: return
        val lng = DashState.lng.value ?: return
        val now = System.currentTimeMillis()
        if (lastSentMs != 0L && now - lastSentMs < MIN_INTERVAL_MS) return
        lastSentMs = now
        val body = JSONObject()
            .put("car", Prefs.carName.value)
            .put("lat", lat)
            .put("lng", lng)
            .toString()
        Thread({ post(body) }, "tracking-upload").apply { isDaemon = true; start() }
    }

    private fun post(body: String) {
        try {
            val conn = URL(BuildConfig.TRACKING_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            conn.disconnect()
            if (code !in 200..299) Log.w(TAG, "tracking upload answered $code")
        } catch (e: Exception) {
            Log.w(TAG, "tracking upload failed: ${e.message}")
        }
    }
}
