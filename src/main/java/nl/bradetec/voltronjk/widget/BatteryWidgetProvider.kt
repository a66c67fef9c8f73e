/*
 * Fills the home-screen widget's RemoteViews from DashState. The system calls onUpdate for its own
 * refreshes, and the app can call pokeAll. Both go through update, which builds one RemoteViews
 * from the current state and sends it to all given widget ids at once. Each field falls back to a
 * dash when no BMS sample is known.
 */
package nl.bradetec.voltronjk.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import nl.bradetec.voltronjk.MainActivity
import nl.bradetec.voltronjk.R
import nl.bradetec.voltronjk.data.DashCompute
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.ui.socBandColor
import nl.bradetec.voltronjk.ui.theme.TextMuted

/** Home-screen battery widget: SoC, pack voltage, range and GPS speed from [DashState]. */
class BatteryWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "VoltronJkWidget"

        /** Refreshes every placed widget with the current dashboard state. */
        fun pokeAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, BatteryWidgetProvider::class.java))
            // With no widget placed, no RemoteViews are built.
            if (ids.isNotEmpty()) update(ctx, mgr, ids)
        }

        private fun update(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            try {
                // A failed update is only logged, so no exception from it reaches the caller.
                mgr.updateAppWidget(ids, buildViews(ctx))
            } catch (e: Exception) {
                Log.w(TAG, "widget update failed: ${e.message}")
            }
        }

        private fun buildViews(ctx: Context): RemoteViews {
            val s = DashState.bms.value
            val v = RemoteViews(ctx.packageName, R.layout.widget_battery)
            v.setTextViewText(R.id.w_soc, s?.let { "${it.socPct}%" } ?: "—")
            v.setTextViewText(R.id.w_voltage, s?.let { "%.1fV".format(it.packVolts) } ?: "—")
            v.setTextViewText(R.id.w_range, s?.let { "${DashCompute.remainingKm(it)} km" } ?: "—")
            // Speed is shown only while DashState marks it valid, e.g. 36.4 → 36 km/h.
            v.setTextViewText(R.id.w_speed,
                if (DashState.speedValid.value) "%.0f km/h".format(DashState.speedKmh.value) else "—")
            val tint = s?.let { socBandColor(it.socPct) } ?: TextMuted
            // setColorFilter is called by name on the icon view. It tints the icon with the same
            // band colour as the dashboard battery, or TextMuted when there is no sample.
            v.setInt(R.id.w_battery_icon, "setColorFilter", tint.toArgb())
            // A tap anywhere on the widget opens the app.
            val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            v.setOnClickPendingIntent(R.id.w_root, open)
            return v
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = update(ctx, mgr, ids)
}
