/*
 * Places BatteryWidgetProvider's widget through the shadow AppWidgetManager and reads its views
 * before and after a sample and a GPS fix. The widget is refreshed by pokeAll after DashState
 * changes, and getViewFor is read again to get the updated view.
 */
package nl.bradetec.voltronjk.widget

import android.appwidget.AppWidgetManager
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView
import nl.bradetec.voltronjk.MainActivity
import nl.bradetec.voltronjk.R
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.sample
import nl.bradetec.voltronjk.ui.theme.Ok
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11: the widget shows the sample and the speed, and opens the app. */
@RunWith(RobolectricTestRunner::class)
class BatteryWidgetProviderTest {

    @Test
    fun showsSocVoltageRangeAndSpeedAndOpensTheApp() {
        val app = freshProcess()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(BatteryWidgetProvider::class.java, R.layout.widget_battery)
        val view = widgets.getViewFor(id)!!
        fun text(v: Int) = view.requireViewById<TextView>(v).text.toString()
        // Before any data, all four fields show a dash.
        assertEquals(listOf("—", "—", "—", "—"), listOf(text(R.id.w_soc), text(R.id.w_voltage), text(R.id.w_range), text(R.id.w_speed)))
        DashState.ingest(sample())
        DashState.ingestGps(52.0, 4.0, 36f, 4f)
        BatteryWidgetProvider.pokeAll(app)
        val now = widgets.getViewFor(id)!!
        fun now(v: Int) = now.requireViewById<TextView>(v).text.toString()
        // The voltage has one decimal here, 52.9V, and range and speed carry their units.
        assertEquals(listOf("76%", "52.9V", "57 km", "36 km/h"), listOf(now(R.id.w_soc), now(R.id.w_voltage), now(R.id.w_range), now(R.id.w_speed)))
        // At 76 % the battery icon is tinted with the theme's Ok colour.
        assertEquals(Ok.toArgb(), (now.requireViewById<ImageView>(R.id.w_battery_icon).colorFilter as PorterDuffColorFilter).color)
        now.requireViewById<android.view.View>(R.id.w_root).performClick()
        // Tapping the widget root starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
