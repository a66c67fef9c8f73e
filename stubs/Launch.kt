/*
 * THE START of the app under Robolectric, its Android host here. Not part of the app; the plain
 * test run leaves it out. It boots the app from its launcher SplashActivity through AndroidHost,
 * puts the BMS stand-in on the air, runs the tracking-server stand-in, places one battery widget,
 * feeds the GPS host one fix a second from a track file and does a list of taps as a person would.
 * It writes PNGs of the screen and the widget into target/launch/ and prints what the app shows.
 *
 *   mvn test -Dtest=Launch -Dbms=stubs/bms.properties -Dtrack=stubs/track.csv -Dseconds=40 \
 *       -Dtaps="Settings;Scan;JK-BD6A20S10P;Back"
 *
 * taps: ';'-separated visible labels or content descriptions, clicked in order, one every 2.5 s
 * once the dashboard is up; "label=text" types text into the field with that label.
 */
package nl.bradetec.voltronjk.stubs

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import nl.bradetec.voltronjk.R
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.widget.BatteryWidgetProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xhdpi")
class Launch {

    @get:Rule val compose = createEmptyComposeRule()

    private val out = File("target/launch").apply { mkdirs() }
    private val t0 = System.currentTimeMillis()
    private lateinit var host: AndroidHost

    @Test
    fun run() {
        val bms = JkBmsStandIn.load(System.getProperty("bms", "stubs/bms.properties"))
        val track = File(System.getProperty("track", "stubs/track.csv")).readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val seconds = System.getProperty("seconds", "40").toLong()
        val taps = System.getProperty("taps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }

        TrackingServerStandIn().use {
            bms.putOnAir()
            host = AndroidHost()
            val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
            val widgetId = widgets.createWidget(BatteryWidgetProvider::class.java, R.layout.widget_battery)
            val gps = shadowOf(host.app.getSystemService(LocationManager::class.java))

            // Until MainActivity is up, frames wait for the clock, so that the splash's endless
            // animator cannot move Robolectric's clock ahead; Compose's test clock runs after.
            ShadowChoreographer.setPaused(true)
            host.launch()
            host.idle(800); shot("1-splash-logo")
            host.idle(1400); shot("2-splash-scanner")
            host.idle(1000)
            ShadowChoreographer.setPaused(false)
            say("opened ${host.top?.javaClass?.simpleName}; services: ${host.services()}")
            shot("3-start")

            var status = ""
            var last = System.currentTimeMillis()
            val start = last
            var fixes = 0
            var nextTap = start + 2500
            var tapped = 0
            while (System.currentTimeMillis() - start < seconds * 1000) {
                Thread.sleep(50)
                val now = System.currentTimeMillis()
                host.idle(now - last)
                compose.waitForIdle()
                last = now
                DashState.bmsStatus.value.let { if (it != status) { status = it; say("status: $it") } }
                if (fixes < track.size && now - start >= fixes * 1000L) gps.simulateLocation(fix(track[fixes++]))
                if (tapped < taps.size && now >= nextTap) {
                    tap(taps[tapped++])
                    shot("4-tap-$tapped")
                    nextTap = System.currentTimeMillis() + 2500
                }
            }
            shot("5-end")
            say("status line: ${DashState.bmsStatus.value}")
            say("settings: bound ${Prefs.bleBoundName.value} ${Prefs.bleBoundMac.value}, protocol ${Prefs.protocolVersion.value}, " +
                "cells ${Prefs.cellCount.value}, tracking ${Prefs.trackingEnabled.value}, car '${Prefs.carName.value}', " +
                "learned %.1f Wh/km from %.1f Wh over %.3f km".format(Prefs.learnedWhPerKm.value, Prefs.learnedTotalWh.value, Prefs.learnedTotalKm.value))
            report(widgetId, "6-widget")
            // Then the car is parked: the GPS provider goes off and the BMS drops the link.
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            bms.mute = true
            bms.disconnect()
            host.idle(100)
            compose.waitForIdle()
            say("GPS provider off, BMS link dropped; status line: ${DashState.bmsStatus.value}")
            shot("7-parked")
            report(widgetId, "8-widget-parked")
            host.shutdown()
        }
    }

    /** Prints what the dashboard and the widget show and saves a PNG of the widget. */
    private fun report(widgetId: Int, widgetPng: String) {
        say("screen shows: " + screenTexts().joinToString(" | "))
        val widget = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId)!!
        draw(widget, 240, 120, widgetPng)
        say("widget shows: " + listOf(R.id.w_soc, R.id.w_voltage, R.id.w_range, R.id.w_speed)
            .joinToString(" | ") { widget.requireViewById<android.widget.TextView>(it).text })
    }

    private fun fix(line: String) = line.split(',').map { it.trim() }.let { p ->
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p[0].toDouble()
            longitude = p[1].toDouble()
            speed = p[2].toFloat() / 3.6f
            if (p.size > 3) accuracy = p[3].toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
    }

    private fun tap(step: String) {
        val label = step.substringBefore('=')
        if ('=' in step) {
            compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(step.substringAfter('='))
        } else {
            val node = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst()
            // A person scrolls to a control below the fold first.
            runCatching { node.performScrollTo() }
            node.performClick()
        }
        host.idle()
        compose.waitForIdle()
        say("tap: $step")
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun shot(name: String) {
        host.idle(20) // a frame, so that a new window is laid out
        val root = host.top?.window?.decorView ?: return
        draw(root, 0, 0, name)
    }

    /** Draws [view] into a PNG; a view that is not laid out yet gets [wDp] x [hDp]. */
    private fun draw(view: View, wDp: Int, hDp: Int, name: String) {
        if (view.width == 0) {
            val d = view.resources.displayMetrics.density
            view.measure(View.MeasureSpec.makeMeasureSpec((wDp * d).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((hDp * d).toInt(), View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val f = File(out, "$name.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("png: ${f.path}")
    }

    private fun say(s: String) = println("[%5.1f s] %s".format((System.currentTimeMillis() - t0) / 1000.0, s))
}
