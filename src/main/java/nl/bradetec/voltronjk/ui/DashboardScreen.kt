/*
 * Draws the main dashboard from the shared DashState flows. DashboardScreen collects the battery
 * sample, GPS speed and its validity flag, the status text and the trip distance, then passes
 * plain values down to the top bar, eco bar, battery column, speed ring, info cards and bottom
 * strip. None of these children hold their own state. A null battery sample means there is no
 * reading, and the battery-driven sections then show "—" in a muted colour. A saveable flag swaps
 * the whole layout for CellsScreen, and trip resets go back through DashState.resetTrip.
 */
package nl.bradetec.voltronjk.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.abs
import nl.bradetec.voltronjk.R
import nl.bradetec.voltronjk.data.DashCompute
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.JkSample
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.AccentDim
import nl.bradetec.voltronjk.ui.theme.BgDeep
import nl.bradetec.voltronjk.ui.theme.BgPanel
import nl.bradetec.voltronjk.ui.theme.BgPanelHi
import nl.bradetec.voltronjk.ui.theme.Err
import nl.bradetec.voltronjk.ui.theme.Ok
import nl.bradetec.voltronjk.ui.theme.TextMain
import nl.bradetec.voltronjk.ui.theme.TextMuted
import nl.bradetec.voltronjk.ui.theme.Warn

@Composable
fun DashboardScreen(onOpenSettings: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED, so updates stop while
    // the screen is in the background.
    val bms by DashState.bms.collectAsStateWithLifecycle()
    val speed by DashState.speedKmh.collectAsStateWithLifecycle()
    val speedValid by DashState.speedValid.collectAsStateWithLifecycle()
    val bmsStatus by DashState.bmsStatus.collectAsStateWithLifecycle()
    val tripKm by DashState.tripKm.collectAsStateWithLifecycle()

    // Cell view is entered by tapping the battery column and left via the cells screen's close callback.
    var showCells by rememberSaveable { mutableStateOf(false) }
    // The early return drops every dashboard composable from composition while the cells view is
    // shown. Because the flag is rememberSaveable, the cells view stays open across configuration
    // changes such as rotation.
    if (showCells) {
        CellsScreen { showCells = false }
        return
    }

    // The gradient is wrapped in remember so it is built once rather than on every recomposition
    // caused by new samples.
    val bgBrush = remember {
        Brush.radialGradient(
            colors = listOf(BgPanelHi, BgDeep),
            radius = 1100f,
        )
    }
    Box(Modifier.fillMaxSize().background(bgBrush)) {
      Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {

        TopBar(bmsStatus, bms != null, onOpenSettings = onOpenSettings)

        Spacer(Modifier.height(2.dp))
        // With no sample, power falls back to 0 W so the eco bar still draws alongside the current
        // speed.
        EcoBar(powerW = bms?.powerW ?: 0f, speedKmh = speed, modifier = Modifier.padding(horizontal = 4.dp))
        Spacer(Modifier.height(2.dp))

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // bms is a delegated property, so Kotlin cannot smart-cast it. The !! on the next line
            // relies on this fresh check instead.
            val fresh = bms != null
            val socPct = if (fresh) bms!!.socPct else 0
            // One decimal place, so a packVolts of 52.34 becomes "52.3V". With no sample the label
            // is "—".
            val voltLabel = bms?.let { "%.1fV".format(it.packVolts) } ?: "—"

            // Left column: fat battery + SoC + tap-hint (tap → cells screen)
            Column(
                modifier = Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .clickable { showCells = true },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) lets the battery take whatever height is left after the three text
                // lines below it.
                FatBattery(
                    socPct = socPct,
                    alive = fresh,
                    voltLabel = voltLabel,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                )
                Text(
                    if (fresh) "$socPct%" else "—",
                    color = if (fresh) TextMain else TextMuted,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    voltLabel,
                    color = TextMuted, fontSize = 11.sp,
                )
                Spacer(Modifier.height(2.dp))
                Text("TAP", color = AccentDim, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.width(10.dp))

            // Center: speed ring
            Box(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // The arguments are positional: current speed, the limit from DashCompute, the GPS
                // validity flag, a null fourth argument, and the modifier.
                SpeedRing(
                    speed,
                    DashCompute.SPEED_LIMIT_KMH,
                    speedValid,
                    null,
                    Modifier.fillMaxHeight(),
                )
            }

            Spacer(Modifier.width(10.dp))

            // Right column: CURRENT (amps) / POWER / REMAINING (est. km)
            InfoStack(
                sample = bms,
                tripKm = tripKm,
                onResetTrip = { DashState.resetTrip() },
                modifier = Modifier
                    .width(230.dp)
                    .fillMaxHeight()
                    .padding(vertical = 6.dp),
            )
        }

        // Bottom strip: trip, SoH, runtime, fault state, speed limit
        BottomStrip(
            sample = bms,
            tripKm = tripKm,
            onResetTrip = { DashState.resetTrip() },
            speedKmh = speed,
            gpsFix = speedValid,
        )
      }
    }
}

@Composable
private fun TopBar(bmsStatus: String, bmsAlive: Boolean, onOpenSettings: () -> Unit) {
    // The weighted spacer at the end of the row pushes the settings button to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Brand logo.
        Image(
            painter = painterResource(R.drawable.logo_voltron),
            contentDescription = "Logo",
            modifier = Modifier.height(26.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The dot and the status text turn the Ok colour only when a sample exists, whatever the
        // status string says.
        StatusDot(bmsAlive)
        Spacer(Modifier.width(6.dp))
        Text(
            bmsStatus,
            color = if (bmsAlive) Ok else TextMuted,
            fontSize = 11.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = TextMain)
        }
    }
}

@Composable
private fun StatusDot(alive: Boolean) {
    Box(
        Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(if (alive) Ok else TextMuted),
    )
}

@Composable
private fun InfoStack(
    sample: JkSample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    modifier: Modifier,
) {
    // remaining falls back to 0 and maxRange to 1 when there is no sample. maxRange is passed to
    // RangeBar even then.
    val alive = sample != null
    val remaining = sample?.let { DashCompute.remainingKm(it) } ?: 0
    val maxRange  = sample?.let { DashCompute.maxRangeKm(it) } ?: 1
    // Cards spaced 8dp apart and centred vertically. The trip counter lives in the bottom strip.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // CURRENT — magnitude in amps; colour shows charging (+) / discharging (−) / idle
        val a = sample?.currentA ?: 0f
        // A ±0.5 A dead band keeps small readings neutral. For example, 0.3 A stays TextMain, 2 A
        // is Ok (charging) and −3 A is Warn (discharging).
        val bigColor = when {
            !alive      -> TextMuted
            a >  0.5f   -> Ok
            a < -0.5f   -> Warn
            else        -> TextMain
        }
        // Only the magnitude is printed, so the sign shows only through colour. For example,
        // −12.34 A reads "12.3".
        InfoCard(
            label = "CURRENT",
            value = if (alive) "%.1f".format(abs(a)) else "—",
            unit  = "A",
            valueColor = bigColor,
        )

        // POWER — battery watts; accent when present
        InfoCard(
            label = "POWER",
            value = if (alive) "%.0f".format(abs(sample?.powerW ?: 0f)) else "—",
            unit  = "W",
            valueColor = if (alive) Accent else TextMuted,
        )

        // REMAINING (estimate) — integer + range bar
        Column(
            Modifier
                .fillMaxWidth()
                .background(BgPanel, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text("REMAINING", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (alive) remaining.toString() else "—",
                    color = if (alive) Accent else TextMuted,
                    fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp,
                )
                Text(" km", color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
            Spacer(Modifier.height(4.dp))
            // Without a sample the bar gets 0 against the fallback maximum of 1.
            RangeBar(
                rangeKm = if (alive) remaining else 0,
                maxKm = maxRange,
                modifier = Modifier.fillMaxWidth().height(10.dp),
            )
        }
    }
}

/**
 * Uses the same panel background, corner radius and padding as the REMAINING block, so all three
 * cards line up.
 */
@Composable
private fun InfoCard(label: String, value: String, unit: String, valueColor: Color) {
    Column(
        Modifier.fillMaxWidth().background(BgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            Text(" $unit", color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
    }
}

@Composable
private fun BottomStrip(
    sample: JkSample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    speedKmh: Float,
    gpsFix: Boolean,
) {
    // With no sample the fault cell reads "—", like the other cells.
    val errors = sample?.errorBits ?: 0
    // The limit only counts as exceeded with a GPS fix, so an invalid speed reading never turns
    // the limit label red.
    val overLimit = gpsFix && speedKmh > DashCompute.SPEED_LIMIT_KMH
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Big, glanceable numbers.
        Row(verticalAlignment = Alignment.Bottom) {
            // Trip is shown with two decimals, so 3.456 km reads "3.46".
            StripBigCell("TRIP", "%.2f".format(tripKm), "km", TextMain)
            IconButton(onClick = onResetTrip) {
                Icon(Icons.Filled.Restore, contentDescription = "Reset trip", tint = TextMuted)
            }
        }
        // Both SoH and RUNTIME pass an empty unit, so StripBigCell adds no suffix for them.
        StripBigCell("SoH", sample?.let { "${it.sohPct}%" } ?: "—", "", if (sample != null) TextMain else TextMuted)
        StripBigCell("RUNTIME", sample?.runtimeFormatted ?: "—", "", if (sample != null) TextMain else TextMuted)
        Column(horizontalAlignment = Alignment.End) {
            // With error bits set, the first decoded name from JkBmsFrame.errorNames is shown. The
            // generic "FAULT" appears only if that list is empty.
            val faultText = when {
                sample == null -> "—"
                errors == 0 -> "OK"
                else -> JkBmsFrame.errorNames(errors).firstOrNull() ?: "FAULT"
            }
            Text(
                faultText,
                color = if (sample == null) TextMuted else if (errors != 0) Err else Ok,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The label text is fixed, and only its colour reacts to overLimit.
            Text(
                "limit 45 km/h",
                color = if (overLimit) Err else TextMuted,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Strip cells are left-aligned, with a smaller label and value than InfoCard so four of them fit
 * in one row.
 */
@Composable
private fun StripBigCell(label: String, value: String, unit: String, valueColor: Color) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(label, color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
            // The unit Text is skipped entirely when unit is empty, so no stray leading space is
            // drawn.
            if (unit.isNotEmpty()) {
                Text(" $unit", color = TextMuted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}
