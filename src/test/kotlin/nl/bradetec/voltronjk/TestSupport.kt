package nl.bradetec.voltronjk

import android.app.Application
import java.io.File
import java.util.Properties
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.JkSample
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.service.TrackingUploader
import nl.bradetec.voltronjk.stubs.JkBmsStandIn
import org.robolectric.RuntimeEnvironment

/** Sets a private field of one of the app's objects (a static field for a Kotlin object). */
fun setField(obj: Any, name: String, value: Any?) =
    obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(obj, value)

/** Moves a remembered "last time" field of [obj] [ms] into the past. */
fun ago(obj: Any, name: String, ms: Long) = setField(obj, name, System.currentTimeMillis() - ms)

/**
 * A new app process: Robolectric keeps the app's Kotlin objects from one test to the next,
 * where Android would start each run with fresh ones.
 */
fun freshProcess(): Application {
    val app = RuntimeEnvironment.getApplication()
    restartPrefs(app)
    DashState.clearBms("Waiting for JK BMS…")
    DashState.gpsLost()
    DashState.resetTrip()
    setField(DashState, "lastBmsSampleMs", 0L)
    setField(TrackingUploader, "lastSentMs", 0L)
    return app
}

/** Loads Prefs anew from storage, as the next start of the app does. */
fun restartPrefs(app: Application) {
    setField(Prefs, "sp", null)
    Prefs.init(app)
}

/** The stand-in BMS of stubs/bms.properties, with some values replaced. */
fun standIn(vararg values: Pair<String, String>) = JkBmsStandIn(Properties().apply {
    File("stubs/bms.properties").reader().use { load(it) }
    values.forEach { (k, v) -> setProperty(k, v) }
})

/** The stand-in's cell-info frame decoded as the app does. */
fun sample(vararg values: Pair<String, String>): JkSample =
    standIn(*values).let { JkBmsFrame.parse(it.cellInfoFrame(), JkBmsFrame.Protocol.valueOf(it.props.getProperty("layout")))!! }

/** Waits up to [ms] of real time for [cond], for the app's own threads. */
fun waitFor(ms: Long = 5_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
    return true
}
