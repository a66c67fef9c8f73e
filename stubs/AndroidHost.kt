/*
 * STAND-IN for the part of Android's host that Robolectric leaves to its caller. Not part of the
 * app. It starts the launcher activity and each activity and service that the app starts (one
 * instance per service, later starts go to onStartCommand), answers permission dialogs as a user
 * who taps Allow (or Deny), finishes what the app finishes, and lets time pass on the main looper.
 */
package nl.bradetec.voltronjk.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class AndroidHost(private val allow: Boolean = true) {

    val app: Application = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** The permissions asked for, one dialog a line, in order. */
    val asked = mutableListOf<String>()

    /** The activity on top: the newest one not finishing. */
    val top: Activity? get() = activities.lastOrNull { !it.get().isFinishing }?.get()

    /** Running services by class. */
    fun <T : Service> service(cls: Class<T>): T? = cls.cast(services[cls.name]?.get())

    fun services() = services.keys.map { it.substringAfterLast('.') }

    /** Starts the app as the launcher does. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Runs the main looper for [ms] of its clock, then does what the app asked of the host. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        pump()
    }

    /** Stops every activity and service, as the system does when the app goes away. */
    fun shutdown() {
        activities.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        services.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pump() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedActivity ?: break
            if (i.action == ACTION_REQUEST_PERMISSIONS) answer(i) else start(i)
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
        }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /** Starts the activity that [intent] names. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val c = Robolectric.buildActivity(cls, intent)
        activities += c
        c.setup()
        return c.get()
    }

    /** The permission dialog: the asking activity pauses under it and resumes when it closes. */
    private fun answer(request: Intent) {
        val c = activities.last { !it.get().isFinishing }
        val perms = request.getStringArrayExtra(EXTRA_NAMES) ?: emptyArray()
        asked += perms.joinToString(",") { it.substringAfterLast('.') }
        if (allow) shadowOf(app).grantPermissions(*perms)
        val grants = IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        c.pause()
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_NAMES, perms).putExtra(EXTRA_RESULTS, grants))
        c.resume()
    }

    private companion object {
        const val ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
