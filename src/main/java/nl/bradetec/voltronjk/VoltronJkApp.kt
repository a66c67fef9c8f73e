package nl.bradetec.voltronjk

import android.app.Application
import nl.bradetec.voltronjk.data.Prefs

/**
 * Application.onCreate runs before any activity or service is created, so Prefs is set up first.
 */
class VoltronJkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialise Prefs at application start
        Prefs.init(this)
    }
}
